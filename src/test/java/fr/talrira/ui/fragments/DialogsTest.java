/*
 * Robolectric tests for the app's dialog fragments. Each one is shown in a bare FragmentActivity,
 * its buttons are clicked, and the test checks the text shown, the preferences written, the
 * activities started or the events posted on the Events.MAIN and Events.DATA buses. Steps that
 * wait on the ContentServer (login, chat, downloads) are polled with Stubs.waitFor. The account
 * connection and event log are shared state, so tearDown disconnects and stops them after every
 * test.
 */
package fr.talrira.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.talrira.Stubs;
import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.AccountTest;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.SideMenu;
import fr.talrira.core.types.SocialStatus;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
  /**
   * Records every event posted on both buses into events, in posting order; tests read it to see
   * what a click posted.
   */
  private final Stubs.EventLog log = new Stubs.EventLog(Events.MAIN, Events.DATA);
  private final List<Object> events = log.events;
  /**
   * The app's default preferences, which the rating, download and point-of-interest dialogs read
   * and write.
   */
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  private FragmentActivity activity;
  private ContentServer server;

  @Before
  public void setUp() throws Exception {
    server = Stubs.server();
    activity = Robolectric.setupActivity(FragmentActivity.class);
  }

  @After
  public void tearDown() {
    log.stop();
    Events.MAIN.unregister(RuntimeEnvironment.getApplication());
    // Logging out here keeps a login made in one test from carrying into the next.
    Account.Connection.MANAGER.disconnect();
  }

  /**
   * Arguments must be set before show(), because the fragment reads them when it builds its
   * dialog. Idling the main looper runs the pending fragment transaction, so getDialog() is not
   * null. Null args suit dialogs that take none.
   */
  private AlertDialog show(DialogFragment fragment, Bundle args) {
    fragment.setArguments(args);
    fragment.show(activity.getSupportFragmentManager(), "DIALOG");
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) fragment.getDialog();
  }

  private static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  /**
   * Idling after the click runs anything the button handler posted to the main looper before the
   * test checks the result.
   */
  private static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void exitLeavesOnYes() {
    click(show(new ExitFragment(), null), DialogInterface.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void notificationAlertAndPointOfInterestShowWhatTheyAreGiven() throws Exception {
    Bundle args = new Bundle();
    args.putString("NOTIFICATION_MESSAGE", "The festival opens");
    assertEquals("The festival opens", message(show(new NotificationFragment(), args)));

    args = new Bundle();
    args.putBundle("ALERT", new Alert.Overview(new JSONObject("{id:'c:/a',name:'Road works',text:'Closed on Monday.'}")).toBundle());
    assertEquals("Closed on Monday.", message(show(new AlertFragment(), args)));

    // The user's position is stored as floats in preferences; the dialog shows the point's text
    // followed, on a new line, by the distance from that position to the point's lat/lng.
    prefs.edit().putFloat("latitude", 43.2130f).putFloat("longitude", 2.3491f).commit();
    Route.PointOfInterest.POIOverview poi = new Route.PointOfInterest.POIOverview(
        new JSONObject("{id:'carcassonne:/cite',name:'La Cité',text:'The walled city.',lat:43.2067,lng:2.3637}"));
    args = new Bundle();
    PointOfInterestFragment.saveToBundle(args, poi, poi.getPointOfInterest().getId(), false);
    assertEquals("The walled city.\n1.5 km", message(show(new PointOfInterestFragment(), args)));
  }

  @Test
  public void acceptingThePolicyRecordsTheTermsDate() throws Exception {
    // Only constructing this menu is needed: the test relies on that construction recording
    // termsDate, which accepting the policy then saves as the date the terms were viewed.
    new SideMenu.Detailed(new JSONObject("{id:'carcassonne:/',type:'menu',termsDate:'2021-03-01'}"));
    click(show(new PolicyChangeFragment(), null), DialogInterface.BUTTON_POSITIVE);
    assertEquals("2021-03-01", App.get().getViewDateUserTerms());
  }

  @Test
  public void ratingNowLaterOrNever() {
    prefs.edit().putInt("RATING_COOLDOWN", 0).commit();
    click(show(new RatingStoreFragment(), null), DialogInterface.BUTTON_NEUTRAL);
    assertFalse(prefs.getBoolean("RATING_ALREADY", false));
    assertEquals(20, prefs.getInt("RATING_COOLDOWN", 0));
    click(show(new RatingStoreFragment(), null), DialogInterface.BUTTON_POSITIVE);
    assertTrue(prefs.getBoolean("RATING_ALREADY", false));
    assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("market://details?id="));
  }

  @Test
  public void aZoneChangeOpensTheMenuOfTheZoneChosen() {
    Bundle args = new Bundle();
    // The current zone is carcassonne and the proposed one is mons. The message names mons, and
    // declining posts a MenuEvent for carcassonne, which events.get(0) expects to be the first
    // event logged.
    ZoneChangeFragment.saveToBundle(args, "carcassonne", "mons");
    AlertDialog dialog = show(new ZoneChangeFragment(), args);
    assertTrue(message(dialog).contains("mons"));
    click(dialog, DialogInterface.BUTTON_NEGATIVE);
    assertEquals("carcassonne", ((ZoneChangeFragment.MenuEvent) events.get(0)).source);
  }

  @Test
  public void theLoginFormSaysWhatIsWrongThenOpensWhatAskedForIt() throws Exception {
    Item.Overview bookmarks = new fr.talrira.core.types.Bookmarks.Overview(new JSONObject("{id:'carcassonne:/bookmarks',name:'Bookmarks'}"));
    Bundle args = new Bundle();
    args.putBundle("OVERVIEW", bookmarks.toBundle());
    AlertDialog dialog = show(new AccountLoginFragment(), args);
    ViewGroup form = form(dialog);
    // The form's children are, in order: 0 email, 1 password, 2 error text. The test depends on
    // this order.
    TextView error = (TextView) form.getChildAt(2);
    // Empty fields are rejected without a request, so the error text is set at once; a wrong
    // password needs a server reply, hence the waitFor below.
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    assertEquals(activity.getString(fr.talrira.ui.R.string.login_empty), error.getText().toString());

    ((EditText) form.getChildAt(0)).setText("anne@example.org");
    ((EditText) form.getChildAt(1)).setText("wrong");
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    Stubs.waitFor(() -> error.getText().toString().equals(activity.getString(fr.talrira.ui.R.string.login_wrong)));

    ((EditText) form.getChildAt(1)).setText("cite1209");
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    // A successful login posts an OverviewEvent for the item passed under OVERVIEW and closes the
    // dialog.
    Stubs.waitFor(() -> events.stream().anyMatch(e -> e instanceof Item.OverviewEvent));
    assertEquals("carcassonne:/bookmarks", ((Item.OverviewEvent) events.stream().filter(e -> e instanceof Item.OverviewEvent).findFirst().get()).item.getFullId());
    assertFalse(dialog.isShowing());

    // Shown again while logged in, the dialog states who is logged in, and its negative button
    // logs out.
    dialog = show(new AccountLoginFragment(), new Bundle());
    assertEquals("Logged in as Anne Martin.", message(dialog));
    click(dialog, DialogInterface.BUTTON_NEGATIVE);
    assertNull(Account.Connection.MANAGER.getUser());
  }

  /** The view that a dialog was given. */
  private static ViewGroup form(AlertDialog dialog) {
    // android.R.id.custom is the frame AlertDialog puts a view into when it is given one with
    // setView; its first child is that view.
    return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
  }

  @Test
  public void theChatShowsTheMessagesAndSendsAndVisibilityIsAsked() throws Exception {
    // The chat needs a logged-in account. In the chat form, child 0 is the message log and child 1
    // is the input.
    AccountTest.login(events, "anne@example.org", "cite1209");
    Bundle args = new Bundle();
    args.putBundle("PERSON", People.Data.MANAGER.getPerson("bruno", "Bruno", "Petit", null).toBundle());
    ChatFragment chat = new ChatFragment();
    AlertDialog dialog = show(chat, args);
    assertEquals("bruno", chat.getPersonUserId());
    ((EditText) form(dialog).getChildAt(1)).setText("Hello Bruno");
    click(dialog, DialogInterface.BUTTON_POSITIVE);
    TextView messages = (TextView) form(dialog).getChildAt(0);
    // A sent message is appended to the log as "first last: text", using the sender's account
    // name.
    Stubs.waitFor(() -> messages.getText().toString().endsWith("Anne Martin: Hello Bruno"));

    click(show(new ChatVisibleFragment(), null), DialogInterface.BUTTON_POSITIVE);
    Stubs.waitFor(() -> SocialStatus.Data.MANAGER.get().isVisibleToOthers());
  }

  @Test
  public void theDownloadFetchesTheOfflineDataOrIsNotOfferedAgain() throws Exception {
    Bundle args = new Bundle();
    // URLS and SIZES are parallel arrays, as are the empty map arrays. 2048 bytes are shown as
    // "2.0 kB".
    args.putStringArray("URLS", new String[] {server.url() + "/offline/carcassonne.json"});
    args.putLongArray("SIZES", new long[] {2048});
    args.putStringArray("MAP_URLS", new String[0]);
    args.putLongArray("MAP_SIZES", new long[0]);
    AlertDialog dialog = show(new DownloadFragment(), args);
    assertTrue(message(dialog).contains("2.0 kB"));
    // Declining sets DOWNLOAD_USER_DISCARD so that the download is not offered again.
    click(dialog, DialogInterface.BUTTON_NEGATIVE);
    assertTrue(prefs.getBoolean("DOWNLOAD_USER_DISCARD", false));

    // UpdateFragment takes the same arguments; accepting downloads the file, and the offline data
    // then becomes available.
    click(show(new UpdateFragment(), args), DialogInterface.BUTTON_POSITIVE);
    Stubs.waitFor(() -> Offline.DATA.isAvailable());
  }

  @Test
  public void facebookSignInSaysItIsUnavailable() {
    Bundle args = new Bundle();
    args.putInt("REQUEST_ID", 3);
    assertEquals(activity.getString(fr.talrira.ui.R.string.facebook_unavailable), message(show(new FacebookLoginFragment(), args)));
  }
}
