/*
 * Runs the app under Robolectric with native graphics. It starts the stub content server from the
 * data and port system properties, stores its URL in SERVER_URL, grants location and camera
 * permissions, installs a Play services package, then launches the launcher activity. It waits for
 * the page fragment, steps the drawer's scrolling for 60 frames of 50 ms, prints the title and the
 * menu and page texts, and writes the decor view to target/screen.png. texts walks the views
 * depth-first, collecting list adapter items and visible TextViews.
 */
package fr.talrira;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stub.ContentServer;

/**
 * The program's start, the host's part only: the stub content server on its data (-Ddata, -Dport),
 * the permissions a user grants and Play services installed; then the launcher activity, run
 * until the start-up is done (the drawers' frames drawn as the screen would). Prints what the
 * screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    // Defaults to stubs/data and port 8765.
    ContentServer server = ContentServer.start(new File(System.getProperty("data", "stubs/data")), Integer.getInteger("port", 8765));
    Application app = RuntimeEnvironment.getApplication();
    // commit writes synchronously, so the URL is stored before the activity starts.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SERVER_URL", server.url()).commit();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
    PackageInfo gms = new PackageInfo();
    // A bare package with this name and its application info makes the shadow package manager
    // report Play services as installed.
    gms.packageName = "com.google.android.gms";
    gms.applicationInfo = new ApplicationInfo();
    gms.applicationInfo.packageName = gms.packageName;
    shadowOf(app.getPackageManager()).installPackage(gms);

    // The launcher intent starts the app through the same entry point as the home screen.
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup drives the activity through create, start, post-create, resume and visible.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    // Waits until start-up work that lands on the main thread has added the page fragment; waitFor
    // gives up after ten seconds.
    Stubs.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.page_fragment) != null);
    // 60 turns of 50 ms advance the clock by 3 s, and computeScroll steps the drawer's settling
    // each turn, as drawing a frame would.
    for (int frame = 0; frame < 60; frame++) {
      activity.findViewById(R.id.drawer).computeScroll();
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    System.out.println("Title: " + ((TextView) activity.findViewById(R.id.action_bar_title)).getText());
    System.out.println("Menu: " + texts(activity.findViewById(R.id.menu_fragment), new ArrayList<>()));
    System.out.println("Page: " + texts(activity.findViewById(R.id.page_fragment), new ArrayList<>()));
    View screen = activity.getWindow().getDecorView();
    // The bitmap matches the decor view's size; drawing real pixels into it relies on the native
    // graphics mode.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen: target/screen.png");
    server.stop();
  }

  /** The texts of a view and of its children, lists' entries included. */
  static List<String> texts(View view, List<String> texts) {
    // Lists give their adapter items instead of their child views, so entries off screen are
    // printed too.
    if (view instanceof AbsListView) {
      AbsListView list = (AbsListView) view;
      for (int i = 0; i < list.getAdapter().getCount(); i++)
        texts.add(String.valueOf(list.getAdapter().getItem(i)));
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        texts(((ViewGroup) view).getChildAt(i), texts);
    } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
      // Only visible text views count, so a badge hidden at 0 adds nothing.
      texts.add(((TextView) view).getText().toString());
    }
    return texts;
  }
}
