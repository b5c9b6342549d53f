/*
 * Renders one item as a page, chosen by the item's runtime type: a web view for prebuilt HTML, a
 * padded text view for anything that is not a detailed listing, or, for a listing, a frame whose
 * single child render() rebuilds. The item is stored as a bundle in the arguments so getItem can
 * rebuild it after the fragment is recreated. For listings, the view mode (set by option events on
 * the MAIN bus) and the chosen facets (set through setFacets) are kept in fields, and each change
 * calls render again. While resumed, the fragment is registered on both buses and announces its
 * item with a navigation event.
 */
package fr.talrira.ui.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Web;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * A page: a listing's entries (as a list, a grid or a map, filtered by the facets chosen), a web
 * page, or any other item's name and text.
 */
public class MainFragment extends Fragment {
   /**
    * Cached item; it is null after recreation until getItem reads it back from the arguments.
    */
   private Item.Detailed mItem;
   /**
    * Set only for listings and null for web and text pages, which is why mode() and the navigation
    * handler check it before rendering.
    */
   private FrameLayout mContent;
   /**
    * The mode is kept as the OptionsFragment event class that selected it; list is the default.
    */
   private Class<?> mMode = OptionsFragment.ListViewModeEvent.class;
   /**
    * Facet names chosen in the options; an empty set means no filter.
    */
   private final Collection<String> mFacets = new HashSet<>();

   /**
    * Writes the arguments, so it has to run before the fragment's state is saved. It also caches
    * the item so that getItem doesn't rebuild it.
    */
   public void setItem(Item.Detailed item, Item.Detailed parent) {
      mItem = item;
      Bundle args = new Bundle();
      args.putBundle("ITEM", ((Item) item).toBundle());
      setArguments(args);
   }

   public Item.Detailed getItem() {
      if (mItem == null) {
         // After a restore only the arguments survive, so the item is rebuilt from the ITEM bundle
         // that setItem stored.
         mItem = (Item.Detailed) Bundleable.Extractor.fromBundle(getArguments().getBundle("ITEM"));
      }
      return mItem;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Item item = (Item) getItem();
      // Prebuilt web items carry their HTML in getText, which is loaded as text/html in UTF-8.
      if (item instanceof Web.Prebuilt) {
         WebView web = new WebView(getActivity());
         web.loadDataWithBaseURL(null, item.getText(), "text/html", "UTF-8", null);
         return web;
      } else if (!(item instanceof Listing.Detailed)) {
         TextView text = new TextView(getActivity());
         text.setPadding(32, 32, 32, 32);
         text.setText(item.getName() + "\n\n" + item.getText());
         return text;
      }
      // The frame stays in the view hierarchy so that later renders only swap its child.
      mContent = new FrameLayout(getActivity());
      render();
      return mContent;
   }

