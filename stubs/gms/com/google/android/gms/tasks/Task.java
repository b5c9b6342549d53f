// Stand-in for the Google Play services task: a result already at hand, handed to its listeners
// on the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
  private final T mResult;

  public Task(T result) {
    mResult = result;
  }

  public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        listener.onSuccess(mResult);
      }
    });
    return this;
  }
}
