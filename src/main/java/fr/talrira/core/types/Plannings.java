package fr.talrira.core.types;

import android.net.Uri;

import fr.talrira.core.Requests;

import org.json.JSONObject;

public final class Plannings {
  private Plannings() {
  }

  /** The entry of the user's plannings. */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }
  }

  /** One of the user's plannings. */
  public static class PlanningOverview extends Item implements Item.Overview {
    public PlanningOverview(JSONObject json) {
      super(json);
    }
  }

  public enum Data {
    MANAGER;

    /** The user's plannings, as a listing of PlanningOverview entries. */
    public void requestAll(String name, boolean cancellable, Requests.ItemEventCreator<Listing.Detailed> creator) {
      Account.Connection.MANAGER.requestList("plannings", name, "", cancellable, creator);
    }

    /** The entries of one planning. */
    public void request(PlanningOverview planning, Requests.ItemEventCreator<Listing.Detailed> creator) {
      Account.Connection.MANAGER.requestList("planning", planning.getName(), "&id=" + Uri.encode(planning.getFullId()), true, creator);
    }
  }
}
