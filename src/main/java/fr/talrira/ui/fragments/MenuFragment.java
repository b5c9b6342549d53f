/*
 * Builds the side menu as a scrolling vertical list from one or more menus stored as bundles in
 * the arguments. Each entry line posts an overview event on the DATA bus when tapped, and people
 * entries get a badge keyed for chat. From the second menu on, a grey title tagged with the menu's
 * source comes before its entries. A MenuEvent on the MAIN bus, handled while the fragment is
 * resumed, scrolls to that tag and opens the left drawer.
 */
package fr.talrira.ui.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.People;
import fr.talrira.core.types.SideMenu;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.MenuEventTextView;

/**
 * The side menu: its entries open when tapped; the people entry carries the chat badge.
 */
public class MenuFragment extends Fragment {
   /**
    * Kept so the MenuEvent handler can find a title by its tag and scroll to it.
    */
   private ScrollView mScroll;

   /**
    * Stores a single menu, which gets no title, since titles start at the second menu.
    */
   public void setItem(SideMenu.Detailed menu, Item.Detailed parent) {
      setMenus(new SideMenu.Detailed[] {menu});
   }

   /**
    * Menus travel as bundles in the arguments so that they survive recreation; this has to run
    * before the fragment's state is saved.
    */
   protected void setMenus(SideMenu.Detailed[] menus) {
      Parcelable[] bundles = new Parcelable[menus.length];
      for (int i = 0; i < menus.length; i++) {
         bundles[i] = menus[i].toBundle();
      }
      Bundle args = new Bundle();
      args.putParcelableArray("MENUS", bundles);
      setArguments(args);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      LinearLayout list = new LinearLayout(getActivity());
      list.setOrientation(LinearLayout.VERTICAL);
      Parcelable[] menus = getArguments().getParcelableArray("MENUS");
      for (int i = 0; i < menus.length; i++) {
         SideMenu.Detailed menu = (SideMenu.Detailed) Bundleable.Extractor.fromBundle((Bundle) menus[i]);
         // The first menu is the root and gets no header.
         if (i > 0) {
            TextView title = text(menu.getName());
            // This source tag is what the MenuEvent handler looks up.
            title.setTag(menu.getSource());
            title.setBackgroundColor(0xFFE0E0E0);
            list.addView(title);
         }
         for (final Item.Overview entry : menu.getContent()) {
            LinearLayout line = new LinearLayout(getActivity());
            // A zero width with weight 1 lets the name take all the space the badge leaves.
            line.addView(text(entry.getName()), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (entry instanceof People.Overview) {
               line.addView(new MenuEventTextView(getActivity(), "MENU_CHAT_EVENT_KEY"));
            }
            line.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  // Menu entries are posted with no parent item.
                  Events.DATA.post(new Item.OverviewEvent(entry, null, false));
               }
            });
            list.addView(line);
         }
      }
      mScroll = new ScrollView(getActivity());
      mScroll.addView(list);
      return mScroll;
   }

   private TextView text(String text) {
      TextView view = new TextView(getActivity());
      view.setText(text);
      view.setPadding(32, 24, 32, 24);
      return view;
   }

   @Override
   public void onResume() {
      super.onResume();
      Events.MAIN.register(this);
   }

   @Override
   public void onPause() {
      Events.MAIN.unregister(this);
      super.onPause();
   }

   /** Opens the drawer on the menu of the source chosen in the zone change dialog. */
   public void onEventMainThread(ZoneChangeFragment.MenuEvent event) {
      // An unknown source, or a single menu with no titles, scrolls to the top.
      View title = mScroll.findViewWithTag(event.source);
      mScroll.scrollTo(0, title == null ? 0 : title.getTop());
      ((DrawerLayout) getActivity().findViewById(R.id.drawer)).openDrawer(Gravity.LEFT);
   }
}