   /** Shows the entries that have a facet chosen, all when none is. */
   private void render() {
      // Clearing first keeps exactly one child in the frame across renders.
      mContent.removeAllViews();
      final List<Item.Overview> entries = new ArrayList<>();
      List<String> names = new ArrayList<>();
      for (Listing.Detailed.Page page : ((Listing.Detailed) getItem()).getPages()) {
         for (Item.Overview entry : page.getContent()) {
            // An entry passes when no facet is chosen or when it shares at least one facet with
            // the chosen set. For example, with {a, b} chosen, an entry with facets {b, c} passes
            // and one with only {c} doesn't.
            if (mFacets.isEmpty() || !Collections.disjoint(mFacets, ((Item) entry).getFacets())) {
               entries.add(entry);
               names.add(entry.getName());
            }
         }
      }
      // The map receives the filtered entries but not their names, and it draws only the entries
      // that have a location.
      if (mMode == OptionsFragment.MapViewModeEvent.class) {
         mContent.addView(new PlainMap(getActivity(), entries));
         return;
      }
      // Any mode other than grid or map, list included, falls back to a ListView.
      AbsListView list = mMode == OptionsFragment.GridViewModeEvent.class ? new GridView(getActivity()) : new ListView(getActivity());
      if (list instanceof GridView) {
         ((GridView) list).setNumColumns(2);
      }
      // names and entries are filled in the same order, so an adapter position indexes both lists.
      list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped entry goes out on the DATA bus with this page's item as its parent.
            Events.DATA.post(new Item.OverviewEvent(entries.get(position), getItem(), false));
         }
      });
      mContent.addView(list);
   }

   /** Filters the entries by the facets chosen in the options. */
   public void setFacets(Collection<String> facets) {
      // The given collection is copied, so only the next call to setFacets changes the filter.
      mFacets.clear();
      mFacets.addAll(facets);
      render();
   }

   @Override
   public void onResume() {
      super.onResume();
      // The page announces its item on the DATA bus each time it comes back to the front.
      Events.DATA.post(new Item.NavigationEvent((Item) getItem()));
      Events.MAIN.register(this);
      Events.DATA.register(this);
   }

   @Override
   public void onPause() {
      // Unregistering on pause keeps mode and navigation events from rendering a page that isn't
      // in front.
      Events.MAIN.unregister(this);
      Events.DATA.unregister(this);
      super.onPause();
   }

   /** The item changed in place. */
   public void onEventMainThread(Item.NavigationEvent event) {
      // Uses an identity comparison: only the same item instance triggers a render, and only when
      // the listing frame exists.
      if (event.item == getItem() && mContent != null) {
         render();
      }
   }

   /**
    * All three mode handlers pass the event's class, which render then compares against the mode
    * classes.
    */
   public void onEventMainThread(OptionsFragment.ListViewModeEvent event) {
      mode(event.getClass());
   }

   public void onEventMainThread(OptionsFragment.GridViewModeEvent event) {
      mode(event.getClass());
   }

   public void onEventMainThread(OptionsFragment.MapViewModeEvent event) {
      mode(event.getClass());
   }

   /**
    * The mode is stored even before the view exists, so onCreateView renders with it.
    */
   private void mode(Class<?> mode) {
      mMode = mode;
      if (mContent != null) {
         render();
      }
   }

   /** The entries that have a position, as labelled points over their bounds; no tiles. */
   private static class PlainMap extends View {
      /**
       * Holds only the entries whose location is non-null, so onDraw reads locations without
       * checks.
       */
      private final List<Item> mPoints = new ArrayList<>();
      private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

      PlainMap(Context context, List<Item.Overview> entries) {
         super(context);
         for (Item.Overview entry : entries) {
            if (((Item) entry).getLocation() != null) {
               mPoints.add((Item) entry);
            }
         }
         mPaint.setTextSize(28);
         setBackgroundColor(0xFFE8F5E9);
      }

      @Override
      protected void onDraw(Canvas canvas) {
         // The bounds start inverted so that the first point sets them; with no points, both loops
         // draw nothing.
         double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
         for (Item point : mPoints) {
            Location location = point.getLocation();
            minLat = Math.min(minLat, location.getLatitude());
            maxLat = Math.max(maxLat, location.getLatitude());
            minLng = Math.min(minLng, location.getLongitude());
            maxLng = Math.max(maxLng, location.getLongitude());
         }
         for (Item point : mPoints) {
            Location location = point.getLocation();
            // Leaves a 40-pixel margin on each side. For example, with a width of 480 and a
            // longitude a quarter of the way across the span, x = 40 + 400 × 0.25 = 140.
            float x = 40 + (getWidth() - 80) * fraction(location.getLongitude(), minLng, maxLng);
            // The latitude fraction is flipped so that north is at the top.
            float y = 40 + (getHeight() - 80) * (1 - fraction(location.getLatitude(), minLat, maxLat));
            canvas.drawCircle(x, y, 10, mPaint);
            canvas.drawText(point.getName(), x + 14, y + 10, mPaint);
         }
      }

      private static float fraction(double value, double min, double max) {
         // When every point shares a coordinate, max equals min and the points sit at the centre
         // (0.5) instead of dividing by zero.
         return max > min ? (float) ((value - min) / (max - min)) : 0.5f;
      }
   }
}
