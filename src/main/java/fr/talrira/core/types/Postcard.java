package fr.talrira.core.types;

import org.json.JSONObject;

public final class Postcard {
  private Postcard() {
  }

  /** A postcard: a frame put over a photo of the phone's camera. */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }

    public String getPostcardFramesUrl() {
      return getUrl();
    }
  }
}
