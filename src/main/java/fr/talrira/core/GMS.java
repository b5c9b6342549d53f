/*
 * Checks Google Play services, tells the app when they are unusable and keeps the push
 * registration token up to date, then sets up Locations.LISTENER. start() posts a sticky error
 * event when services are unusable; otherwise setupGCM reads four stored preferences to decide
 * whether to register again. requestNewGCMRegistrationId gets a Firebase instance token on a new
 * thread, sends it and any previous id as multipart form data, and on a server success writes the
 * four preferences back. Those are the values setupGCM checks on the next start, and
 * getRegistrationId reads the stored id.
 */
package fr.talrira.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public enum GMS {
  INSTANCE;

  /** Maximum age of a gcm token before it is refreshed = fifteen days (= 1000 * 60 * 60 * 24 * 15) */
  private static final long FIFTEEN_DAYS = 1296000000L;
  /** New GCM registration is required when the stored registration version is older than this one */
  private static final int LAST_GCM_VERSION_COMPATIBLE = 20200219;
  /** GCM registration is required whenever android version changes */
  private static final String ANDROID_VERSION_INCREMENTAL = Build.VERSION.INCREMENTAL;

  /**
   * Passing true skips the class probe and goes straight to the availability check.
   */
  public void start(boolean startLocationsEvenIfManifestDisagrees) {
    boolean canUseLocationService = startLocationsEvenIfManifestDisagrees;
    if (!canUseLocationService) {
      try {
        // Probes for the location library class; if it is absent and the flag is false, the
        // availability check, token setup and chat clearing are all skipped.
        Class.forName("com.google.android.gms.location.LocationRequest");
        canUseLocationService = true;
      } catch (ClassNotFoundException ignored) {
        // play services location library is not available
      }
    }

    final Context context = App.get();
    if (canUseLocationService) {
      final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
      final Events.Sticky.GooglePlayServicesErrorEvent error;
      switch (resultCode) {
        case ConnectionResult.SUCCESS:
          error = null;
          break;
        case ConnectionResult.SERVICE_MISSING:
          error = Events.Sticky.GooglePlayServicesErrorEvent.MISSING;
          break;
        case ConnectionResult.SERVICE_DISABLED:
          error = Events.Sticky.GooglePlayServicesErrorEvent.DISABLED;
          break;
        case ConnectionResult.SERVICE_INVALID:
          error = Events.Sticky.GooglePlayServicesErrorEvent.INVALID;
          break;
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
          error = Events.Sticky.GooglePlayServicesErrorEvent.OUT_OF_DATE;
          break;
        // Any result code not listed above is reported as INVALID.
        default:
          error = Events.Sticky.GooglePlayServicesErrorEvent.INVALID;
          break;
      }
      if (error != null) {
        Events.MAIN.post(error);
      } else {
        final String senderId = App.get().getGCMSenderId();
        final String url = App.get().getGCMRegistrationUrl();
        // Registration needs both values, so a null from either skips it without any event.
        if (senderId != null && url != null) {
          setupGCM(context, senderId, url);
        }

        // clears any chat left in progress
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("CHAT_IN_PROGRESS").apply();
      }
    }

    // Runs whatever the availability result, even after an error event was posted.
    setupLocations(context);
  }

  /**
   * Returns null until a registration has succeeded and its id has been stored.
   */
  public String getRegistrationId() {
    return PreferenceManager.getDefaultSharedPreferences(App.get()).getString(Preferences.GCM_REGISTRATION_ID.key, null);
  }

  private void setupLocations(Context context) {
    Locations.LISTENER.setup(context);
  }

  private void setupGCM(Context context, String senderId, String url) {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    final String incremental = preferences.getString(Preferences.GCM_REGISTRATION_INCREMENTAL.key, null);
    // The defaults -1 and 0 force a new registration when nothing is stored. With time 0 the
    // elapsed time is the whole epoch offset, far beyond fifteen days.
    final int version = preferences.getInt(Preferences.GCM_REGISTRATION_VERSION.key, -1);
    final long time = preferences.getLong(Preferences.GCM_REGISTRATION_TIME.key, 0);
    final String id = preferences.getString(Preferences.GCM_REGISTRATION_ID.key, null);

    final boolean gcmIdPrinted = context.getResources().getBoolean(R.bool.print_gms_id);
    // Any single condition is enough. For example, a stored version of 20200218 is below 20200219,
    // so the device registers again even with a fresh token.
    if (id == null
        /* New GCM registration is required when a new version is released */
        || version < LAST_GCM_VERSION_COMPATIBLE
        /* New GCM registration is required whenever android version changes */
        || !ANDROID_VERSION_INCREMENTAL.equals(incremental)
        /* New GCM registration is required when older than fifteen days */
        || System.currentTimeMillis() - time > FIFTEEN_DAYS) {
      requestNewGCMRegistrationId(context, senderId, url, id, preferences, gcmIdPrinted);
    } else {
      if (gcmIdPrinted) Log.e("GMS_REGISTRATION_ID", id);
    }
  }

  private void requestNewGCMRegistrationId(final Context context,
                                           final String senderId,
                                           final String url,
                                           final String oldId,
                                           final SharedPreferences preferences,
                                           final boolean gcmIdPrinted) {

    // When offline nothing is sent and nothing is scheduled here. The stored values stay as they
    // were, so the next start() checks again.
    if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
      (new Thread() {
        @Override
        public void run() {
          try {
            // The success listener is added without an executor, so Play services Tasks run it on
            // the main thread. A failed token task has no listener and goes unlogged.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
              // On success, we receive an instance ID result holding the InstanceID token.
              @Override
              public void onSuccess(InstanceIdResult instanceIdResult) {
                final String registrationid = instanceIdResult.getToken();
                if (gcmIdPrinted) {
                  Log.e("FCM registration id", "*************************************");
                  Log.e("FCM registration id", registrationid);
                  Log.e("FCM registration id", "*************************************");
                }

                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                  // This boundary must match the one passed to postJSON below, or the server
                  // cannot split the parts.
                  final String BOUNDARY = "~~~B*O*U*N*D*A*R*Y*~~~~";
                  baos.write(("--" + BOUNDARY).getBytes());
                  baos.write(("\nContent-Disposition: form-data;name=\"idApp\"\n\n" + App.get().getSource() + "\n").getBytes());
                  baos.write(("--" + BOUNDARY).getBytes());
                  baos.write(("\nContent-Disposition: form-data;name=\"regId\"\n\n" + registrationid + "\n").getBytes());

                  baos.write(("--" + BOUNDARY).getBytes());
                  // The oldRegId part is written only for a non-empty previous id. Each part is
                  // followed by another boundary line.
                  if (oldId != null && oldId.length() > 0) {
                    baos.write(("\nContent-Disposition: form-data;name=\"oldRegId\"\n\n" + oldId + "\n").getBytes());
                    baos.write(("--" + BOUNDARY).getBytes());
                  }
                } catch (IOException e) {
                  throw new RuntimeException(e);
                } finally {
                  try {
                    baos.close();
                  } catch (IOException ignored) {
                  }
                }

                final byte[] data = baos.toByteArray();

                NetworkRequests.NOT_CACHED.postJSON(url, data, "~~~B*O*U*N*D*A*R*Y*~~~~", null, null, new JSONParser<String>() {
                  @Override
                  public String parse(JSONObject json, int id) {
                    return registrationid;
                  }
                }, new Requests.EventCreator<String>() {
                  @Override
                  public Events.Event success(int id, String registrationId) {
                    try {
                      final long time = System.currentTimeMillis();
                      // These are exactly the four values setupGCM compares. Storing the current
                      // time restarts the fifteen-day window.
                      preferences.edit()
                          .putString(Preferences.GCM_REGISTRATION_INCREMENTAL.key, ANDROID_VERSION_INCREMENTAL)
                          .putInt(Preferences.GCM_REGISTRATION_VERSION.key, LAST_GCM_VERSION_COMPATIBLE)
                          .putLong(Preferences.GCM_REGISTRATION_TIME.key, time)
                          .putString(Preferences.GCM_REGISTRATION_ID.key, registrationId).apply();
                      if (gcmIdPrinted) Log.e("GMS_REGISTRATION_ID", registrationId);
                      return GCMRegistrationEvent.INSTANCE;
                    } catch (Exception e) {
                      throw new RuntimeException(e);
                    }
                  }

                  @Override
                  public Events.Event failure(int id) {
                    return GCMRegistrationEvent.INSTANCE;
                  }
                }, 0, false);
              }
            });
          } catch (Exception ex) {
            // Catches only exceptions thrown while starting the token request, not those from the
            // listener callback, which runs later.
            Log.e("Talrira", "Failed to register gcm", ex);
          }
        }
      }).start();
    }
  }

  /**
   * Both success() and failure() return this one marker, so a subscriber learns that registration
   * finished but not whether it worked.
   */
  private enum GCMRegistrationEvent implements Events.Event {
    INSTANCE
  }
}
