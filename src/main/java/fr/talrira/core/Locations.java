/*
 * Runs a single shared location feed that uses the platform LocationManager, the Google Play
 * Services fused provider, beacon ranging, or beacons combined with one of the other two, as
 * chosen from App settings. Callers balance register/unregister and
 * registerActive/unregisterActive; two reference counts decide whether to connect and which of two
 * preset requests is applied, with active taking precedence. Calls made before setup only update
 * the counts and mConnected, and setup replays them once it builds the client. Platform and fused
 * fixes reach DISPATCHER, which posts Events on Events.GEOLOCATION, while the getters read the
 * last fix with fallbacks to a stored override or the source's default center.
 */
package fr.talrira.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;

public enum Locations
{
  /**
   * The single instance; its constructor reads App settings once, so the request types it chooses
   * stay fixed for the life of the enum.
   */
  LISTENER;



  /**
   * Formats a distance given in meters, rounded to 50 meters or to half a kilometer.
   */
  public static String formatDistance(float distance) {
    // Up to 950 m the value is rounded to a multiple of 50 m, otherwise to a multiple of 500 m
    // shown in km with at most one decimal: 949 gives 949/50 = 18.98, rounded to 19, so "950 m";
    // 1260 gives 2.52, rounded to 3, so 1500 and "1.5 km"; 2000 gives "2 km".
    if (distance <= 950) {
      distance = 50  * Math.round(distance / 50);
      return ((int) distance) + " m";
    }
    else {
      distance = 500  * Math.round(distance / 500);
      return mDistanceFormat.format(distance / 1000f) + " km";
    }
  }









  /** Listener registration count
   */
  private int mPassiveRequests = 0;

  /**
   * Number of active registrations; while it is positive the active request stays in effect
   * whatever the passive count is.
   */
  private int mActiveRequests = 0;


  private Locations() {
    App app = App.get();
    mWearable = app instanceof OnWearableDevice;
    // Because && binds tighter than ||, Play Services are used when required, or when preferred
    // and reported available.
    mGMS = app.arePlayServicesRequired() || app.usePlayServicesWhenAvailable() &&
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(app) == ConnectionResult.SUCCESS;

    // Request types must match the client that setup builds, because each client casts the request
    // it receives: BeaconsClient only acts on BeaconLocationRequest, GMSLocationClient casts to
    // GMSLocationRequest and BaseLocationClient to BaseLocationRequest.
    if (app.useBeacons() && !app.useGps()) {
      mPassiveRequest = createPassiveLocationRequest(new BeaconLocationRequest());
      mActiveRequest = createActiveLocationRequest(new BeaconLocationRequest());
    }
    else {
      mPassiveRequest = createPassiveLocationRequest(
          mGMS ? gmsLocationClient()
              : new BaseLocationRequest());

      mActiveRequest = createActiveLocationRequest(
          mGMS ? gmsLocationClient()
              : new BaseLocationRequest());
    }
  }

  /**
   * Builds a fused-provider request and falls back to a platform request if creating the fused one
   * throws.
   */
  private GeoLocationRequest gmsLocationClient() {
    try { return new GMSLocationRequest(); }
    catch(Exception e) { return new BaseLocationRequest(); }
  }

  /**
   * Passive preset: nominal interval 60 s, at most one fix every 2 s, balanced priority and 100 m
   * minimum movement; on the platform path balanced priority selects the passive provider, so
   * fixes only come from location requests made by other apps.
   */
  private GeoLocationRequest createPassiveLocationRequest(GeoLocationRequest request) {
    request.setFastestInterval(2000);
    request.setInterval(60000);
    request.setPriority(Priority.BALANCED_POWER_ACCURACY);
    request.setSmallestDisplacement(
        100f /* 100 meters (about 1/16th of a mile) */
    );
    return request;
  }




  /**
   * Active preset: interval 1 s, at most one fix every 0.3 s, high accuracy and no movement
   * threshold; on the platform path high accuracy clears the provider so the client picks GPS or
   * the best enabled fine provider.
   */
  private GeoLocationRequest createActiveLocationRequest(GeoLocationRequest request) {
    request.setFastestInterval(
        300 // 0.3 second
    );
    request.setInterval(
        1000 // 1 second
    );
    request.setPriority(Priority.HIGH_ACCURACY);
    request.setSmallestDisplacement(
        0f // no displacement limit
    );
    return request;
  }


  /** Whether running on a wearable device or not.
   */
  private final boolean mWearable;


  /** Whether Google Play Services are used or not.
   */
  private final boolean mGMS;


  /** Location request intervals (passive mode).
   */
  private final GeoLocationRequest mPassiveRequest;


  /** Location request intervals (active mode).
   */
  private final GeoLocationRequest mActiveRequest;


  /** True when connected to location services, false otherwise.
   */
  private boolean mConnected = false;


  /** The current location client.
   */
  private GeoLocationClient mClient;


