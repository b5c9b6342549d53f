/*
 * Drives MainActivity end to end under Robolectric against the ContentServer. It covers the
 * start-up with banner, menus and dialogs, broken or missing data, tapping each kind of entry,
 * back navigation, links and notifications, the options drawer, connection and error events,
 * recreation, the services and the location alarm. Each test builds the activity through an
 * ActivityController, then polls with `waitFor` until a title, fragment, dialog tag or started
 * intent shows; `waitFor` advances the drawer's scrolling before each check. `tap` searches the
 * drawer's view tree for an entry by its text and clicks it. Set-up grants location permissions
 * and installs enabled Play services; `tearDown` destroys a live activity, unregisters the app,
 * stops the log and logs out.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewFlipper;

import fr.talrira.BeaconService;
import fr.talrira.GeoLocationService;
import fr.talrira.NotificationService;
import fr.talrira.Stubs;
import fr.talrira.Talrira;
import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.GMSTest;
import fr.talrira.core.GMS;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.AccountTest;
import fr.talrira.core.types.Chat;
import fr.talrira.core.types.People;
import fr.talrira.core.types.EventAnalytics;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.MainDrawerLayout;
import fr.talrira.ui.widgets.MenuEventTextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stub.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Cast to the app class so its running state can be read.
   */
  private final Talrira app = (Talrira) RuntimeEnvironment.getApplication();
  private final Stubs.EventLog log = new Stubs.EventLog(Events.DATA);
  private final List<Object> events = log.events;
  private ContentServer server;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    server = Stubs.server();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    GMSTest.playServices(true);
  }

  @After
  public void tearDown() {
    // A test may destroy the activity itself or never build one, so both cases are skipped.
    if (controller != null && !activity.isDestroyed())
      controller.pause().stop().destroy();
    Events.MAIN.unregister(app);
    log.stop();
    Account.Connection.MANAGER.disconnect();
  }

  /** Waits as Stubs.waitFor does, drawing the drawers' frames as the screen would. */
  private void waitFor(Callable<Boolean> condition) throws Exception {
    Stubs.waitFor(() -> {
      // Before the activity or its drawer exists, the condition is checked without scrolling.
      View drawer = activity == null ? null : activity.findViewById(R.id.drawer);
      if (drawer != null)
        drawer.computeScroll();
      return condition.call();
    });
  }

  /** Launches the main screen and waits for its first page, and for the menu's hint to end. */
  private void start(Intent intent) throws Exception {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.page_fragment) != null);
    // A one-cell array so the lambda can count its calls.
    int[] turns = {0};
    // At least 31 polls pass before the drawer is looked at, giving the menu's hint time to show;
    // only then must the left drawer be hidden.
    waitFor(() -> ++turns[0] > 30 && !((MainDrawerLayout) activity.findViewById(R.id.drawer)).isDrawerVisible(Gravity.LEFT));
  }

  private String title() {
    return ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString();
  }

  /** Taps a menu entry or a listing entry. */
  private void tap(String name) throws Exception {
    // Polls because the entry may not be built yet, searching the whole drawer, which holds both
    // menu and page.
    waitFor(() -> tap(activity.findViewById(R.id.drawer), name));
  }

  /**
   * Depth-first search that returns true once an entry has been clicked.
   */
  private static boolean tap(View view, String name) {
    if (view instanceof AbsListView) {
      AbsListView list = (AbsListView) view;
      // List entries match only when the adapter item equals the name; the `|| true` counts a
      // match as a tap even if `performItemClick` reports nothing handled.
      for (int i = 0; i < list.getAdapter().getCount(); i++)
        if (name.equals(list.getAdapter().getItem(i)))
          return list.performItemClick(null, i, 0) || true;
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        if (tap(((ViewGroup) view).getChildAt(i), name))
          return true;
    } else if (view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
      // The parent row is clicked rather than the text view itself.
      return ((View) view.getParent()).performClick();
    }
    return false;
  }

  private void waitForDialog(String tag) throws Exception {
    waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
  }

  private Intent waitForStarted() throws Exception {
    Intent[] started = new Intent[1];
    // The assignment keeps the intent found, since `getNextStartedActivity` takes it off the
    // queue.
    waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
    return started[0];
  }

  /** Another image request's bitmap, as each item comes, before the banner's own. */
  public void onEventMainThread(fr.talrira.core.Requests.ItemEvent<?> event) {
    // Registered at priority -1 only while the first test waits for its banner; each item event
    // triggers one bitmap event with request id -1 and no image.
    Events.IMAGE.post(new fr.talrira.core.Requests.BitmapEvent(-1, null));
  }

  @Test
  public void theStartUpShowsTheBannerThenTheFirstPageMenusAndDialogs() throws Exception {
    // No cooldown; the test later waits for the rating dialog.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("RATING_COOLDOWN", 0).commit();
    Events.DATA.register(this, -1);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    ViewFlipper flipper = activity.findViewById(R.id.startup_flipper);
    // Child 1 of the start-up flipper is the banner, whose close button must show before it is
    // clicked.
    waitFor(() -> flipper.getDisplayedChild() == 1 && activity.findViewById(R.id.startup_banner_close).getVisibility() == View.VISIBLE);
    // Unregistered before the clicks so no more empty bitmaps are posted.
    Events.DATA.unregister(this);
    // Clicking the banner follows its link to the gallery, which starts PicturesActivity.
    activity.findViewById(R.id.startup_banner_image).performClick();
    activity.findViewById(R.id.startup_banner_close).performClick();
    assertEquals(PicturesActivity.class.getName(), waitForStarted().getComponent().getClassName());
    assertEquals("Visit (6)", title());
    // Child 2 is the main content once the banner is closed.
    assertEquals(2, flipper.getDisplayedChild());
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_fragment) instanceof fr.talrira.ui.fragments.MenusFragment);
    waitForDialog("POLICY_CHANGE_DIALOG");
    waitForDialog("RATING_STORE_FRAGMENT");
    waitForDialog("DOWNLOAD_DIALOG");
    // Counted by simple name; exactly one FirstItemEvent is expected.
    assertEquals(1, events.stream().filter(e -> e.getClass().getSimpleName().equals("FirstItemEvent")).count());
    assertTrue(app.isMainActivityRunning());
    assertTrue(Events.DATA.isRegistered(EventAnalytics.Instance.MANAGER));
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // 600000 ms is ten minutes between alarms.
    assertEquals(600000, shadowOf(alarms).getNextScheduledAlarm().interval);

    controller.pause().stop().destroy();
    // Destroying clears the running flag and takes analytics off the bus.
    assertFalse(app.isMainActivityRunning());
    assertFalse(Events.DATA.isRegistered(EventAnalytics.Instance.MANAGER));
  }

  @Test
  public void withoutTheServerTheOfflineDataOrAScreenThatSaysWhy() throws Exception {
    // An address the test expects to fail: with network but no server, the screen starts
    // BrokenDataSourceActivity.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SERVER_URL", "http://localhost:9").commit();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    assertEquals(BrokenDataSourceActivity.class.getName(), waitForStarted().getComponent().getClassName());
    controller.pause().stop().destroy();

    // With no network either, NoDataActivity opens instead.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    assertEquals(NoDataActivity.class.getName(), waitForStarted().getComponent().getClassName());
    controller.pause().stop().destroy();

    File offline = Offline.DATA.getFile("carcassonne");
    offline.getParentFile().mkdirs();
    // The server's offline package, saved as read, lets the screen start from offline data.
    Files.write(offline.toPath(), NetworkRequests.read(NetworkRequests.open(server.url() + "/offline/carcassonne.json", null, null)));
    try {
      start(null);
      assertEquals("Visit (6)", title());
    } finally {
      // Switches the source back so later tests start online.
      Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.ONLINE);
    }
  }

  @Test
  public void entriesOpenTheirPagesAndBackGoesBack() throws Exception {
    start(null);
    tap("Basilica");
    waitFor(() -> title().equals("Basilica"));
    tap("Tourist office");
    waitFor(() -> title().equals("Tourist office"));
    events.clear();
    // Tapping the open entry again answers with a detail event rather than a new page, so the back
    // stack stays at two.
    tap("Tourist office");
    waitFor(() -> events.stream().anyMatch(e -> e instanceof fr.talrira.core.types.Item.DetailedEvent));
    assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
    // Full screen is set by hand; the first back only leaves full screen, then the backs walk
    // Basilica, the visit listing and the exit dialog.
    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    activity.onBackPressed();
    assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    activity.onBackPressed();
    waitFor(() -> title().equals("Basilica"));
    activity.onBackPressed();
    waitFor(() -> title().equals("Visit (6)"));
    activity.onBackPressed();
    waitForDialog("EXIT_DIALOG");
  }

  @Test
  public void eachKindOfEntryOpensAsItShould() throws Exception {
    start(null);
    tap("La Cité");
    waitForDialog("POI_DIALOG");
    tap("The walls");
    // The gallery hands two picture URLs to the activity it starts.
    assertEquals(2, waitForStarted().getStringArrayExtra("URLS").length);
    tap("Guide (PDF)");
    assertEquals("application/pdf", waitForStarted().getType());
    tap("Postcard");
    // Named as a string, so the class need not be imported.
    assertEquals("fr.talrira.core.CameraPermissionActivity", waitForStarted().getComponent().getClassName());
    tap("Film");
    assertEquals("https://www.example.org/carcassonne.mp4", waitForStarted().getDataString());
    tap("Panorama");
    assertEquals("From the keep", waitForStarted().getStringExtra("NAME"));
    tap("News");
    waitFor(() -> title().equals("News"));
    tap("Museums");
    // The museums entry is a search, titled with its parameter.
    waitFor(() -> title().equals("museum"));
    tap("Your guide");
    waitFor(() -> title().equals("Your guide"));
    tap("Chat with Bruno");
    waitForDialog("CHAT_VISIBLE_DIALOG");
    tap("Members");
    // Members needs an account, so without one the login dialog opens.
    waitForDialog("ACCOUNT_LOGIN_DIALOG");
  }

  @Test
  public void theUsersListsOpenOnceLoggedIn() throws Exception {
    start(null);
    tap("Bookmarks");
    // A user list needs an account, so the login dialog comes first.
    waitForDialog("ACCOUNT_LOGIN_DIALOG");
    // Logs in through the shared helper rather than through the dialog.
    AccountTest.login(events, "anne@example.org", "cite1209");
    for (String list : new String[] {"Bookmarks", "Plannings", "Alerts", "People", "Tickets"}) {
      tap(list);
      // Titles start with the list's name and may carry a count after it.
      waitFor(() -> title().startsWith(list));
    }
    // A ticket entry opens its PDF.
    tap("La Cité, 2 adults");
    assertEquals("application/pdf", waitForStarted().getType());
    tap("Alerts");
    tap("Road works");
    waitForDialog("ALERT_DIALOG");
    tap("Chat with Bruno");
    waitForDialog("CHAT_DIALOG");
    tap("Log out");
    waitFor(() -> Account.Connection.MANAGER.getUser() == null);
  }

  @Test
  public void linksAndNotificationsOpenTheirItems() throws Exception {
    // A notification intent with a link: the dialog shows the message, and the link opens the
    // gallery.
    start(new Intent().setData(Uri.parse("carcassonne:/gallery")).putExtra("NOTIFICATION_MESSAGE", "New pictures").putExtra("NOTIFICATION", true));
    waitForDialog("NOTIFICATION_DIALOG");
    assertEquals(PicturesActivity.class.getName(), waitForStarted().getComponent().getClassName());
    // The key is the link with its slash turned to an underscore: "carcassonne:/gallery" gives
    // "NOTIFICATION_carcassonne:_gallery".
    assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("NOTIFICATION_carcassonne:_gallery"));

    // A redirect link aimed at the mons link alias opens the belfry page.
    activity.onNewIntent(new Intent().setData(Uri.parse("app-talrira-mons://_redirect/mons/belfry/"))
        .setClassName(app, "fr.talrira.ui.activities.Link-mons"));
    waitFor(() -> title().equals("Belfry"));
    // A web address through the URL handler maps to the visit listing.
    activity.onNewIntent(new Intent().setData(Uri.parse("http://www.example.org/visit/")).setClassName(app, "fr.talrira.ui.activities.UrlHandler"));
    waitFor(() -> title().equals("Visit (6)"));
    // A link to the package's own host with /account opens the login dialog.
    activity.onNewIntent(new Intent().setData(Uri.parse("http://" + app.getPackageName() + "/account")));
    waitForDialog("ACCOUNT_LOGIN_DIALOG");
  }

  @Test
  public void theOptionsChooseTheViewAndTheFacets() throws Exception {
    start(null);
    activity.toggleOptionsDrawer(null);
    MainDrawerLayout drawer = activity.findViewById(R.id.drawer);
    waitFor(() -> drawer.isDrawerOpen(Gravity.RIGHT));
    ViewGroup options = (ViewGroup) activity.findViewById(R.id.options_fragment);
    ((CheckBox) ((ViewGroup) options.getChildAt(0)).getChildAt(4)).setChecked(true);
    // Checking the fifth child of the options' first group filters the page's list; this waits
    // until one entry is left.
    waitFor(() -> ((AbsListView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.page_fragment)).getChildAt(0)).getChildAt(0)).getCount() == 1);
    ((ViewGroup) options.getChildAt(0)).getChildAt(2).performClick();
    // Clicking the third child switches the page away from the list view; the drawer then closes.
    assertFalse(((ViewGroup) ((ViewGroup) activity.findViewById(R.id.page_fragment)).getChildAt(0)).getChildAt(0) instanceof AbsListView);
    waitFor(() -> !drawer.isDrawerOpen(Gravity.RIGHT));

    activity.toggleMenuDrawer(null);
    // Opened and closed once at the first point, so the zone is known.
    activity.toggleMenuDrawer(null);
    PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("latitude", 50.45f).putFloat("longitude", 3.95f).commit();
    // Opening the menu after the move to the second point shows the zone change dialog.
    activity.toggleMenuDrawer(null);
    waitForDialog("ZONE_CHANGE_DIALOG");
  }

  @Test
  public void connectionPlayServicesAndToastsAreShown() throws Exception {
    start(null);
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    // The broadcast tells the app the network changed, now to none.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    waitFor(() -> activity.findViewById(R.id.connection_lost).getVisibility() == View.VISIBLE);
    assertEquals(NoDataActivity.class.getName(), waitForStarted().getComponent().getClassName());

    // A successful submit shows the picture toast.
    Events.MAIN.post(new fr.talrira.core.Requests.SubmitEvent(true, true));
    assertEquals(app.getString(R.string.success_to_submit_picture), ShadowToast.getTextOfLatestToast());
    Events.MAIN.post(new fr.talrira.core.json.requests.Facebook.NeedCredentialEvent(null, 3));
    waitForDialog("FACEBOOK_LOGIN_DIALOG");
    // Missing Play services shows a toast and closes the screen.
    Events.MAIN.post(Events.Sticky.GooglePlayServicesErrorEvent.MISSING);
    assertEquals(app.getString(R.string.gms_missing), ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aRecreatedScreenKeepsItsPagesWithoutStartingAgain() throws Exception {
    start(null);
    tap("Basilica");
    waitFor(() -> title().equals("Basilica"));
    // Any new request now fails, so the page can only come back from the screen's saved state.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SERVER_URL", "http://localhost:9").commit();
    controller.recreate();
    activity = controller.get();
    waitFor(() -> title().equals("Basilica"));
    // Only the Basilica page is on the back stack, as before recreation.
    assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
  }

  @Test
  public void theServicesShowTheUnreadChatCountAndTheZoneChange() throws Exception {
    Robolectric.buildService(NotificationService.class).create();
    ServiceController<BeaconService> beacons = Robolectric.buildService(BeaconService.class).create();
    // Another account sends a message first, so the account logged in next has an unread chat.
    AccountTest.login(events, "bruno@example.org", "canal1681");
    Chat.Data.MANAGER.send(Account.Connection.MANAGER.getUser(), People.Data.MANAGER.getPerson("anne", "Anne", "Martin", null), "Hello");
    waitFor(() -> events.stream().anyMatch(e -> e instanceof Chat.MessagesEvent));
    AccountTest.login(events, "anne@example.org", "cite1209");
    // Primes the zone at the current point, so the later move counts as a change.
    App.Sources.ZONES.getSourceChangeFromLocation();
    start(null);
    // The unread count shows as a badge in the menu.
    waitFor(() -> badge(activity.findViewById(R.id.menu_fragment)) != null && badge(activity.findViewById(R.id.menu_fragment)).getVisibility() == View.VISIBLE);

    PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("latitude", 50.45f).putFloat("longitude", 3.95f).commit();
    android.location.Location fix = new android.location.Location("network");
    fix.setTime(System.currentTimeMillis());
    // The fix carries only a time; the zone change comes from the stored point moved just before.
    shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    waitForDialog("ZONE_CHANGE_DIALOG");
    // The ServiceController is kept so the beacon service can be destroyed at the end.
    beacons.destroy();
  }

  private static MenuEventTextView badge(View view) {
    // Depth-first: returns the first MenuEventTextView found, calling itself twice on a child that
    // holds one.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
      if (badge(((ViewGroup) view).getChildAt(i)) != null)
        return badge(((ViewGroup) view).getChildAt(i));
    return view instanceof MenuEventTextView ? (MenuEventTextView) view : null;
  }

  @Test
  public void theAlarmSendsTheRecentLocation() throws Exception {
    start(null);
    // The location is sent under the push registration id, so the test waits for one first.
    waitFor(() -> GMS.INSTANCE.getRegistrationId() != null);
    android.location.Location fix = new android.location.Location("gps");
    fix.setLatitude(43.2);
    fix.setLongitude(2.35);
    fix.setTime(System.currentTimeMillis());
    shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    // The fix must be no older than 600000 ms, ten minutes, when the service reads it.
    waitFor(() -> fr.talrira.core.Locations.LISTENER.getLocation(System.currentTimeMillis(), 600000) != null);
    // Runs the service as the alarm would, with start id 1.
    Robolectric.buildService(GeoLocationService.class).startCommand(0, 1);
    waitFor(() -> server.locations.containsKey(GMS.INSTANCE.getRegistrationId()));
    // The server stores the latitude as text, "43.2".
    assertEquals("43.2", server.locations.get(GMS.INSTANCE.getRegistrationId()).get("latitude"));
  }
}
