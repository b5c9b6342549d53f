package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fr.talrira.core.Events;
import fr.talrira.ui.R;

/**
 * Says that the phone is now in another zone; the menu drawer opens on that zone's menu or on the
 * previous one.
 */
public class ZoneChangeFragment extends DialogFragment {
   public static void saveToBundle(Bundle args, String previous, String current) {
      args.putString("PREVIOUS", previous);
      args.putString("CURRENT", current);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      final Bundle args = getArguments();
      return new AlertDialog.Builder(getActivity())
            .setMessage(getString(R.string.zone_change, args.getString("CURRENT")))
            .setPositiveButton(R.string.zone_switch, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  Events.MAIN.post(new MenuEvent(args.getString("CURRENT")));
               }
            })
            .setNegativeButton(R.string.zone_keep, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  Events.MAIN.post(new MenuEvent(args.getString("PREVIOUS")));
               }
            })
            .create();
   }

   /** Opens the menu drawer on the menu of a source. */
   public static class MenuEvent implements Events.Event {
      public final String source;

      public MenuEvent(String source) {
         this.source = source;
      }
   }
}
