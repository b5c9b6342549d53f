package fr.talrira.core;

import android.app.Application;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import fr.talrira.apps.BuildConfig;
import fr.talrira.core.types.SideMenu;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application: its settings (resources of the app) and the settings of each source (its root
 * menu).
 */
public class App extends Application {
  private static App sInstance;

  private Map<String, Location> mBeaconsLocation;

  private final Map<String, Bundle> mStates = new ConcurrentHashMap<>();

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

  /** Keeps a state and returns its id. */
  public String save(Bundle state) {
    String id = UUID.randomUUID().toString();
    mStates.put(id, new Bundle(state));
    return id;
  }

  /** The state kept under that id, once; null when there is none. */
  public Bundle restore(String id) {
    return id == null ? null : mStates.remove(id);
  }

  /** The date of the terms of use that the user saw last. */
  public String getViewDateUserTerms() {
    return PreferenceManager.getDefaultSharedPreferences(this).getString("VIEW_DATE_USER_TERMS", null);
  }

  public void setViewDateUserTerms(String date) {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("VIEW_DATE_USER_TERMS", date).apply();
  }

  /** The settings that a source's root menu gives, empty until it has loaded. */
  private static JSONObject settings(String source) {
    SideMenu.Detailed root = Sources.ZONES.mRoots.get(source);
    return root == null ? new JSONObject() : root.getJson();
  }

  /** Geographical settings of a source. */
  public enum Geolocation {
    CENTER;

    public double getLatitude(String source) {
      return get(source, 0);
    }

    public double getLongitude(String source) {
      return get(source, 1);
    }

    private double get(String source, int index) {
      JSONArray center = settings(source).optJSONArray("center");
      return center != null ? center.optDouble(index) : Double.parseDouble(App.get().getString(R.string.default_center).split(",")[index]);
    }
  }

  /** The sources of the guide: the app's and its zones. */
  public enum Sources {
    ZONES;

    private final Map<String, SideMenu.Detailed> mRoots = new ConcurrentHashMap<>();

    private String mLastSource = null;

    /** Keeps a source's root menu and with it the source's settings. */
    public void put(SideMenu.Detailed root) {
      mRoots.put(root.getSource(), root);
    }

    /** The zones of the app's source. */
    public SideMenu.Zone[] get() {
      SideMenu.Detailed root = mRoots.get(App.get().getSource());
      return root == null ? new SideMenu.Zone[0] : root.getZones();
    }

    /** The index of the zone in get(), or -1. */
    public int indexOf(String source) {
      SideMenu.Zone[] zones = get();
      for (int i = 0; i < zones.length; i++)
        if (zones[i].label.equals(source))
          return i;
      return -1;
    }

    /** The zone whose area holds the phone, else the app's source. */
    public String getSourceFromLocation() {
      Location location = Locations.LISTENER.getLocationOrOverride();
      for (SideMenu.Zone zone : get())
        if (Locations.inside(location, zone.area))
          return zone.label;
      return App.get().getSource();
    }

    /** The change of source since the last one seen, once; null when there is none. */
    public synchronized ZoneChange getSourceChangeFromLocation() {
      String source = getSourceFromLocation();
      ZoneChange change = mLastSource == null || mLastSource.equals(source) ? null : new ZoneChange(mLastSource, source);
      mLastSource = source;
      return change;
    }

    public static class ZoneChange {
      public final String previousSource;
      public final String currentSource;

      public ZoneChange(String previousSource, String currentSource) {
        this.previousSource = previousSource;
        this.currentSource = currentSource;
      }
    }
  }

  /** The colours of a source. */
  public enum Colors {
    NAVIGATION_BACKGROUND("background", 0xFF37474F),
    NAVIGATION_FOREGROUND("foreground", Color.WHITE);

    private final String mKey;
    private final int mDefault;

    Colors(String key, int color) {
      mKey = key;
      mDefault = color;
    }

    public int getColor(String source) {
      JSONObject colors = settings(source).optJSONObject("colors");
      return colors == null || !colors.has(mKey) ? mDefault : Color.parseColor(colors.optString(mKey));
    }
  }

  /** The banner of the app's source. */
  public enum Banner {
    STARTUP;

    private JSONObject banner() {
      JSONObject banner = settings(App.get().getSource()).optJSONObject("banner");
      return banner == null ? new JSONObject() : banner;
    }

    /** Null, a full id, or the Uri of a web page. */
    public Object getLinkTarget() {
      String link = banner().optString("link", null);
      return link == null || !link.contains("://") ? link : Uri.parse(link);
    }

    public String getImageUrl() {
      return banner().optString("image", null);
    }

    /** In milliseconds. */
    public long getDuration() {
      return banner().optLong("duration");
    }
  }

  public static final class Languages {
    /** The languages of the app's texts. */
    public static final Set<String> SUPPORTED = Collections.singleton(Locales.getDefaultCode());

    private Languages() {
    }
  }

  /** Ids of the page transactions. */
  public enum Transactions {
    UID;

    private final AtomicInteger mUid = new AtomicInteger();

    public String next() {
      return String.valueOf(mUid.incrementAndGet());
    }

    public String get() {
      return String.valueOf(mUid.get());
    }
  }

  /** Values of a source's settings. */
  public enum API {
    DATE_USER_TERMS("termsDate");

    private final String mKey;

    API(String key) {
      mKey = key;
    }

    public String get(String source) {
      return settings(source).optString(mKey, null);
    }
  }
}
