package fr.talrira.core.types;

import org.json.JSONObject;

public final class Video {
  private Video() {
  }

  /** A video, played outside the app. */
  public static class Detailed extends Item implements Item.Detailed {
    public Detailed(JSONObject json) {
      super(json);
    }
  }
}
