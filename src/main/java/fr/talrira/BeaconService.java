package fr.talrira;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.ui.activities.MainActivity;
import fr.talrira.ui.fragments.ZoneChangeFragment;

/**
 * Keeps the location listener (beacons or GPS) active while it runs; once the main screen gives
 * its fragment manager, a location that puts the phone in another zone shows the zone change.
 */
public class BeaconService extends Service {
  private FragmentManager mManager = null;

  @Override
  public void onCreate() {
    super.onCreate();
    Locations.LISTENER.register();
    Events.BEACON.register(this);
    Events.GEOLOCATION.register(this);
  }

  @Override
  public void onDestroy() {
    Events.BEACON.unregister(this);
    Events.GEOLOCATION.unregister(this);
    Locations.LISTENER.unregister();
    super.onDestroy();
  }

  public void onEventMainThread(MainActivity.BeaconStartEvent event) {
    mManager = event.manager;
  }

  public void onEventMainThread(Locations.Event event) {
    App.Sources.ZoneChange change = mManager == null || mManager.isDestroyed() ? null : App.Sources.ZONES.getSourceChangeFromLocation();
    if (change != null) {
      ZoneChangeFragment fragment = new ZoneChangeFragment();
      Bundle arguments = new Bundle();
      ZoneChangeFragment.saveToBundle(arguments, change.previousSource, change.currentSource);
      fragment.setArguments(arguments);
      mManager.beginTransaction().add(fragment, "ZONE_CHANGE_DIALOG").commitAllowingStateLoss();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
