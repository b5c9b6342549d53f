/*
 * A panoramic picture item, kept as its JSON with nothing beyond Item's fields.
 */
package fr.talrira.core.types;

import org.json.JSONObject;

public final class Panorama {
  private Panorama() {
  }

  /** A panoramic picture. */
  public static class Detailed extends Item implements Item.Detailed {
    public Detailed(JSONObject json) {
      super(json);
    }
  }
}
