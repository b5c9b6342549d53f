package fr.talrira.ui.widgets;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * The drawers of the main screen: the menu on the left, the options on the right. A hint shows a
 * drawer for a moment.
 */
public class MainDrawerLayout extends DrawerLayout {
   private final Runnable mCloseLeft = close(Gravity.LEFT);
   private final Runnable mCloseRight = close(Gravity.RIGHT);

   public MainDrawerLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   private Runnable close(final int gravity) {
      return new Runnable() {
         public void run() {
            closeDrawer(gravity);
         }
      };
   }

   public void hintLeft() {
      openDrawer(Gravity.LEFT);
      postDelayed(mCloseLeft, 1000);
   }

   public void hintRight() {
      openDrawer(Gravity.RIGHT);
      postDelayed(mCloseRight, 1000);
   }

   /** The user opened the right drawer: a hint no longer closes it. */
   public void touchRight() {
      removeCallbacks(mCloseRight);
   }
}
