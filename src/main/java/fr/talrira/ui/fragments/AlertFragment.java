/*
 * Rebuilds the alert item from the "ALERT" bundle argument and shows its name as the title and its
 * text as the message, with an OK button that only closes the dialog.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fr.talrira.core.Bundleable;
import fr.talrira.core.types.Item;

/**
 * Shows an alert: its name and text.
 */
public class AlertFragment extends DialogFragment {
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The arguments must hold the "ALERT" bundle, and the object extracted from it is cast to
      // Item.
      Item alert = (Item) Bundleable.Extractor.fromBundle(getArguments().getBundle("ALERT"));
      return new AlertDialog.Builder(getActivity())
            .setTitle(alert.getName())
            .setMessage(alert.getText())
            .setPositiveButton(android.R.string.ok, null)
            .create();
   }
}
