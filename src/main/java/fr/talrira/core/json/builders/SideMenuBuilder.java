package fr.talrira.core.json.builders;

import fr.talrira.core.types.SideMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the menus that do not come from the server.
 */
public final class SideMenuBuilder {
  private SideMenuBuilder() {
  }

  /** The menu of a zone that could not load: one entry, the zone's home, that can't open. */
  public static SideMenu.Detailed createMissingSideMenu(SideMenu.Zone zone) {
    try {
      JSONObject home = new JSONObject().put("id", zone.label + ":/home").put("type", "missing").put("name", zone.label);
      return new SideMenu.Detailed(new JSONObject().put("id", zone.label + ":/missing").put("type", "menu")
          .put("name", zone.label).put("content", new JSONArray().put(home)));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
