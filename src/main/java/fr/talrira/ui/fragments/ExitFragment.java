/*
 * Builds a yes/no dialog asking whether to leave. Yes finishes the activity that hosts the dialog,
 * and no only dismisses it.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fr.talrira.ui.R;

/**
 * Asks whether to leave the guide.
 */
public class ExitFragment extends DialogFragment {
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity())
            .setMessage(R.string.exit_message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // getActivity() is read at click time, so the activity that ends is the one
                  // hosting the dialog when the button is pressed.
                  getActivity().finish();
               }
            })
            .setNegativeButton(android.R.string.no, null)
            .create();
   }
}
