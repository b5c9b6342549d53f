// Stand-in for the Firebase Instance ID result.
package com.google.firebase.iid;

public interface InstanceIdResult {
  String getToken();
}
