/*
 * Exercises location handling under Robolectric: the permission screen, GPS fixes simulated
 * through the shadow LocationManager and published on `Events.GEOLOCATION`, beacon ranging fed
 * straight to the BeaconManager's notifiers, the stored override, and the static helpers for
 * distance text and polygons. `onEvent` collects every location posted while the test is
 * registered between `setUp` and `tearDown`. Play services is installed enabled first, since
 * `GMS.INSTANCE.start` drives the location set-up. The default centre and the beacon's position
 * come from the app's data, so the tests check them by latitude.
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
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import fr.talrira.Stubs;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Each posted location in arrival order, so the last entry is the newest fix.
   */
  private final List<Location> updates = new ArrayList<>();

  public void onEvent(Locations.Event event) {
    updates.add(event.location);
  }

  @Before
  public void setUp() {
    GMSTest.playServices(true);
    Events.GEOLOCATION.register(this);
  }

  @After
  public void tearDown() {
    Events.GEOLOCATION.unregister(this);
  }

  @Test
  public void asksForThePermissionThenFollowsTheLocation() throws Exception {
    // No permission is granted yet in this test, so starting must open the permission screen.
    GMS.INSTANCE.start(true);
    assertEquals(LocationPermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    LocationPermissionActivity activity = Robolectric.setupActivity(LocationPermissionActivity.class);
    // Request code 1 with fine location granted; the screen is expected to close itself.
    activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(activity.isFinishing());

    Locations.LISTENER.registerActive();
    // Lets the active registration settle before the fix is simulated.
    Stubs.waitFor(() -> true);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(43.2061);
    fix.setLongitude(2.3634);
    fix.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    Stubs.waitFor(() -> !updates.isEmpty());

    assertEquals(43.2061, updates.get(updates.size() - 1).getLatitude(), 1e-6);
    // The fix is stamped now, so asking at now with a 60000 ms limit returns it.
    assertEquals(2.3634, Locations.LISTENER.getLocation(System.currentTimeMillis(), 60000).getLongitude(), 1e-6);
    // Asking at now + 120000 with the same one-minute limit finds the fix two minutes old, so null
    // comes back.
    assertNull(Locations.LISTENER.getLocation(System.currentTimeMillis() + 120000, 60000));
    Locations.LISTENER.unregisterActive();
    // Once the active listener is gone, the location falls back to the default one.
    assertEquals(Locations.LISTENER.getDefaultLocation().getLatitude(), Locations.LISTENER.getLocation().getLatitude(), 1e-6);
  }

  /** The app with beacons as well as GPS. */
  public static class BeaconsApp extends fr.talrira.Talrira {
    @Override
    public boolean useBeacons() {
      return true;
    }
  }

  @Test
  @Config(application = BeaconsApp.class)
  public void theNearestBeaconGivesThePositionUntilDisconnection() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    // Beacons need the Bluetooth LE feature as well as the location permissions.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    GMS.INSTANCE.start(true);
    Locations.LISTENER.registerActive();
    // No beacon yet, and Play services still connecting: the default centre.
    assertEquals(43.2130, Locations.LISTENER.getLocation().getLatitude(), 1e-4);
    Stubs.waitFor(() -> true);
    // No radio runs here, so the test hands the ranged beacon to each registered notifier itself,
    // as a scan would.
    BeaconManager manager = BeaconManager.getInstanceForApplication(app);
    Beacon beacon = new Beacon.Builder().setBluetoothAddress("00:11:22:33:44:66").setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
        .setId2("1").setId3("2").setTxPower(-59).setRssi(-60).build();
    for (RangeNotifier notifier : manager.getRangingNotifiers())
      notifier.didRangeBeaconsInRegion(List.of(beacon), null);

    // The ranged beacon moves the position from the default centre to the beacon's own point.
    assertEquals(43.2165, Locations.LISTENER.getLocation().getLatitude(), 1e-6);
    Locations.LISTENER.unregisterActive();
    // Unregistering must also stop every beacon ranging.
    assertTrue(manager.getRangedRegions().isEmpty());
  }

  @Test
  public void theOverrideWinsOverTheDefaultCentre() {
    assertNull(Locations.LISTENER.getLocationOverride());
    // With no override stored, the default centre is returned.
    assertEquals(43.2130, Locations.LISTENER.getLocationOrOverride().getLatitude(), 1e-4);
    PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("latitude", 50.45f).putFloat("longitude", 3.95f).commit();
    // Stored as floats: 3.95f widens to about 3.9500000477, hence the 1e-4 tolerance.
    assertEquals(3.95, Locations.LISTENER.getLocationOrOverride().getLongitude(), 1e-4);
  }

  @Test
  public void distancesAreRoundedAndAreasHoldTheirInside() {
    // 24 m gives "0 m", 949 m gives "950 m" and 1250 m gives "1.5 km", fixing both the rounding
    // and the switch to kilometres.
    assertEquals("0 m", Locations.formatDistance(24));
    assertEquals("950 m", Locations.formatDistance(949));
    assertEquals("1.5 km", Locations.formatDistance(1250));
    Locations.Coordinates[] square = {new Locations.Coordinates(0.0, 0.0), new Locations.Coordinates(0.0, 1.0),
        new Locations.Coordinates(1.0, 1.0), new Locations.Coordinates(1.0, 0.0)};
    Location inside = new Location("test");
    inside.setLatitude(0.5);
    inside.setLongitude(0.5);
    Location outside = new Location("test");
    outside.setLatitude(1.5);
    outside.setLongitude(0.5);
    // The unit square's centre (0.5, 0.5) lies within, while (1.5, 0.5) is half a degree past its
    // latitude edge.
    assertTrue(Locations.inside(inside, square));
    assertFalse(Locations.inside(outside, square));
    // Two corners enclose no area, so even the centre is outside.
    assertFalse(Locations.inside(inside, new Locations.Coordinates[] {square[0], square[1]}));
  }
}
