// Stand-in for the Firebase Instance ID client: Google's servers can't be had here, so the
// instance id is a random token made once per process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseInstanceId {
  private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

  private final String mToken = UUID.randomUUID().toString();

  private FirebaseInstanceId() {
  }

  public static FirebaseInstanceId getInstance() {
    return INSTANCE;
  }

  public Task<InstanceIdResult> getInstanceId() {
    return new Task<InstanceIdResult>(new InstanceIdResult() {
      public String getToken() {
        return mToken;
      }
    });
  }
}
