/*
 * Opens only to show the system camera permission prompt, with request code 1, and closes as soon
 * as the user answers, whether granted or refused.
 */
package fr.talrira.core;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

/**
 * Asks for the camera permission, that postcards need.
 */
public class CameraPermissionActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    finish();
  }
}
