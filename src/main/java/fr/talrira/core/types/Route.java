package fr.talrira.core.types;

import org.json.JSONObject;

public final class Route {
  private Route() {
  }

  /** A point of interest: its name, description and position. */
  public static class PointOfInterest extends Item {
    public PointOfInterest(JSONObject json) {
      super(json);
    }

    public String getId() {
      return getFullId();
    }

    /** An entry that shows a point of interest. */
    public static class POIOverview extends Item implements Item.Overview {
      public POIOverview(JSONObject json) {
        super(json);
      }

      public PointOfInterest getPointOfInterest() {
        return new PointOfInterest(mJson);
      }
    }
  }

  /** A point of interest of a listing. */
  public static class PointOfInterestItem extends Item {
    public PointOfInterestItem(JSONObject json) {
      super(json);
    }
  }
}
