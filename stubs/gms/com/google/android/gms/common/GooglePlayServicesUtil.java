// Stand-in for the Google Play services client class of the same name: availability is read from
// the phone's package manager (the Play services package installed and enabled).
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
  private GooglePlayServicesUtil() {
  }

  public static int isGooglePlayServicesAvailable(Context context) {
    try {
      ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.google.android.gms", PackageManager.MATCH_DISABLED_COMPONENTS);
      return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
    } catch (PackageManager.NameNotFoundException e) {
      return ConnectionResult.SERVICE_MISSING;
    }
  }
}
