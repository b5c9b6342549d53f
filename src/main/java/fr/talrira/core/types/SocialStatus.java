/*
 * Holds the user's visibility to others as an immutable value, and keeps the latest one in the
 * MANAGER singleton. set sends the wanted visibility to the server, and the parser stores whatever
 * visibility the server answers. So get reflects the server's reply, not the request, and it is
 * false until a reply arrives.
 */
package fr.talrira.core.types;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;

import org.json.JSONObject;

/**
 * Whether other users can see the user, to chat.
 */
public class SocialStatus {
  private final boolean mVisible;

  public SocialStatus(boolean visible) {
    mVisible = visible;
  }

  public boolean isVisibleToOthers() {
    return mVisible;
  }

  public enum Data {
    MANAGER;

    /**
     * Volatile so that a value written in the parse callback is seen by readers on other threads.
     */
    volatile SocialStatus mStatus = new SocialStatus(false);

    public SocialStatus get() {
      return mStatus;
    }

    /** Sets the user's visibility on the server; the creator's event follows. */
    public void set(boolean visible, Requests.EventCreator<SocialStatus> creator) {
      NetworkRequests.NOT_CACHED.getJSON(Account.Connection.MANAGER.url("visibility", "&visible=" + visible), new JSONParser<SocialStatus>() {
        public SocialStatus parse(JSONObject json, int id) {
          // Stores the server's "visible" value, or false if it is absent, and returns it for the
          // creator's event.
          return mStatus = new SocialStatus(json.optBoolean("visible"));
        }
      }, creator, 0, false);
    }
  }
}
