package fr.talrira.core.types;

import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An item of a guide, kept as the JSON it was built from.
 */
public abstract class Item implements Bundleable {
  protected final JSONObject mJson;

  public Item(JSONObject json) {
    mJson = json;
  }

  /** "source:/path" */
  public String getFullId() {
    return mJson.optString("id");
  }

  public String getSource() {
    String id = getFullId();
    return id.substring(0, id.indexOf(':'));
  }

  public String getName() {
    return mJson.optString("name");
  }

  public String getText() {
    return mJson.optString("text");
  }

  public String getUrl() {
    return mJson.optString("url", null);
  }

  /** Where the item is, or null. */
  public Location getLocation() {
    if (!mJson.has("lat"))
      return null;
    Location location = new Location(getFullId());
    location.setLatitude(mJson.optDouble("lat"));
    location.setLongitude(mJson.optDouble("lng"));
    return location;
  }

  public String getParentId() {
    return mJson.optString("parent", null);
  }

  public String getType() {
    return mJson.optString("type");
  }

  public JSONObject getJson() {
    return mJson;
  }

  /** The facets of a listing, or those that an entry has. */
  public List<String> getFacets() {
    List<String> facets = new ArrayList<>();
    JSONArray array = mJson.optJSONArray("facets");
    for (int i = 0; array != null && i < array.length(); i++)
      facets.add(array.optString(i));
    return facets;
  }

  public Bundle toBundle() {
    Bundle bundle = new Bundle();
    bundle.putString("class", getClass().getName());
    bundle.putString("json", mJson.toString());
    return bundle;
  }

  /** An entry that leads to an item. */
  public interface Overview extends Bundleable {
    String getSource();

    String getFullId();

    String getName();

    String getParentId();
  }

  /** An item as a page shows it. */
  public interface Detailed {
    String getSource();

    String getFullId();

    String getName();

    String getType();
  }

  /** An entry or a page of no particular kind. */
  public static class Generic extends Item implements Overview, Detailed {
    public Generic(JSONObject json) {
      super(json);
    }
  }

  /** An entry whose item could not be had. */
  public static class Missing extends Item implements Overview {
    public Missing(JSONObject json) {
      super(json);
    }
  }

  /** Marks an entry that comes from a web page. */
  public interface FromWeb {
  }

  /** An item came on screen. */
  public static class NavigationEvent implements Events.Event {
    public final Item item;

    public NavigationEvent(Item item) {
      this.item = item;
    }
  }

  /** Opens an item's page. */
  public static class DetailedEvent implements Events.Event {
    public final Detailed item;
    public final Detailed parent;
    public final Runnable callback;
    public final Uri redirect;
    public final boolean clear;

    public DetailedEvent(Detailed item, Detailed parent, Runnable callback, Uri redirect, boolean clear) {
      this.item = item;
      this.parent = parent;
      this.callback = callback;
      this.redirect = redirect;
      this.clear = clear;
    }

    public DetailedEvent(Detailed item, Detailed parent, boolean clear) {
      this(item, parent, null, null, clear);
    }

    public DetailedEvent(Detailed item, Detailed parent) {
      this(item, parent, null, null, false);
    }
  }

  /** An entry was chosen. */
  public static class OverviewEvent implements Events.Event {
    public final Overview item;
    public final Detailed parent;
    public final boolean clear;
    public final Runnable success;
    public final Runnable failure;

    public OverviewEvent(Overview item, Detailed parent, boolean clear) {
      this.item = item;
      this.parent = parent;
      this.clear = clear;
      this.success = null;
      this.failure = null;
    }

    public OverviewEvent(Overview item, Detailed parent, Runnable success, Runnable failure) {
      this.item = item;
      this.parent = parent;
      this.clear = false;
      this.success = success;
      this.failure = failure;
    }
  }
}
