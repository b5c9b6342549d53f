/*
 * Robolectric tests for the picture, panorama, postcard, no-data and camera-permission screens,
 * and for how push messages are handled. Each test starts an activity with the intent extras it
 * reads, then checks its views or the intents it starts. Image URLs point at the local
 * ContentServer that Stubs.server() starts. Pictures load asynchronously, so waitForPicture polls
 * until a drawable is set rather than checking straight after setup.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.GCMReceiver;
import fr.talrira.Stubs;
import fr.talrira.Talrira;
import fr.talrira.core.CameraPermissionActivity;
import fr.talrira.core.Events;
import fr.talrira.ui.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  /**
   * The cast only holds because the test manifest's application class is Talrira.
   */
  private final Talrira app = (Talrira) RuntimeEnvironment.getApplication();
  private ContentServer server;

  @Before
  public void setUp() throws Exception {
    // A fresh server for each test; its url() is the prefix of every /files/... address used
    // below.
    server = Stubs.server();
  }

  @After
  public void tearDown() {
    // The application can be left registered on the Events.MAIN bus, so it is removed after each
    // test and nothing it heard carries into the next one.
    Events.MAIN.unregister(app);
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Having a drawable on R.id.picture is taken to mean that the download and decoding have
   * finished.
   */
  private static void waitForPicture(Activity activity) throws Exception {
    Stubs.waitFor(() -> ((ImageView) activity.findViewById(R.id.picture)).getDrawable() != null);
  }

  @Test
  public void picturesShowOneAtATimeWithTheirCaption() throws Exception {
    // URLS and NAMES are parallel arrays: NAMES[i] is the caption shown for URLS[i].
    Intent intent = new Intent(app, PicturesActivity.class)
        .putExtra("URLS", new String[] {server.url() + "/files/cite.png", server.url() + "/files/canal.png"})
        .putExtra("NAMES", new String[] {"The walls", "Canal du Midi"});
    PicturesActivity activity = Robolectric.buildActivity(PicturesActivity.class, intent).setup().get();
    assertEquals("The walls", text(activity, R.id.caption));
    // On the first of the two pictures, previous is disabled; after one click on next, the second
    // picture disables next.
    assertFalse(activity.findViewById(R.id.previous).isEnabled());
    waitForPicture(activity);
    activity.findViewById(R.id.next).performClick();
    assertEquals("Canal du Midi", text(activity, R.id.caption));
    assertFalse(activity.findViewById(R.id.next).isEnabled());
    waitForPicture(activity);
  }

  @Test
  public void aPanoramaShowsUnderItsName() throws Exception {
    Intent intent = new Intent(app, PanoramaActivity.class).putExtra("URL", server.url() + "/files/panorama.png").putExtra("NAME", "From the keep");
    PanoramaActivity activity = Robolectric.buildActivity(PanoramaActivity.class, intent).setup().get();
    assertEquals("From the keep", text(activity, R.id.caption));
    waitForPicture(activity);
  }

  @Test
  public void aPostcardPutsTheFrameOverThePhotoAndSendsIt() throws Exception {
    Intent intent = new Intent(app, PostcardActivity.class).putExtra("url", server.url() + "/files/frame.png");
    PostcardActivity activity = Robolectric.buildActivity(PostcardActivity.class, intent).setup().get();
    waitForPicture(activity);
    // Handlers meant for onClick get a null view here; the test only checks that the camera
    // capture intent is started.
    activity.takePhoto(null);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

    // This stands in for the camera's output. FileOutputStream throws if postcard/ is missing, so
    // the activity must have created that directory before this point.
    File photo = new File(app.getFilesDir(), "postcard/photo.jpg");
    try (FileOutputStream out = new FileOutputStream(photo)) {
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // Request code 1 with null data: the activity must read the photo from its file, not from the
    // result intent.
    activity.onActivityResult(1, Activity.RESULT_OK, null);
    // The started activity is a chooser that wraps the real ACTION_SEND intent in EXTRA_INTENT.
    Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // A non-empty postcard.png shows that the frame and photo were combined and written out.
    assertTrue(new File(app.getFilesDir(), "postcard/postcard.png").length() > 0);
  }

  @Test
  public void withoutDataTheScreensSayWhyAndRetry() {
    NoDataActivity activity = Robolectric.setupActivity(NoDataActivity.class);
    assertEquals(app.getString(R.string.no_data), text(activity, R.id.message));
    // Retrying restarts MainActivity and finishes this screen.
    activity.retry(null);
    assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
    assertEquals(app.getString(R.string.broken_data_source), text(Robolectric.setupActivity(BrokenDataSourceActivity.class), R.id.message));
  }

  @Test
  public void theCameraPermissionIsAskedFor() {
    CameraPermissionActivity activity = Robolectric.setupActivity(CameraPermissionActivity.class);
    assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // A grant result of 0 is PackageManager.PERMISSION_GRANTED, and granting finishes the
    // activity.
    activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {0});
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aPushMessageIsANotificationOrOpensInTheMainScreen() {
    GCMReceiver.showPushNotification(app, "City guide", "The festival opens", "carcassonne:/news");
    Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    // The PendingIntent's saved intent is what a tap would start: MainActivity with the message,
    // the NOTIFICATION flag and the link as data.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals("carcassonne:/news", tap.getDataString());
    assertEquals("The festival opens", tap.getStringExtra("NOTIFICATION_MESSAGE"));
    assertTrue(tap.getBooleanExtra("NOTIFICATION", false));
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

    // With the main screen reported as running, onReceive opens the fullId link straight away
    // instead of posting a notification.
    Events.MAIN.post(new Talrira.MainActivityRunningEvent(true));
    new GCMReceiver().onReceive(app, new Intent().putExtra("message", "Hello").putExtra("fullId", "carcassonne:/gallery"));
    assertEquals("carcassonne:/gallery", shadowOf(app).getNextStartedActivity().getDataString());
  }
}
