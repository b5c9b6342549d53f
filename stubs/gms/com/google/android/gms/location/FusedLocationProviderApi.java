// Stand-in for the Google Play services fused location API.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
  void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

  void removeLocationUpdates(GoogleApiClient client, LocationListener listener);

  Location getLastLocation(GoogleApiClient client);
}
