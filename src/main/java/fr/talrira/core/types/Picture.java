package fr.talrira.core.types;

import org.json.JSONObject;

public final class Picture {
  private Picture() {
  }

  /** A picture with its caption (the name). */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }

    public String getPictureUrl() {
      return getUrl();
    }
  }
}
