/*
 * Checks push registration and Play services errors against the ContentServer from
 * `Stubs.server()` under Robolectric. Each test installs a Play services package and grants
 * location permissions, then drives `GMS.INSTANCE`, through `start` or the main-screen event. It
 * reads the outcome from the registration id, the stored preferences, the server's registration
 * map and the errors that `onEvent` collects. `setUp` registers the test on `Events.MAIN`, and
 * `tearDown` removes both the test and the application so no subscriber carries over.
 * `playServices` is static so the location and screen tests can install the same package.
 */
package fr.talrira.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;

import fr.talrira.Stubs;
import fr.talrira.Talrira;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class GMSTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  /**
   * Filled by `onEvent` with each Play services error posted on `Events.MAIN` while the test is
   * registered, in posting order.
   */
  private final List<Object> errors = new ArrayList<>();
  private ContentServer server;

  public void onEvent(Events.Sticky.GooglePlayServicesErrorEvent event) {
    errors.add(event);
  }

  @Before
  public void setUp() throws Exception {
    server = Stubs.server();
    // Installed enabled by default; the error test overrides the flag.
    playServices(true);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    Events.MAIN.register(this);
  }

  @After
  public void tearDown() {
    Events.MAIN.unregister(this);
    // The application itself reacts to main-screen events, as the `isMainActivityRunning` check
    // shows, so it is removed as well.
    Events.MAIN.unregister(app);
  }

  /**
   * Installs a package under the Play services name whose enabled flag is the argument; installing
   * again replaces the flag, and deleting the package gives the missing case.
   */
  public static void playServices(boolean enabled) {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.gms";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = info.packageName;
    info.applicationInfo.enabled = enabled;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  @Test
  public void theMainScreenStartsThePushRegistration() throws Exception {
    Events.MAIN.post(new Talrira.MainActivityRunningEvent(true));
    // Registration ends off the test thread, so the test polls until an id shows.
    Stubs.waitFor(() -> GMS.INSTANCE.getRegistrationId() != null);

    assertEquals("carcassonne", server.registrations.get(GMS.INSTANCE.getRegistrationId()));
    assertEquals(Build.VERSION.INCREMENTAL, prefs.getString(Preferences.GCM_REGISTRATION_INCREMENTAL.key, null));
    assertTrue(((Talrira) app).isMainActivityRunning());
    assertTrue(errors.isEmpty());
  }

  @Test
  public void aFreshRegistrationIsKeptAndAStaleOneIsReplaced() throws Exception {
    // A full stored registration with this build's incremental and a time of now, known to the
    // server too, so the first start is expected to keep it.
    prefs.edit().putString(Preferences.GCM_REGISTRATION_ID.key, "stale")
        .putInt(Preferences.GCM_REGISTRATION_VERSION.key, 20200219)
        .putString(Preferences.GCM_REGISTRATION_INCREMENTAL.key, Build.VERSION.INCREMENTAL)
        .putLong(Preferences.GCM_REGISTRATION_TIME.key, System.currentTimeMillis()).commit();
    server.registrations.put("stale", "carcassonne");
    GMS.INSTANCE.start(false);
    // Nothing changes when the registration is kept, so there is no condition to poll; the sleep
    // gives the start time to finish before the id is read.
    Thread.sleep(300);
    Stubs.waitFor(() -> true);
    assertEquals("stale", GMS.INSTANCE.getRegistrationId());

    // Sixteen days back is 16 * 24 * 3600 * 1000 = 1,382,400,000 ms before now; at that age the
    // start must register anew and the server must drop the old id.
    prefs.edit().putLong(Preferences.GCM_REGISTRATION_TIME.key, System.currentTimeMillis() - 16L * 24 * 3600 * 1000).commit();
    GMS.INSTANCE.start(false);
    Stubs.waitFor(() -> !"stale".equals(GMS.INSTANCE.getRegistrationId()));
    assertFalse(server.registrations.containsKey("stale"));
    assertTrue(server.registrations.containsKey(GMS.INSTANCE.getRegistrationId()));
  }

  @Test
  public void withoutNetworkNothingIsSent() throws Exception {
    ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network reads as offline, so no registration may reach the server.
    shadowOf(manager).setActiveNetworkInfo(null);
    int before = server.registrations.size();
    GMS.INSTANCE.start(false);
    Thread.sleep(300);
    Stubs.waitFor(() -> true);
    assertNull(GMS.INSTANCE.getRegistrationId());
    assertEquals(before, server.registrations.size());
  }

  @Test
  public void aPlayServicesErrorIsPostedAndLocationsAreStillSetUp() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    playServices(false);
    GMS.INSTANCE.start(false);
    // After the disabled case, removing the package entirely gives the MISSING error on the next
    // start.
    shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
    GMS.INSTANCE.start(false);

    // The errors come in posting order, so DISABLED precedes MISSING; even without Play services,
    // the denied fine location still opens the permission screen.
    assertEquals(List.of(Events.Sticky.GooglePlayServicesErrorEvent.DISABLED, Events.Sticky.GooglePlayServicesErrorEvent.MISSING), errors);
    assertEquals(LocationPermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertNull(GMS.INSTANCE.getRegistrationId());
  }
}
