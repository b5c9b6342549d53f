package fr.talrira.core.types;

import org.json.JSONObject;

public final class Search {
  private Search() {
  }

  /** A search of the source's items whose name holds the parameter. */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }

    public String getParam() {
      return mJson.optString("param");
    }
  }
}
