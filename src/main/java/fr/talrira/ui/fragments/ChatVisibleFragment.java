/*
 * Asks the user to become visible to others. Yes sends the change through SocialStatus.Data, and
 * no just closes the dialog. Both creator methods return null, so no event is built for either
 * outcome, and the new status is seen only through SocialStatus.Data.MANAGER.get.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.types.SocialStatus;
import fr.talrira.ui.R;

/**
 * To chat, the user must be visible to others: asks to become so.
 */
public class ChatVisibleFragment extends DialogFragment {
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity())
            .setMessage(R.string.chat_visible)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // The stored status changes only when the server answers, not when the button is
                  // pressed.
                  SocialStatus.Data.MANAGER.set(true, new Requests.EventCreator<SocialStatus>() {
                     public Events.Event success(int id, SocialStatus status) {
                        return null;
                     }

                     public Events.Event failure(int id) {
                        return null;
                     }
                  });
               }
            })
            .setNegativeButton(android.R.string.no, null)
            .create();
   }
}