  /** Creates the location client, or asks for the location permission when missing.
   */
  /* package */ void setup(Context context) {
    // Without fine location permission the permission screen is started and no client is built;
    // mClient stays null, so the getters read the platform passive provider and register calls
    // only adjust the counts.
    int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      Intent intent = new Intent(context, LocationPermissionActivity.class);
      // NEW_TASK is needed because the context given here need not be an Activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
      context.startActivity(intent);
      return;
    }

    // Routes connection events back into whichever client mClient holds at that time; connected()
    // is what lets GMSLocationClient send its stored request once the API client is up, and in the
    // combined case both sub-clients share these callbacks.
    Locations.ConnectionCallbacks callbacks = new Locations.ConnectionCallbacks() {
      public void onConnected() {
        mClient.connected();
      }

      public void onDisconnected() {
        mClient.disconnected();
      }
    };

    App app = App.get();
    // Beacons with GPS builds a combined client, beacons alone a beacon client, otherwise a fused
    // or platform client depending on mGMS.
    if (app.useBeacons() && app.useGps())
      mClient = new CombineClients(
          mGMS ? new GMSLocationClient(context, callbacks) : new BaseLocationClient(context, callbacks, mWearable),
          new BeaconsClient(callbacks));

    else if (app.useBeacons())
      mClient = new BeaconsClient(callbacks);

    else
      mClient =
      mGMS ? new GMSLocationClient(context, callbacks) : new BaseLocationClient(context, callbacks, mWearable);

