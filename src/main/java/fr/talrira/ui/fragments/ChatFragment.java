/*
 * A chat dialog for the person in the "PERSON" argument, showing the messages as lines of text.
 * Sending passes the field's text to Chat.Data together with the logged-in user. On creation it
 * registers itself and Chat.Data.MANAGER on Events.DATA and posts an UpdateEvent. Each incoming
 * MessagesEvent for this person's user id replaces the whole message text.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Chat;
import fr.talrira.core.types.Person;
import fr.talrira.ui.R;

/**
 * The chat with a person: the messages, a field and a send button.
 */
public class ChatFragment extends DialogFragment {
   /**
    * Extracted lazily from the arguments and then kept, so repeated calls share one object.
    */
   private Person.Overview mPerson;
   private TextView mMessages;

   /**
    * The person's user id, read through the lazily extracted person.
    */
   public String getPersonUserId() {
      return person().getUserId();
   }

   private Person.Overview person() {
      if (mPerson == null) {
         mPerson = (Person.Overview) Bundleable.Extractor.fromBundle(getArguments().getBundle("PERSON"));
      }
      return mPerson;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      LinearLayout layout = new LinearLayout(getActivity());
      layout.setOrientation(LinearLayout.VERTICAL);
      mMessages = new TextView(getActivity());
      layout.addView(mMessages);
      final EditText message = new EditText(getActivity());
      layout.addView(message);
      final AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(person().getName())
            .setView(layout)
            .setPositiveButton(R.string.chat_send, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
      // Setting the send listener on show keeps the dialog open after each send, so the user can
      // go on chatting.
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
         public void onShow(DialogInterface d) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  Account.User user = Account.Connection.MANAGER.getUser();
                  // Nothing is sent when logged out or when the field is empty, and the field is
                  // cleared only after a send.
                  if (user != null && message.length() > 0) {
                     Chat.Data.MANAGER.send(user, person(), message.getText().toString());
                     message.setText("");
                  }
               }
            });
         }
      });
      if (!Events.DATA.isRegistered(this)) {
         Events.DATA.register(this);
      }
      // Chat.Data.MANAGER is put on Events.DATA so it can receive the UpdateEvent posted just
      // after.
      if (!Events.DATA.isRegistered(Chat.Data.MANAGER)) {
         Events.DATA.register(Chat.Data.MANAGER);
      }
      Account.User user = Account.Connection.MANAGER.getUser();
      if (user != null) {
         // Posted after both registrations, so the messages answered for this person can reach
         // this fragment.
         Events.DATA.post(new Chat.UpdateEvent(user, person()));
      }
      return dialog;
   }

   public void onEventMainThread(Chat.MessagesEvent event) {
      // Events for other persons are ignored; otherwise the text is replaced by all messages, one
      // per line.
      if (event.personUserId.equals(getPersonUserId())) {
         mMessages.setText(TextUtils.join("\n", event.messages));
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Guarded because registration happens in onCreateDialog, which may not have run.
      if (Events.DATA.isRegistered(this)) {
         Events.DATA.unregister(this);
      }
   }
}
