package fr.talrira.core.types;

import fr.talrira.core.Requests;

import org.json.JSONObject;

public final class Bookmarks {
  private Bookmarks() {
  }

  /** The entry of the user's bookmarks. */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }
  }

  public enum Data {
    MANAGER;

    /** The user's bookmarks, as a listing named after the entry. */
    public void request(String source, String fullId, String name, boolean cancellable, Requests.ItemEventCreator<Listing.Detailed> creator) {
      Account.Connection.MANAGER.requestList("bookmarks", name, "", cancellable, creator);
    }
  }
}
