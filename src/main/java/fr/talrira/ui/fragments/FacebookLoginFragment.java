package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fr.talrira.ui.R;

/**
 * Facebook sign-in is a service that this version can't reach: the dialog says so.
 */
public class FacebookLoginFragment extends DialogFragment {
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity())
            .setMessage(R.string.facebook_unavailable)
            .setPositiveButton(android.R.string.ok, null)
            .create();
   }
}
