package fr.talrira.core.types;

import fr.talrira.core.json.builders.ItemBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Listing {
  private Listing() {
  }

  /** A list of entries on pages, with the facets that filter them. */
  public static class Detailed extends Item implements Item.Detailed {
    private final List<Page> mPages = new CopyOnWriteArrayList<>();

    public Detailed(JSONObject json) {
      super(json);
      JSONArray pages = json.optJSONArray("pages");
      for (int i = 0; pages != null && i < pages.length(); i++)
        mPages.add(new Page(pages.optJSONObject(i)));
    }

    /** Whether the title shows the number of entries. */
    public boolean displayCount() {
      return mJson.optBoolean("displayCount");
    }

    public Route.PointOfInterestItem[] getPois() {
      JSONArray pois = mJson.optJSONArray("pois");
      if (pois == null)
        return null;
      Route.PointOfInterestItem[] result = new Route.PointOfInterestItem[pois.length()];
      for (int i = 0; i < result.length; i++)
        result[i] = new Route.PointOfInterestItem(pois.optJSONObject(i));
      return result;
    }

    /** The number of entries on all pages. */
    public int getCount() {
      int count = 0;
      for (Page page : mPages)
        count += page.getContent().size();
      return count;
    }

    public List<Page> getPages() {
      return mPages;
    }

    /** Replaces the entries, when a listing refreshes in place. */
    void setPages(List<Page> pages) {
      mPages.clear();
      mPages.addAll(pages);
    }

    public static class Page {
      private final List<Item.Overview> mContent;

      public Page(JSONObject json) {
        mContent = ItemBuilder.overviews(json.optJSONArray("content"));
      }

      public List<Item.Overview> getContent() {
        return mContent;
      }
    }
  }
}
