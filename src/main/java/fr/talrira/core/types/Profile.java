/*
 * Wraps a profile's JSON in an overview that can turn itself into its detailed form without any
 * request.
 */
package fr.talrira.core.types;

import org.json.JSONObject;

public final class Profile {
  private Profile() {
  }

  /** A profile, opened without a request. */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }

    /**
     * Built from this overview's own JSON, so opening a profile needs no request.
     */
    public Profile.Detailed getDetails() {
      return new Profile.Detailed(mJson);
    }
  }

  public static class Detailed extends Item implements Item.Detailed {
    public Detailed(JSONObject json) {
      super(json);
    }
  }
}
