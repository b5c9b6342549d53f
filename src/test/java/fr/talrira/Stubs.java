package fr.talrira;

import android.preference.PreferenceManager;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.ContentServer;

/** The stub content server for the tests, and waiting for work done off the main thread. */
public final class Stubs {
  private static ContentServer sServer;

  private Stubs() {
  }

  /** Starts the server on stubs/data once, on a free port, and points the app at it. */
  public static ContentServer server() throws Exception {
    if (sServer == null)
      sServer = ContentServer.start(new File("stubs/data"), 0);
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("SERVER_URL", sServer.url()).commit();
    return sServer;
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      ShadowLooper.idleMainLooper();
      if (condition.call())
        return;
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }
}
