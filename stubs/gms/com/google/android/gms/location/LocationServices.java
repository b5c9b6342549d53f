// Stand-in for the Google Play services location entry point: fused locations hand on to the
// platform LocationManager (GPS for high accuracy, else the network or passive provider).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public final class LocationServices {
  public static final Object API = new Object();

  private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

  private static final Map<LocationListener, android.location.LocationListener> LISTENERS = new HashMap<>();

  private LocationServices() {
  }

  private static LocationManager manager(GoogleApiClient client) {
    return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
  }

  public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
      removeLocationUpdates(client, listener);
      LocationManager manager = manager(client);
      String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? PROVIDERS[0] : PROVIDERS[1];
      if (!manager.getAllProviders().contains(provider))
        provider = LocationManager.PASSIVE_PROVIDER;
      android.location.LocationListener platform = new android.location.LocationListener() {
        public void onLocationChanged(Location location) {
          listener.onLocationChanged(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
      };
      LISTENERS.put(listener, platform);
      manager.requestLocationUpdates(provider, request.getFastestInterval(), request.getSmallestDisplacement(), platform, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
      android.location.LocationListener platform = LISTENERS.remove(listener);
      if (platform != null)
        manager(client).removeUpdates(platform);
    }

    public Location getLastLocation(GoogleApiClient client) {
      if (!client.isConnected())
        throw new IllegalStateException("GoogleApiClient is not connected yet.");
      Location last = null;
      for (String provider : PROVIDERS) {
        Location location = manager(client).getLastKnownLocation(provider);
        if (location != null && (last == null || location.getTime() > last.getTime()))
          last = location;
      }
      return last;
    }
  };
}
