/*
 * Parses menu JSON. A menu's "content" array becomes its entries through ItemBuilder, and its
 * "zones" array becomes Zone objects, each a label and a list of points. Building a menu whose
 * full id ends in ":/" also records it in App.Sources.ZONES, so constructing a root menu has that
 * side effect.
 */
package fr.talrira.core.types;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.json.builders.ItemBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SideMenu {
  private SideMenu() {
  }

  /** A menu; a source's root menu also holds the source's settings. */
  public static class Detailed extends Item implements Item.Detailed {
    /**
     * Built once in the constructor; getContent returns this same list on every call.
     */
    private final List<Item.Overview> mContent;

    public Detailed(JSONObject json) {
      super(json);
      mContent = ItemBuilder.overviews(json.optJSONArray("content"));
      // Only a root id is registered; for example "x:/" is put in ZONES but "x:/a" is not.
      if (getFullId().endsWith(":/"))
        App.Sources.ZONES.put(this);
    }

    public List<Item.Overview> getContent() {
      return mContent;
    }

    /**
     * Parsed again from "zones" on each call; a missing array gives no zones.
     */
    public Zone[] getZones() {
      JSONArray zones = mJson.optJSONArray("zones");
      Zone[] result = new Zone[zones == null ? 0 : zones.length()];
      for (int i = 0; i < result.length; i++)
        result[i] = new Zone(zones.optJSONObject(i));
      return result;
    }
  }

  /** Another source of the guide, and the area where the phone is in it. */
  public static class Zone {
    public final String label;
    public final Locations.Coordinates[] area;

    public Zone(JSONObject json) {
      label = json.optString("label");
      JSONArray points = json.optJSONArray("area");
      area = new Locations.Coordinates[points == null ? 0 : points.length()];
      for (int i = 0; i < area.length; i++)
        area[i] = new Locations.Coordinates(points.optJSONArray(i).optDouble(0), points.optJSONArray(i).optDouble(1));
    }
  }
}
