/*
 * Shows a message screen whose text subclasses choose through getMessage. The retry button
 * restarts the app from its launch intent in a fresh task.
 */
package fr.talrira.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.talrira.ui.R;

/**
 * Says that the guide's data can't be loaded, with a retry that starts the guide again.
 */
public class BrokenDataSourceActivity extends Activity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.no_data);
      ((TextView) findViewById(R.id.message)).setText(getMessage());
   }

   /**
    * Subclasses override this to show a different message on the same layout.
    */
   protected int getMessage() {
      return R.string.broken_data_source;
   }

   public void retry(View view) {
      Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
      // NEW_TASK together with CLEAR_TASK drops the current task, so the app starts over from its
      // launch screen instead of stacking on top of this one.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
      finish();
   }
}
