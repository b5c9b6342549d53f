/*
 * Chains two 300 ms fades. The first view fades to transparent and is then removed from layout;
 * only after that is the second view shown from transparent and faded in.
 */
package fr.talrira.ui.animations;

import android.view.View;

/**
 * Short view animations.
 */
public final class AnimationHelper {
   private AnimationHelper() {
   }

   /** Fades a view out, then the other in. */
   public static void fadeOutThenFadeIn(final View fadeOut, final View fadeIn) {
      fadeOut.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
         public void run() {
            fadeOut.setVisibility(View.GONE);
            // Alpha is set to zero before the view is shown, so it does not flash at full opacity.
            fadeIn.setAlpha(0f);
            fadeIn.setVisibility(View.VISIBLE);
            fadeIn.animate().alpha(1f).setDuration(300);
         }
      });
   }
}
