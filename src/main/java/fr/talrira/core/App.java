package fr.talrira.core;

import android.app.Application;
import android.location.Location;
import android.preference.PreferenceManager;

import fr.talrira.apps.BuildConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: its settings (resources of the app) and the settings of each source.
 */
public class App extends Application {
  private static App sInstance;

  private Map<String, Location> mBeaconsLocation;

  public static App get() {
    return sInstance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    sInstance = this;
  }

  public String getSource() {
    return BuildConfig.FLAVOR;
  }

  /** The content server's address: the "SERVER_URL" preference, else the app's setting. */
  public String getServer() {
    return PreferenceManager.getDefaultSharedPreferences(this).getString("SERVER_URL", getString(R.string.server_url));
  }

  public String getGCMSenderId() {
    return getString(R.string.gcm_sender_id);
  }

  public String getGCMRegistrationUrl() {
    return getServer() + "/push/register";
  }

  public boolean arePlayServicesRequired() {
    return getResources().getBoolean(R.bool.play_services_required);
  }

  public boolean usePlayServicesWhenAvailable() {
    return getResources().getBoolean(R.bool.play_services_when_available);
  }

  public boolean useBeacons() {
    return getResources().getBoolean(R.bool.use_beacons);
  }

  public boolean useGps() {
    return getResources().getBoolean(R.bool.use_gps);
  }

  /** The position of each beacon, by Bluetooth address ("address,latitude,longitude" settings). */
  public Map<String, Location> getBeaconsLocation() {
    if (mBeaconsLocation == null) {
      mBeaconsLocation = new HashMap<>();
      for (String beacon : getResources().getStringArray(R.array.beacons)) {
        String[] fields = beacon.split(",");
        Location location = new Location("Beacon");
        location.setLatitude(Double.parseDouble(fields[1]));
        location.setLongitude(Double.parseDouble(fields[2]));
        mBeaconsLocation.put(fields[0], location);
      }
    }
    return mBeaconsLocation;
  }

  /** Geographical settings of a source. */
  public enum Geolocation {
    CENTER;

    public double getLatitude(String source) {
      return get(source)[0];
    }

    public double getLongitude(String source) {
      return get(source)[1];
    }

    private double[] get(String source) {
      String[] center = App.get().getString(R.string.default_center).split(",");
      return new double[] {Double.parseDouble(center[0]), Double.parseDouble(center[1])};
    }
  }
}
