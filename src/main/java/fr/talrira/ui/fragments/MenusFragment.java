package fr.talrira.ui.fragments;

import fr.talrira.core.types.SideMenu;

/**
 * The side menu of a guide with zones: the root menu, then each zone's under its name.
 */
public class MenusFragment extends MenuFragment {
   public void setItems(SideMenu.Detailed[] menus) {
      setMenus(menus);
   }
}
