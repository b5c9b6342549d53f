/*
 * Shows the system prompt for fine and coarse location, then closes. Only when the first result,
 * fine location, is granted does it run the listener's setup again with the application.
 */
package fr.talrira.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks for the location permission; once granted, the locations are set up again.
 */
public class LocationPermissionActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // An empty result array, as from a cancelled prompt, counts as refused.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      Locations.LISTENER.setup(App.get());
    finish();
  }
}
