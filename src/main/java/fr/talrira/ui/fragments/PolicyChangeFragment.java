/*
 * Shows a dialog saying the terms changed. Its only button stores the current source's terms date
 * from App.API as the date the user viewed them.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fr.talrira.core.App;
import fr.talrira.ui.R;

/**
 * Says that the terms of use changed; accepting records the source's terms date as seen.
 */
public class PolicyChangeFragment extends DialogFragment {
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Back presses and outside taps don't close the dialog, which leaves accept as the one
      // button that does.
      setCancelable(false);
      return new AlertDialog.Builder(getActivity())
            .setMessage(R.string.policy_changed)
            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  App app = App.get();
                  // The terms date is looked up by the source that is current at click time.
                  app.setViewDateUserTerms(App.API.DATE_USER_TERMS.get(app.getSource()));
               }
            })
            .create();
   }
}
