/*
 * Pages through parallel arrays of picture addresses and captions, given as "URLS" and "NAMES"
 * extras unless a subclass supplies them. show sets the caption, clears the image and requests the
 * bitmap. The activity listens on Events.IMAGE from create to destroy and applies only the bitmap
 * whose request id matches the latest request.
 */
package fr.talrira.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.ui.R;

/**
 * Shows pictures one at a time, each with its caption.
 */
public class PicturesActivity extends Activity {
   private String[] mUrls;
   private String[] mNames;
   /**
    * Index of the picture on screen; it stays within the arrays because show ignores indices out
    * of range.
    */
   private int mIndex = 0;
   /**
    * Id of the latest bitmap request; answers to earlier requests are ignored.
    */
   private int mRequestId = 0;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(getLayout());
      mUrls = getUrls();
      mNames = getNames();
      // Registered before the first request so that its answer cannot be missed.
      Events.IMAGE.register(this);
      show(0);
   }

   protected int getLayout() {
      return R.layout.pictures;
   }

   protected String[] getUrls() {
      return getIntent().getStringArrayExtra("URLS");
   }

   protected String[] getNames() {
      return getIntent().getStringArrayExtra("NAMES");
   }

   public void previous(View view) {
      show(mIndex - 1);
   }

   public void next(View view) {
      show(mIndex + 1);
   }

   private void show(int index) {
      // Handles both ends of the arrays: for example, next on the last of 3 pictures asks for
      // index 3, and nothing changes.
      if (index < 0 || index >= mUrls.length) {
         return;
      }
      mIndex = index;
      ((TextView) findViewById(R.id.caption)).setText(mNames[index]);
      ((ImageView) findViewById(R.id.picture)).setImageBitmap(null);
      mRequestId = Version.CURRENT.requestWebBitmap(mUrls[index], 0, 0, false);
      View previous = findViewById(R.id.previous);
      // Layouts without a previous button skip enabling the buttons.
      if (previous != null) {
         previous.setEnabled(index > 0);
         findViewById(R.id.next).setEnabled(index < mUrls.length - 1);
      }
   }

   public void onEventMainThread(Requests.BitmapEvent event) {
      if (event.requestId == mRequestId && event.success) {
         ((ImageView) findViewById(R.id.picture)).setImageBitmap(event.bitmap);
      }
   }

   @Override
   protected void onDestroy() {
      Events.IMAGE.unregister(this);
      super.onDestroy();
   }
}
