/*
 * Loads the frame image from the "url" extra, then lets the user take a photo with a camera app
 * into a private file shared through a FileProvider. When the camera returns, the frame is
 * stretched over a copy of the photo, and the result is shown and saved as a PNG. A chooser then
 * offers to send it. The frame must have arrived before the photo comes back, or the result is
 * dropped.
 */
package fr.talrira.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.ui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A postcard: the frame from the given address over a photo taken with the phone's camera app,
 * then sent.
 */
public class PostcardActivity extends Activity {
   private Bitmap mFrame;
   /**
    * Id of the frame request, matched against incoming bitmap events.
    */
   private int mRequestId;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.postcard);
      Events.IMAGE.register(this);
      mRequestId = Version.CURRENT.requestWebBitmap(getIntent().getStringExtra("url"), 0, 0, false);
   }

   public void onEventMainThread(Requests.BitmapEvent event) {
      if (event.requestId == mRequestId && event.success) {
         mFrame = event.bitmap;
         ((ImageView) findViewById(R.id.picture)).setImageBitmap(mFrame);
      }
   }

   /**
    * Files live under the app's postcard folder, which is created when needed, so both the camera
    * and the PNG writer have a directory to write into.
    */
   private File file(String name) {
      File file = new File(getFilesDir(), "postcard/" + name);
      file.getParentFile().mkdirs();
      return file;
   }

   /**
    * The authority is the package name plus ".files", which must match a FileProvider declared for
    * the app.
    */
   private Uri uri(File file) {
      return FileProvider.getUriForFile(this, getPackageName() + ".files", file);
   }

   public void takePhoto(View view) {
      // The camera app writes the full-size photo into the shared file; write permission is
      // granted for that URI.
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri(file("photo.jpg")))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      try {
         startActivityForResult(intent, 1);
      } catch (ActivityNotFoundException e) {
         // no camera app
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The photo is read from the file the camera wrote. Nothing happens unless the capture
      // succeeded, the file decoded and the frame has loaded.
      Bitmap photo = BitmapFactory.decodeFile(file("photo.jpg").getPath());
      if (resultCode != RESULT_OK || photo == null || mFrame == null) {
         return;
      }
      // Decoded bitmaps are immutable by default, so the frame is drawn on a mutable ARGB copy.
      Bitmap postcard = photo.copy(Bitmap.Config.ARGB_8888, true);
      // A null source rect with the full destination rect stretches the whole frame to the photo's
      // size. For example, a 400x300 frame over a 4000x3000 photo is scaled tenfold.
      new Canvas(postcard).drawBitmap(mFrame, null, new Rect(0, 0, postcard.getWidth(), postcard.getHeight()), null);
      ((ImageView) findViewById(R.id.picture)).setImageBitmap(postcard);
      File file = file("postcard.png");
      try (FileOutputStream out = new FileOutputStream(file)) {
         // PNG is lossless, so the quality value has no effect.
         postcard.compress(Bitmap.CompressFormat.PNG, 100, out);
      } catch (IOException e) {
         // If saving fails there is nothing to send, so the chooser is not shown.
         return;
      }
      Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Read permission on the PNG's URI goes to whichever app is chosen.
      startActivity(Intent.createChooser(send, null));
   }

   @Override
   protected void onDestroy() {
      Events.IMAGE.unregister(this);
      super.onDestroy();
   }
}
