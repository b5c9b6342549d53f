/*
 * Asks for a store rating with three buttons that share one listener. Each choice writes both
 * preferences: later leaves RATING_ALREADY false, now and never set it true, and every choice
 * resets RATING_COOLDOWN to 20. Only now opens the store page for this package.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import fr.talrira.ui.R;

/**
 * Asks the user to rate the app in its store: now, later or never.
 */
public class RatingStoreFragment extends DialogFragment {
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // One listener serves all three buttons and tells them apart by `which`.
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            // apply writes in the background, so the store opens without waiting for the
            // preferences.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                  .putBoolean("RATING_ALREADY", which != DialogInterface.BUTTON_NEUTRAL)
                  .putInt("RATING_COOLDOWN", 20).apply();
            if (which == DialogInterface.BUTTON_POSITIVE) {
               try {
                  // Builds a market: URI for this app's package; a phone with nothing to handle it
                  // throws ActivityNotFoundException.
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
               } catch (ActivityNotFoundException e) {
                  // no store on the phone
               }
            }
         }
      };
      return new AlertDialog.Builder(getActivity())
            .setMessage(R.string.rating_message)
            .setPositiveButton(R.string.rate_now, listener)
            .setNeutralButton(R.string.rate_later, listener)
            .setNegativeButton(R.string.rate_never, listener)
            .create();
   }
}
