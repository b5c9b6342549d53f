package fr.talrira;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import fr.talrira.core.App;
import fr.talrira.core.GMS;
import fr.talrira.core.Locations;
import fr.talrira.core.json.requests.NetworkRequests;

/**
 * Run by the alarm every ten minutes: sends the phone's recent location with its push
 * registration id to the server.
 */
public class GeoLocationService extends Service {
  /** How old a location may be, in milliseconds. */
  private static final long MAX_AGE = 600000L;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Location location = Locations.LISTENER.getLocation(System.currentTimeMillis(), MAX_AGE);
    String registrationId = GMS.INSTANCE.getRegistrationId();
    if (location != null && registrationId != null) {
      byte[] body = NetworkRequests.form("regId", registrationId, "latitude", String.valueOf(location.getLatitude()),
          "longitude", String.valueOf(location.getLongitude()), "time", String.valueOf(location.getTime()));
      NetworkRequests.NOT_CACHED.postForm(App.get().getServer() + "/location", body);
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
