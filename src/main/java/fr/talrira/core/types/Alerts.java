package fr.talrira.core.types;

import fr.talrira.core.Requests;

import org.json.JSONObject;

public final class Alerts {
  private Alerts() {
  }

  /** The entry of the alerts. */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }
  }

  public enum Data {
    MANAGER;

    /** The alerts, as a listing of Alert.Overview entries. */
    public void request(String name, boolean cancellable, Requests.ItemEventCreator<Listing.Detailed> creator) {
      Account.Connection.MANAGER.requestList("alerts", name, "", cancellable, creator);
    }
  }
}
