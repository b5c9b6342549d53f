/*
 * A dialog that shows who is logged in, with a logout button, when a user is stored; otherwise it
 * builds a form for email and password. Pressing login checks the fields, registers the fragment
 * on Events.DATA and asks Account.Connection to connect. The creator turns the answer into a
 * private LoginEvent handled by onEventMainThread. On success the dialog closes and, depending on
 * its arguments, either posts an OverviewEvent for the saved "OVERVIEW" item or opens the
 * "REDIRECT_URI" address.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;

/**
 * Logged out, the login form; after login it opens what asked for it. Logged in, the user and a
 * logout.
 */
public class AccountLoginFragment extends DialogFragment {
   /**
    * These views exist only for the login form; in the logged-in dialog they stay null.
    */
   private EditText mEmail;
   private EditText mPassword;
   private TextView mError;

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      Account.User user = Account.Connection.MANAGER.getUser();
      if (user != null) {
         // The message names the user; OK just closes the dialog, and logout drops the connection.
         return builder.setMessage(getString(R.string.logged_in_as, user.name))
               .setPositiveButton(android.R.string.ok, null)
               .setNegativeButton(R.string.logout, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     Account.Connection.MANAGER.disconnect();
                  }
               })
               .create();
      }
      LinearLayout form = new LinearLayout(getActivity());
      form.setOrientation(LinearLayout.VERTICAL);
      mEmail = field(form, R.string.login_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      mPassword = field(form, R.string.login_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      mError = new TextView(getActivity());
      form.addView(mError);
      // The positive button gets no listener here, which would make AlertDialog close on every
      // press; its real listener is set once the dialog is shown.
      final AlertDialog dialog = builder.setTitle(R.string.login).setView(form)
            .setPositiveButton(R.string.login, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
      // The button exists only once the dialog is shown. A listener set directly on it keeps the
      // dialog open after a press, so an error can be shown in the form.
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
         public void onShow(DialogInterface d) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  login();
               }
            });
         }
      });
      return dialog;
   }

   private EditText field(LinearLayout form, int hint, int type) {
      EditText field = new EditText(getActivity());
      field.setHint(hint);
      field.setInputType(type);
      form.addView(field);
      return field;
   }

   private void login() {
      String email = mEmail.getText().toString().trim();
      String password = mPassword.getText().toString();
      // The email is trimmed but the password is not, so spaces count in a password while a blank
      // email is refused.
      if (email.isEmpty() || password.isEmpty()) {
         mError.setText(R.string.login_empty);
         return;
      }
      // Registering only when not yet registered lets the user press login several times without a
      // duplicate registration.
      if (!Events.DATA.isRegistered(this)) {
         Events.DATA.register(this);
      }
      // The creator maps success or failure to a LoginEvent, which this fragment receives while it
      // is registered on Events.DATA.
      Account.Connection.MANAGER.connect(email, password, new Requests.EventCreator<Account.User>() {
         public Events.Event success(int id, Account.User user) {
            return new LoginEvent(true);
         }

         public Events.Event failure(int id) {
            return new LoginEvent(false);
         }
      });
   }

   public void onEventMainThread(LoginEvent event) {
      // Unregistered on every answer, so the next press registers again.
      Events.DATA.unregister(this);
      if (!event.success) {
         mError.setText(R.string.login_wrong);
         return;
      }
      // The dismissal is allowed even if the activity has already saved its state.
      dismissAllowingStateLoss();
      Bundle args = getArguments();
      // OVERVIEW takes precedence over REDIRECT_URI when both are given; with neither, a login
      // just closes the dialog.
      if (args != null && args.containsKey("OVERVIEW")) {
         // The item that needed the account is rebuilt from its bundle and posted as an overview
         // event.
         Events.DATA.post(new Item.OverviewEvent((Item.Overview) Bundleable.Extractor.fromBundle(args.getBundle("OVERVIEW")), null, false));
      } else if (args != null && args.containsKey("REDIRECT_URI")) {
         startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString("REDIRECT_URI"))));
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Guarded because the fragment may be destroyed before any login was tried, or after an
      // answer already unregistered it.
      if (Events.DATA.isRegistered(this)) {
         Events.DATA.unregister(this);
      }
   }

   private static class LoginEvent implements Events.Event {
      public final boolean success;

      LoginEvent(boolean success) {
         this.success = success;
      }
   }
}
