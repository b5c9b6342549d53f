package fr.talrira.core.json.requests;

import android.support.v4.app.Fragment;

import fr.talrira.core.Events;

/**
 * The events of Facebook sign-in and posts.
 */
public final class Facebook {
  private Facebook() {
  }

  /** A request needs the user to sign in to Facebook. */
  public static class NeedCredentialEvent implements Events.Event {
    public final Fragment fragment;
    public final int requestId;

    public NeedCredentialEvent(Fragment fragment, int requestId) {
      this.fragment = fragment;
      this.requestId = requestId;
    }
  }

  public enum PostEvent {
    SUCCESS, FAILURE
  }
}
