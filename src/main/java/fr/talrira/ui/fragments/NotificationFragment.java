/*
 * Shows the NOTIFICATION_MESSAGE string from the arguments in a dialog whose one OK button only
 * dismisses it.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the message of a push notification.
 */
public class NotificationFragment extends DialogFragment {
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The caller puts the message in the arguments before showing the dialog; a missing key
      // leaves the dialog without a message.
      return new AlertDialog.Builder(getActivity())
            .setMessage(getArguments().getString("NOTIFICATION_MESSAGE"))
            .setPositiveButton(android.R.string.ok, null)
            .create();
   }
}
