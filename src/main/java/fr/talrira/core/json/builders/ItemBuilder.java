/*
 * Two tables map a JSON "type" string to a class, one for entries and one for pages. build looks
 * the type up and passes the class name with the JSON to Bundleable.Extractor, which calls the
 * class's JSONObject constructor by reflection. Every listed class therefore needs a public
 * constructor that takes a JSONObject. overviews walks an array and wraps any failure in an
 * IllegalArgumentException.
 */
package fr.talrira.core.json.builders;

import fr.talrira.core.Bundleable;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Alerts;
import fr.talrira.core.types.Bookmarks;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.Person;
import fr.talrira.core.types.Picture;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Postcard;
import fr.talrira.core.types.Profile;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Search;
import fr.talrira.core.types.SideMenu;
import fr.talrira.core.types.Ticket;
import fr.talrira.core.types.Tickets;
import fr.talrira.core.types.Video;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds items from the server's JSON: the "type" of an item gives its kind, as an entry
 * (overview) or as a page (detailed). A type of no particular kind gives a generic item.
 */
public final class ItemBuilder {
  /**
   * A key can appear in both tables: "prebuilt" maps to Web.Prebuilt in both, while "profile" maps
   * to Profile.Overview as an entry and to Profile.Detailed as a page.
   */
  private static final Map<String, Class<?>> OVERVIEWS = new HashMap<>();
  private static final Map<String, Class<?>> DETAILS = new HashMap<>();

  static {
    OVERVIEWS.put("missing", Item.Missing.class);
    OVERVIEWS.put("poi", Route.PointOfInterest.POIOverview.class);
    OVERVIEWS.put("prebuilt", Web.Prebuilt.class);
    OVERVIEWS.put("web", Web.Overview.class);
    OVERVIEWS.put("pdf", Pdf.Overview.class);
    OVERVIEWS.put("postcard", Postcard.Overview.class);
    OVERVIEWS.put("picture", Picture.Overview.class);
    OVERVIEWS.put("profile", Profile.Overview.class);
    OVERVIEWS.put("alert", Alert.Overview.class);
    OVERVIEWS.put("search", Search.Overview.class);
    OVERVIEWS.put("account", Account.Overview.class);
    OVERVIEWS.put("logout", Account.Logout.Overview.class);
    OVERVIEWS.put("bookmarks", Bookmarks.Overview.class);
    OVERVIEWS.put("tickets", Tickets.Overview.class);
    OVERVIEWS.put("ticket", Ticket.Overview.class);
    OVERVIEWS.put("plannings", Plannings.Overview.class);
    OVERVIEWS.put("planning", Plannings.PlanningOverview.class);
    OVERVIEWS.put("alerts", Alerts.Overview.class);
    OVERVIEWS.put("people", People.Overview.class);
    OVERVIEWS.put("person", Person.Overview.class);
    // A type found in only one table gives a generic item when the other kind is asked for;
    // overview() of a "menu" JSON builds Item.Generic.
    DETAILS.put("menu", SideMenu.Detailed.class);
    DETAILS.put("listing", Listing.Detailed.class);
    DETAILS.put("prebuilt", Web.Prebuilt.class);
    DETAILS.put("pictures", Pictures.Detailed.class);
    DETAILS.put("video", Video.Detailed.class);
    DETAILS.put("panorama", Panorama.Detailed.class);
    DETAILS.put("profile", Profile.Detailed.class);
  }

  private ItemBuilder() {
  }

  /**
   * The cast holds only if every class in DETAILS, and Item.Generic, is an Item.Detailed.
   */
  public static Item.Detailed detailed(JSONObject json) throws Exception {
    return (Item.Detailed) build(DETAILS, json);
  }

  public static Item.Overview overview(JSONObject json) throws Exception {
    return (Item.Overview) build(OVERVIEWS, json);
  }

  /** The entries of a JSON array, none when there is no array. */
  public static List<Item.Overview> overviews(JSONArray array) {
    List<Item.Overview> overviews = new ArrayList<>();
    try {
      // A null array gives an empty list. A single bad entry discards the whole list, because the
      // exception leaves the loop.
      for (int i = 0; array != null && i < array.length(); i++)
        overviews.add(overview(array.getJSONObject(i)));
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
    return overviews;
  }

  private static Bundleable build(Map<String, Class<?>> kinds, JSONObject json) throws Exception {
    // A missing or unknown type finds no class and falls back to Item.Generic.
    Class<?> kind = kinds.get(json.optString("type"));
    // A class that cannot be found, or an exception from its constructor, reaches the caller as
    // is; newInstance wraps constructor exceptions in InvocationTargetException.
    return Bundleable.Extractor.create((kind == null ? Item.Generic.class : kind).getName(), json);
  }
}
