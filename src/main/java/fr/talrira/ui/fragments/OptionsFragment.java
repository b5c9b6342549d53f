/*
 * Builds the options panel for the listing page. Three buttons post a view-mode event on the MAIN
 * bus, which MainFragment handles, and there is one checkbox for each facet of the page's item.
 * Checkbox changes update the chosen set and pass it straight to the page through setFacets, not
 * through the bus. The page is the target fragment if one was set, or else the fragment in
 * page_fragment.
 */
package fr.talrira.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import fr.talrira.core.Events;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The options of a listing's page: list, grid or map, and the facets that filter its entries.
 */
public class OptionsFragment extends Fragment {
   /**
    * Facets checked in this panel; the whole set is sent on every change.
    */
   private final Set<String> mChosen = new HashSet<>();

   /** The page whose options these are: the target, else the page on screen. */
   private MainFragment page() {
      Fragment target = getTargetFragment();
      // The cast expects the target or the page container to hold a MainFragment.
      return (MainFragment) (target != null ? target : getFragmentManager().findFragmentById(R.id.page_fragment));
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      LinearLayout options = new LinearLayout(getActivity());
      options.setOrientation(LinearLayout.VERTICAL);
      // Each button holds one event instance and posts it again on every click.
      button(options, R.string.view_list, new ListViewModeEvent());
      button(options, R.string.view_grid, new GridViewModeEvent());
      button(options, R.string.view_map, new MapViewModeEvent());
      // The page's item is read as soon as the view is built, so the page has to be in place by
      // then.
      for (final String facet : ((Item) page().getItem()).getFacets()) {
         CheckBox box = new CheckBox(getActivity());
         box.setText(facet);
         box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
               if (checked) {
                  mChosen.add(facet);
               } else {
                  mChosen.remove(facet);
               }
               // Sends the whole set each time. For example, checking a then b sends {a}, then {a,
               // b}; unchecking a then sends {b}.
               page().setFacets(mChosen);
            }
         });
         options.addView(box);
      }
      return options;
   }

   private void button(LinearLayout options, int text, final Events.Event event) {
      Button button = new Button(getActivity());
      button.setText(text);
      button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Events.MAIN.post(event);
         }
      });
      options.addView(button);
   }

   /**
    * These classes carry no data; MainFragment tells them apart only by their type.
    */
   public static class MapViewModeEvent implements Events.Event {
   }

   public static class ListViewModeEvent implements Events.Event {
   }

   public static class GridViewModeEvent implements Events.Event {
   }
}