    // Replays registrations made before setup: connect() had only set mConnected, so the new
    // client is connected here and given the active request if any active registration exists,
    // else the passive one if any passive registration exists.
    if (mConnected) {
      mClient.connect();
      if (mPassiveRequests > 0 && mActiveRequests == 0)
        mClient.requestLocationUpdates(mPassiveRequest);
      else if (mActiveRequests > 0)
        mClient.requestLocationUpdates(mActiveRequest);
    }
  }

  /**
   * Connects to location services.
   */
  private void connect() {
    // Idempotent; with no client yet it only records that a connection is wanted, which setup
    // later acts on.
    if (!mConnected) {
      mConnected = true;
      if (mClient != null)
        mClient.connect();
    }
  }

  /**
   * Disconnects from location services.
   */
  private void disconnect() {
    // mConnected is cleared even when the client is neither connecting nor connected, so a later
    // connect() starts afresh.
    if (mConnected) {
      mConnected = false;
      if (mClient != null && (mClient.isConnecting() || mClient.isConnected()))
        mClient.disconnect();
    }
  }

  /**
   * Registers a request for location updates.
   */
  public void register() {
    // Only the first passive registration while no active one exists connects and applies the
    // passive request; further ones just count, and while active registrations exist the active
    // request is left in place.
    if (++mPassiveRequests == 1 && mActiveRequests == 0) {
      connect();
      if (mClient != null)
        mClient.requestLocationUpdates(mPassiveRequest);
    }
  }

  /**
   * Unregisters a request for location updates.
   */
  public void unregister() {
    // Calls must pair with register; only when both counts reach zero is the connection dropped.
    if (--mPassiveRequests == 0 && mActiveRequests == 0) {
      disconnect();
    }
  }

  /**
   * Registers a request for active location updates.
   */
  public void registerActive() {
    // The first active registration connects if needed and switches to the active request; the
    // passive count is left untouched so unregisterActive can fall back to it.
    if (++mActiveRequests == 1) {
      connect();
      if (mClient != null)
        mClient.requestLocationUpdates(mActiveRequest);
    }
  }

  /**
   * Unregisters a request for active location updates.
   */
  public void unregisterActive() {
    // When the last active registration goes, the feed either disconnects (no passive
    // registrations left) or switches back to the passive request.
    if (--mActiveRequests == 0) {
      if (mPassiveRequests == 0)
        disconnect();
      else if (mClient != null)
        mClient.requestLocationUpdates(mPassiveRequest);
    }
  }

  /**
   * Gets the last known location.
   *
   * @return a Location instance, or null. may be a cached instance,
   * so do not tamper it.
   */
  public Location getLocation(long now, long maxAge) {
    // Returns null when the fix is older than maxAge, measured against now in the same epoch
    // milliseconds as Location.getTime(): now 100000 with a fix at 40000 and maxAge 30000 gives
    // 60000 > 30000, so null.
    Location location;
    if (mClient == null) {
      // No client means setup has not built one, so the platform passive provider is read
      // directly, and only when coarse permission is granted.
      LocationManager manager = (LocationManager)App.get().getSystemService(Context.LOCATION_SERVICE);
      boolean permission = ContextCompat.checkSelfPermission(App.get(), Manifest.permission.ACCESS_COARSE_LOCATION)
          == PackageManager.PERMISSION_GRANTED;
      location = !permission ? null : manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
      if (location == null)
        return null;

      if (now - location.getTime() > maxAge)
        return null;

    }
    else {
      // A client that is not connected yields null even if it holds a cached fix.
      if (!mClient.isConnected())
        return null;

      location = mClient.getLastLocation();
      if (location == null)
        return null;

      if (now - location.getTime() > maxAge)
        return null;

    }
    return location;
  }

  /**
   * Gets the last known location.
   *
   * @return a Location instance. may be a cached instance,
   * so do not tamper it.
   */
  public Location getLocation() {
    // Never returns null: every missing case falls back to getDefaultLocation, and unlike the
    // two-argument overload no age check is applied.
    Location location;
    if (mClient == null) {
      LocationManager manager = (LocationManager)App.get().getSystemService(Context.LOCATION_SERVICE);
      boolean permission = ContextCompat.checkSelfPermission(App.get(), Manifest.permission.ACCESS_COARSE_LOCATION)
          == PackageManager.PERMISSION_GRANTED;
      location = !permission ? null : manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
      return location == null ? getDefaultLocation() : location;
    }
    else {
      if (!mClient.isConnected())
        return getDefaultLocation();

      location = mClient.getLastLocation();
      return location == null ? getDefaultLocation() : location;
    }
  }

  /** Gets the location override or, if there is none, the last known location.
   *
   * @return a Location instance. may be a cached instance,
   * so do not tamper it.
   */
  public Location getLocationOrOverride() {
    // A stored override takes precedence over any real or default location.
    Location override = getLocationOverride();
    return override != null ? override : getLocation();
  }

  /**
   * Default location
   *
   * @return the center of the application's geolocation for the current source
   */
  public Location getDefaultLocation() {
    // Builds a fresh Location on each call at the App center for the current source, with provider
    // name "App" and 100 m accuracy.
    Location location = new Location("App");
    App.Geolocation geolocation = App.Geolocation.CENTER;
    String source = App.get().getSource();
    location.setLatitude(geolocation.getLatitude(source));
    location.setLongitude(geolocation.getLongitude(source));
    location.setAccuracy( 100f);
    return location;
  }

  /**
   * Gets the location override.
   * The location override is a fake location stored in the default preferences.
   *
   * @return a Location instance, or null when no override is stored.
   */
  public Location getLocationOverride() {
    Location location = new Location("Override");
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
    // NaN defaults mark a missing key; both coordinates must be stored for an override to exist,
    // and they are kept at float precision.
    float latitude = prefs.getFloat("latitude", Float.NaN);
    float longitude = prefs.getFloat("longitude", Float.NaN);
    if (Float.isNaN(latitude) || Float.isNaN(longitude))
      return null;

    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(100f);
    return location;
  }

  /**
   * Used to format distances.
   */
  private static final NumberFormat mDistanceFormat = new DecimalFormat("0.#");

  /**
   * Geographical coordinates.
   */
  public static class Coordinates
  {
    public final float latitude;

    public final float longitude;

    public Coordinates(final float latit, final float longi) {
      latitude = latit;
      longitude = longi;
    }

    /**
     * Narrowing to float keeps only about seven significant digits of each coordinate.
     */
    public Coordinates(final double latit, final double longi) {
      latitude = (float)latit;
      longitude = (float)longi;
    }
  }

  /**
   * Checks whether the user's location is within specified area.
   */
  public static boolean inside(Location location, Coordinates[] area) {
    int num = area.length;

    // Fewer than three vertices cannot enclose an area, so the point is never inside.
    if (num < 3) {
      return false;
    }

    double latitude = location.getLatitude();
    double longitude = location.getLongitude();

    // A NaN coordinate fails every comparison, so it is rejected here rather than producing an
    // arbitrary result.
    if (Double.isNaN(latitude) || Double.isNaN(longitude))
      return false;

    // Starting j at the last vertex makes the first pass test the closing edge, so the area need
    // not repeat its first vertex.
    int j = num - 1;
    int pos = 0;

    // Ray casting: toggles each time an edge of the polygon is crossed
    for (int i = 0; i < num; ) {
      Coordinates coordinates_i = area[i];
      Coordinates coordinates_j = area[j];

      // The division is only reached when exactly one endpoint lies east of the point, so the two
      // longitudes differ and the denominator is never zero.
      if ((coordinates_i.longitude > longitude) != (coordinates_j.longitude > longitude) &&
          latitude < (coordinates_j.latitude - coordinates_i.latitude) * (longitude - coordinates_i.longitude) / (coordinates_j.longitude - coordinates_i.longitude) + coordinates_i.latitude) {
        pos = pos == 1 ? 0 : 1;
      }
      // Makes j the vertex just visited before i advances, so each pass tests the next edge.
      j = i++;
    }

    return pos == 1;
  }

  /**
   * A GPS priority.
   */
  public static enum Priority
  {
    BALANCED_POWER_ACCURACY,

    HIGH_ACCURACY;
  }

  /**
   * An event holding a location.
   */
  public static final class Event implements Events.Event
  {
    public final Location location;

    /**
     * The private constructor means only code inside Locations, namely DISPATCHER, creates these
     * events.
     */
    private Event(final Location loc) {
      location = loc;
    }
  }

  /**
   * Base location listener.
   */
  private static class BaseLocationListener implements GeoLocationListener,
      /**
       * Adapts the platform listener to GeoLocationListener, forwarding only location changes;
       * provider enable, disable and status callbacks are ignored.
       */
      android.location.LocationListener
  {
    private final GeoLocationListener mDelegate;

    public BaseLocationListener(final GeoLocationListener delegate) {
      mDelegate = delegate;
    }

    public void onLocationChanged(final Location location) {
      mDelegate.onLocationChanged(location);
    }

    public void onProviderDisabled(final String provider) {
    }

    public void onProviderEnabled(final String provider) {
    }

    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }
  }

  /**
   * Base location client.
   */
  private static class BaseLocationClient implements GeoLocationClient
  {
    private final LocationManager mDelegate;

    private final BaseLocationListener mListener;

    private boolean mConnected = false;

    private BaseLocationRequest mRequest = null;

    private final boolean mWearable;

    private final ConnectionCallbacks mCallbacks;

    public BaseLocationClient(final Context context, final ConnectionCallbacks callbacks, final boolean wearable) {
      mDelegate = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
      // Wrapping DISPATCHER means every platform fix is posted straight to Events.GEOLOCATION.
      mListener = new BaseLocationListener(DISPATCHER);
      mWearable = wearable;
      mCallbacks = callbacks;
    }

    /**
     * Idempotent; if a request was stored while disconnected, updates start now, then onConnected
     * is reported synchronously.
     */
    public void connect() {
      if (mConnected)
        return;
      mConnected = true;
      if (mRequest != null) {
        String provider;
        // A stored provider (the passive one for balanced priority) is used as is; otherwise
        // wearables prefer "remote_gps", then GPS, then the best enabled fine-accuracy provider,
        // and other devices try GPS, then that best provider.
        if (mRequest.mProvider == null) {
          final List<String> providers = mDelegate.getAllProviders();
          if (mWearable)
            if (providers.contains("remote_gps"))
              provider = "remote_gps";
            else if (providers.contains(LocationManager.GPS_PROVIDER))
              provider = LocationManager.GPS_PROVIDER;
            else {
              final Criteria criteria = new Criteria();
              // Only enabled providers are considered.
              criteria.setAccuracy(Criteria.ACCURACY_FINE);
              provider = mDelegate.getBestProvider(criteria, true);
            }
          else if (providers.contains(LocationManager.GPS_PROVIDER))
            provider = LocationManager.GPS_PROVIDER;
          else {
            final Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            provider = mDelegate.getBestProvider(criteria, true);
          }

        }
        else
          provider = mRequest.mProvider;
        // The platform call receives the fastest interval as its minimum time and the displacement
        // as its minimum distance; mInterval is not used on this path.
        mDelegate.requestLocationUpdates(provider, mRequest.mFastestInterval,
            mRequest.mDisplacement, mListener);
      }
      mCallbacks.onConnected();
    }

    public void connected() {
    }

    /**
     * Clearing mRequest ensures the next requestLocationUpdates after a reconnect is not skipped
     * by the identity check.
     */
    public void disconnect() {
      if (!mConnected)
        return;
      if (mRequest != null) {
        mDelegate.removeUpdates(mListener);
        mRequest = null;
      }

      mConnected = false;
      mCallbacks.onDisconnected();
    }

    public void disconnected() {
    }

    public boolean isConnected() {
      return mConnected;
    }

    /**
     * Connection here is a flag set synchronously, so there is no in-between connecting state.
     */
    public boolean isConnecting() {
      return false;
    }

    public Location getLastLocation() {
      // Reads the platform passive provider, so any app's last fix may be returned regardless of
      // the current request.
      return mDelegate.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    }

    public void requestLocationUpdates(GeoLocationRequest request) {
      // The presets are reused objects, so passing the one already applied is a no-op and does not
      // restart updates.
      if (mRequest == request)
        return;
      BaseLocationRequest basicRequest = (BaseLocationRequest)request;
      boolean update = mRequest != null;
      mRequest = basicRequest;
      // While disconnected the request is only stored for connect(); while connected the old
      // listener registration is removed before the new one is made.
      if (mConnected) {
        if (update)
          mDelegate.removeUpdates(mListener);
        String provider;
        if (basicRequest.mProvider == null) {
          final List<String> providers = mDelegate.getAllProviders();
          if (mWearable)
            if (providers.contains("remote_gps"))
              provider = "remote_gps";
            else if (providers.contains(LocationManager.GPS_PROVIDER))
              provider = LocationManager.GPS_PROVIDER;
            else {
              final Criteria criteria = new Criteria();
              criteria.setAccuracy(Criteria.ACCURACY_FINE);
              provider = mDelegate.getBestProvider(criteria, true);
            }
          else if (providers.contains(LocationManager.GPS_PROVIDER))
            provider = LocationManager.GPS_PROVIDER;
          else {
            final Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            provider = mDelegate.getBestProvider(criteria, true);
          }

        }
        else
          provider = basicRequest.mProvider;
        mDelegate.requestLocationUpdates(provider,
            basicRequest.mFastestInterval, basicRequest.mDisplacement, mListener);
        // Pushes the last known fix right away so subscribers get a location without waiting for
        // the first update.
        final Location l = getLastLocation();
        if (l != null)
          mListener.onLocationChanged(l);
      }
    }
  }

  /**
   * Basic location request implementation.
   */
  private static class BaseLocationRequest implements GeoLocationRequest
  {
    /**
     * Defaults apply until the presets overwrite them; mInterval is read only by CombineClients to
     * derive the beacon scan wait, and a null provider lets the client choose one.
     */
    private long mFastestInterval = 100L;
    private long mInterval = 1000L;
    private float mDisplacement = 0.0F;
    private String mProvider;

    public void setFastestInterval(final long interval) {
      mFastestInterval = interval;
    }

    public void setInterval(final long interval) {
      mInterval = interval;
    }

    /**
     * Balanced priority pins the passive provider; high accuracy clears it so the client selects
     * GPS or the best fine provider.
     */
    public void setPriority(final Priority priority) {
      switch (priority) {
        case BALANCED_POWER_ACCURACY:
          mProvider = LocationManager.PASSIVE_PROVIDER;
          break;
        case HIGH_ACCURACY:
          mProvider = null;
      }
    }

    public void setSmallestDisplacement(final float displacement) {
      mDisplacement = displacement;
    }
  }

  /**
   * Combine a GeoLocation client and a Beacon client.
   */
  private static class CombineClients implements GeoLocationClient
  {
    private final GeoLocationClient mGeoLocationClient;
    private final BeaconsClient mBeaconClient;

    public CombineClients(final GeoLocationClient geolocationClient, final BeaconsClient beaconClient) {
      mBeaconClient = beaconClient;
      mGeoLocationClient = geolocationClient;
    }

    /**
     * Both sub-clients report through the same callbacks, so onConnected can reach the combined
     * client more than once.
     */
    public void connect() {
      mBeaconClient.connect();
      mGeoLocationClient.connect();
    }

    /**
     * Forwards connected() only to sub-clients that report connected; for the beacon client that
     * means bound to the beacon service.
     */
    public void connected() {
      if (mBeaconClient.isConnected())
        mBeaconClient.connected();
      if (mGeoLocationClient.isConnected())
        mGeoLocationClient.connected();
    }

    public void disconnect() {
      mGeoLocationClient.disconnect();
      mBeaconClient.disconnect();
    }

    public void disconnected() {
      mBeaconClient.disconnected();
      mGeoLocationClient.disconnected();
    }

    public boolean isConnected() {
      // Counts as connected when either sub-client is, so getLocation reads a fix as soon as one
      // source is available.
      return (mBeaconClient.isConnected()) || (mGeoLocationClient.isConnected());
    }

    public boolean isConnecting() {
      return false;
    }

    public Location getLastLocation() {
      // A location tied to the nearest beacon wins; otherwise the geolocation client's last fix is
      // returned.
      return null == mBeaconClient.getLastLocation() ? mGeoLocationClient.getLastLocation() : mBeaconClient.getLastLocation();
    }

    /**
     * The geolocation client gets the request unchanged, and the beacon client gets a request
     * derived from it; any other request type throws.
     */
    public void requestLocationUpdates(GeoLocationRequest request) {
      mGeoLocationClient.requestLocationUpdates(request);

      BeaconLocationRequest beaconRequest = new BeaconLocationRequest();

      if ((request instanceof GMSLocationRequest)) {
        beaconRequest.setFastestInterval(((GMSLocationRequest)request).mDelegate.getFastestInterval());
        // Beacon scans wait half the location interval: the passive 60000 ms gives 30000 ms, and
        // the active 1000 ms gives 500 ms.
        beaconRequest.setInterval(((GMSLocationRequest)request).mDelegate.getInterval() / 2L);
        beaconRequest.setSmallestDisplacement(((GMSLocationRequest)request).mDelegate.getSmallestDisplacement());
        beaconRequest.setPriority(((GMSLocationRequest)request).mDelegate.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? Priority.HIGH_ACCURACY : Priority.BALANCED_POWER_ACCURACY);
      }
      else if ((request instanceof BaseLocationRequest)) {
        beaconRequest.setFastestInterval(((BaseLocationRequest)request).mFastestInterval);
        // Platform requests always map to balanced priority, so BeaconsClient waits the halved
        // interval between scans: the passive 60000 ms gives 30000 ms and the active 1000 ms gives
        // 500 ms.
        beaconRequest.setInterval(((BaseLocationRequest)request).mInterval / 2L);
        beaconRequest.setSmallestDisplacement(((BaseLocationRequest)request).mDisplacement);
        beaconRequest.setPriority(Priority.BALANCED_POWER_ACCURACY);
      }
      else {
        throw new RuntimeException("Unsupported GeoLocationClient");
      }
      mBeaconClient.requestLocationUpdates(beaconRequest);
    }
  }

  /**
   * Beacon locations request
   */
  private static  class BeaconLocationRequest implements GeoLocationRequest{

    /**
     * Used only as a holder of interval, displacement and priority values, which BeaconsClient
     * reads back to set scan periods.
     */
    private final LocationRequest mDelegate;

    public void setFastestInterval(final long interval) {
      mDelegate.setFastestInterval(interval);
    }

    public void setInterval(final long interval) {
      mDelegate.setInterval(interval);
    }

    public void setPriority(final Priority priority) {
      switch (priority) {
        case BALANCED_POWER_ACCURACY:
          // BeaconsClient reads the priority back to choose scan periods.
          mDelegate.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
          break;
        case HIGH_ACCURACY:
          mDelegate.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      }

    }

    public void setSmallestDisplacement(final float displacement) {
      mDelegate.setSmallestDisplacement(displacement);
    }

    public BeaconLocationRequest() {
      mDelegate = LocationRequest.create();
    }
  }

  /**
   * Google location client.
   */
  private static class GMSLocationClient implements GeoLocationClient
  {
    private final GoogleApiClient mApiClient;

    private final LocationListener mListener;

    private GMSLocationRequest mRequest = null;

    private Location mLastLocation = null;

    private final SharedPreferences mPrefs;

    public GMSLocationClient(final Context context, final ConnectionCallbacks callbacks) {
      // This preferences file keeps the last fix across client instances, written on disconnect
      // and read back below.
      mPrefs = App.get().getSharedPreferences("GMSLocation", Context.MODE_PRIVATE);
      mListener = new LocationListener() {
        public void onLocationChanged(final Location location) {
          // Null fixes from the fused provider are dropped; the rest are posted through
          // DISPATCHER.
          if (location == null)
            return;
          Locations.DISPATCHER.onLocationChanged(location);
        }
      };
      mApiClient = new GoogleApiClient.Builder(context,
          new com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks() {
            public void onConnected(final Bundle bundle) {
              callbacks.onConnected();
            }

            // A suspended connection is reported as a disconnection; connection failures are
            // ignored, so isConnected stays false and the getters return null or the default.
            public void onConnectionSuspended(final int cause) {
              callbacks.onDisconnected();
            }
          }, new GoogleApiClient.OnConnectionFailedListener() {
        public void onConnectionFailed(final ConnectionResult result) {
        }
      }).addApi(LocationServices.API).build();

      // Restore the last location saved on disconnection
      if (mPrefs.getLong("date", 0L) != 0L) {
        final String encodedLocation = mPrefs.getString("loc", null);
        if (encodedLocation != null) {
          final byte[] locationArray = Base64.decode(encodedLocation, Base64.DEFAULT);
          final Parcel locationParcel = Parcel.obtain();
          locationParcel.unmarshall(locationArray, 0, locationArray.length);
          locationParcel.setDataPosition(0);
          try {
            mLastLocation = Location.CREATOR.createFromParcel(locationParcel);
          }
          catch(IllegalStateException e) {
          }
          finally {
            locationParcel.recycle();
          }
        }
      }
    }

    public void connect() {
      // Connection is asynchronous; the stored request is only sent once the connected callback
      // reaches connected().
      mApiClient.connect();
    }

    /**
     * Requests made before the API client connected reach the fused provider only here.
     */
    public void connected() {
      if (mRequest != null)
        LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient,
            mRequest.mDelegate, mListener);
    }

    /**
     * IllegalStateException from disconnecting is ignored so the last fix is still saved, with its
     * own time as "date", for the next instance to restore.
     */
    public void disconnect() {
      try {
        mApiClient.disconnect();
      }
      catch(IllegalStateException e) {
      }
      if (mLastLocation != null) {
        final Parcel parcel = Parcel.obtain();
        mLastLocation.writeToParcel(parcel, 0);
        final byte[] locationArray = parcel.marshall();
        parcel.recycle();
        mPrefs.edit().putLong("date", mLastLocation.getTime()).putString("loc",
            Base64.encodeToString(locationArray, Base64.DEFAULT)).apply();
      }
    }

    public void disconnected() {
    }

    public boolean isConnected() {
      return mApiClient.isConnected();
    }

    public boolean isConnecting() {
      return mApiClient.isConnecting();
    }

    /**
     * Only fixes read through this method refresh mLastLocation; updates delivered to the listener
     * do not. Without permission or connection, or when the fused provider has none, the cached
     * fix is returned, and null if there is none.
     */
    public Location getLastLocation() {
      Location location = ContextCompat.checkSelfPermission(App.get(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
          && mApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mApiClient) : null;
      if (location == null) {
        if (mLastLocation != null)
          return mLastLocation;
      }
      else
        mLastLocation = location;
      return location;
    }

    public void requestLocationUpdates(GeoLocationRequest request) {
      // Same identity check as the platform client; while disconnected the request is only stored
      // for connected().
      if (mRequest == request)
        return;
      final GMSLocationRequest gmsRequest = (GMSLocationRequest)request;
      final boolean update = mRequest != null;
      mRequest = gmsRequest;
      if (isConnected()) {
        final FusedLocationProviderApi api = LocationServices.FusedLocationApi;
        if (update)
          api.removeLocationUpdates(mApiClient, mListener);
        api.requestLocationUpdates(mApiClient, gmsRequest.mDelegate, mListener);
      }
    }
  }

  /**
   * Google location request.
   */
  private static class GMSLocationRequest implements GeoLocationRequest
  {
    private final LocationRequest mDelegate;

    public void setFastestInterval(final long interval) {
      mDelegate.setFastestInterval(interval);
    }

    public void setInterval(final long interval) {
      mDelegate.setInterval(interval);
    }

    public void setPriority(final Priority priority) {
      switch (priority) {
        case BALANCED_POWER_ACCURACY:
          mDelegate.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
          break;
        case HIGH_ACCURACY:
          mDelegate.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      }

    }

    public void setSmallestDisplacement(final float displacement) {
      mDelegate.setSmallestDisplacement(displacement);
    }

    public GMSLocationRequest() {
      mDelegate = LocationRequest.create();
    }
  }

  /**
   * Beacon client
   */
  public static class BeaconsClient implements BeaconConsumer, GeoLocationClient {

    /**
     * Wraps ranging results so they can be posted on this client's own bus.
     */
    private class BeaconEvent {
      public final Collection<Beacon> beacons;
      public BeaconEvent(Collection<Beacon> beacon) { beacons = beacon;}
    }

    /**
     * Ranging results are posted here and handled by onEventMainThread, which EventBus delivers on
     * the main thread.
     */
    public final EventBus BUS = new EventBus();

    private final BeaconManager mBeaconManager;

    private Beacon lastBeacon = null;

    /**
     * Null identifiers make the region match every beacon.
     */
    private Region mRegion = new Region("Region", null, null, null);

    private boolean mBusy = false;

    /**
     * Keyed by Bluetooth address, each entry holds the latest sighting of that beacon and when it
     * was seen.
     */
    private Map<String, MyBeacon> mBeacons = new HashMap<>();

    private final ConnectionCallbacks mCallbacks;

    public BeaconsClient(final ConnectionCallbacks callbacks) {
      mCallbacks = callbacks;
      mBeaconManager = BeaconManager.getInstanceForApplication(App.get());
      // Registers an extra parser with this layout string and subscribes this client to its bus.
      mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
      BUS.register(this);
    }

    /**
     * Runs once the beacon service is bound: sets 300 ms between scans and 1100 ms scans, keeps
     * ranging samples for 30000 ms, and starts ranging; a RemoteException is rethrown unchecked.
     */
    public void onBeaconServiceConnect() {
      mBeaconManager.setForegroundBetweenScanPeriod(300L);
      mBeaconManager.setForegroundScanPeriod(1100L);
      RangedBeacon.setSampleExpirationMilliseconds(30000L);
      mBeaconManager.setRangeNotifier(new RangeNotifier() {
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
          BUS.post(new BeaconEvent(beacons));

        }
      });
      try {
        mBeaconManager.startRangingBeaconsInRegion(mRegion);
      }
      catch(RemoteException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * These three methods let the beacon library bind its service through the application context.
     */
    public Context getApplicationContext() {
      return App.get();
    }

    public void unbindService(ServiceConnection serviceConnection) {
      App.get().unbindService(serviceConnection);
    }

    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
      return App.get().bindService(intent, serviceConnection, flags);
    }

    public void onEventMainThread(BeaconEvent event) {

      // Results arriving while mBusy is set are dropped.
      if (mBusy)
        return;
      mBusy = true;
      // Each reported beacon replaces any earlier entry with the same address and gets the current
      // time.
      for(Beacon beacon : event.beacons) {
        mBeacons.put(beacon.getBluetoothAddress(), new MyBeacon(beacon, new Date().getTime()));
      }

      Iterator<Map.Entry<String, MyBeacon>> iterator = mBeacons.entrySet()
          .iterator();
      MyBeacon beaconWithMinDistance = null;
      Double currentMinDistance = Double.POSITIVE_INFINITY;

      Beacon currentBeacon = null;
      Map.Entry<String, MyBeacon> entry;
      while (iterator.hasNext()) {
        entry = iterator.next();
        currentBeacon = entry.getValue().getBeacon();
        double distance = currentBeacon.getDistance();

        long time = entry.getValue().getTime();
        long currentTime = new Date().getTime();

        // Remove expired beacons
        if (time + 50000L < currentTime) {
          iterator.remove();
          Log.d("Beacons", "Remove beacon : " + currentBeacon.getBluetoothAddress());
        }

        // Find nearest beacon
        else if (distance < currentMinDistance || (distance == currentMinDistance && beaconWithMinDistance != null && beaconWithMinDistance.getTime() < entry.getValue().getTime())) {
          currentMinDistance = distance;
          beaconWithMinDistance = entry.getValue();
        }

      }

      // With no beacon left after the sweep, lastBeacon becomes null and getLastLocation returns
      // null.
      lastBeacon = beaconWithMinDistance != null ? beaconWithMinDistance.beacon : null;
      mBusy = false;
    }

    public void connect() {
      // Reports connected immediately without binding; binding happens in requestLocationUpdates.
      mCallbacks.onConnected();
    }

    public void connected() {
    }

    public void disconnected() {

    }

    /**
     * Stops ranging (a RemoteException is ignored), unbinds and reports the disconnection.
     */
    public void disconnect() {
      try {
        mBeaconManager.stopRangingBeaconsInRegion(mRegion);
      }
      catch(RemoteException ex) {
      }

      mBeaconManager.unbind(this);
      mCallbacks.onDisconnected();
    }

    public boolean isConnected() {
      return mBeaconManager.isBound(this);
    }

    public boolean isConnecting() {
      return false;
    }

    @Override
    public Location getLastLocation() {
      // Maps the nearest beacon's Bluetooth address to a location through App's table; beacons
      // missing from the table give null.
      if (lastBeacon != null && App.get().getBeaconsLocation() != null) {
        return App.get().getBeaconsLocation().get(lastBeacon.getBluetoothAddress());
      }
      return null;
    }

    @Override
    public void requestLocationUpdates(GeoLocationRequest request) {
      // Only beacon requests change scanning; others are ignored, which leaves the service
      // unbound.
      if (!(request instanceof BeaconLocationRequest))
        return;
      mBeaconManager.bind(this);

      BeaconLocationRequest beaconRequest = (BeaconLocationRequest)request;
      // High accuracy waits the fastest interval between 1100 ms scans, e.g. 300 ms for the active
      // preset; balanced waits the interval between 1000 ms scans, e.g. 60000 ms for the passive
      // preset in beacon-only mode; anything else waits 5000 ms.
      switch(beaconRequest.mDelegate.getPriority()) {
        case LocationRequest.PRIORITY_HIGH_ACCURACY:
          Log.w("", "wait : " + beaconRequest.mDelegate.getFastestInterval() + " ms");
          mBeaconManager.setForegroundBetweenScanPeriod(beaconRequest.mDelegate.getFastestInterval());
          mBeaconManager.setForegroundScanPeriod(1100L);
          break;
        case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
          Log.w("", "wait : " + beaconRequest.mDelegate.getInterval() + " ms");
          mBeaconManager.setForegroundBetweenScanPeriod(beaconRequest.mDelegate.getInterval());
          mBeaconManager.setForegroundScanPeriod(1000L);
          break;
        default:
          mBeaconManager.setForegroundBetweenScanPeriod(5000L);
          mBeaconManager.setForegroundScanPeriod(1000L);
      }
      try {
          // New periods are pushed to the running service only when already bound.
          if(mBeaconManager.isBound(this))
            mBeaconManager.updateScanPeriods();
      }
      catch(RemoteException e) {
        Log.e("Locations", e.getMessage());
      }
    }
  }

  /**
   * Pairs a ranged beacon with the epoch milliseconds at which it was last seen, used to expire it
   * after 50 s.
   */
  public static class MyBeacon {
    private Beacon beacon;
    private Long time;

    public MyBeacon(Beacon beacon, Long time) {
      this.beacon = beacon;
      this.time = time;
    }

    public Beacon getBeacon() {
      return beacon;
    }

    public void setBeacon(Beacon beacon) {
      this.beacon = beacon;
    }

    public Long getTime() {
      return time;
    }

    public void setTime(Long time) {
      this.time = time;
    }
  }

  /**
   * Posts every location update as a geolocation event.
   */
  private static final GeoLocationListener DISPATCHER = new GeoLocationListener() {
    // Platform and fused clients feed this listener; the beacon client never posts here, so beacon
    // positions are only read through getLastLocation.
    public void onLocationChanged(final Location location) {
      Events.GEOLOCATION.post(new Event(location));
    }
  };

  /**
   * Callbacks class. Used by both GPS & Beacon service.
   */
  private static interface ConnectionCallbacks {

    /**
     * Shared by every client to tell Locations that a connection came up or went down, which in
     * turn calls connected() or disconnected() on the current client.
     */
    public void onConnected();

    public void onDisconnected();
  }

  /**
   * Receives location updates.
   */
  private static interface GeoLocationListener
  {
    public void onLocationChanged(Location location);
  }

  /**
   * Interface used by both GPS & Beacon clients.
   */
  private static interface GeoLocationClient
  {
    /**
     * connect() starts a connection; connected() is called back through ConnectionCallbacks once
     * it is established, and is where a client can apply requests made earlier.
     */
    public void connect();

    public void connected();

    public void disconnect();

    public void disconnected();

    public boolean isConnected();

    public boolean isConnecting();

    public Location getLastLocation();

    public void requestLocationUpdates(GeoLocationRequest request);
  }

  /**
   * Each client casts the request it receives to its own implementation, so a request must come
   * from the matching class.
   */
  private static interface GeoLocationRequest
  {
    public void setFastestInterval(long interval);

    public void setInterval(long interval);

    public void setPriority(Priority priority);

    public void setSmallestDisplacement(float displacement);
  }
}
