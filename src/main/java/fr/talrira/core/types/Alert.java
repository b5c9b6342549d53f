package fr.talrira.core.types;

import org.json.JSONObject;

public final class Alert {
  private Alert() {
  }

  /** An alert: its name and text. */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }
  }
}
