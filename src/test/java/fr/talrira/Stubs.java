package fr.talrira;

import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import fr.talrira.core.Events;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.ContentServer;

/** The stub content server for the tests, and waiting for work done off the main thread. */
public final class Stubs {
  private static ContentServer sServer;

  private Stubs() {
  }

  /**
   * Starts the server on stubs/data once, on a free port, and points the app at it. Each test has
   * a phone of its own, so the file provider forgets the files folder of the one before, and each
   * bus delivers again on the main thread even when the last phone's looper dropped its message.
   */
  public static ContentServer server() throws Exception {
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
    poster.setAccessible(true);
    for (EventBus bus : new EventBus[] {Events.MAIN, Events.DATA, Events.IMAGE, Events.BEACON, Events.GEOLOCATION}) {
      Handler handler = (Handler) poster.get(bus);
      handler.sendMessage(handler.obtainMessage());
    }
    if (sServer == null)
      sServer = ContentServer.start(new File("stubs/data"), 0);
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("SERVER_URL", sServer.url()).commit();
    return sServer;
  }

  /** Runs the main looper, its clock 50 ms further each turn, until the condition holds (ten seconds at most). */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      if (condition.call())
        return;
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  /** Keeps the events posted on some buses, until stop. */
  public static final class EventLog {
    public final List<Object> events = new CopyOnWriteArrayList<>();
    private final EventBus[] mBuses;

    public EventLog(EventBus... buses) {
      mBuses = buses;
      for (EventBus bus : buses)
        bus.register(this);
    }

    public void onEvent(Events.Event event) {
      events.add(event);
    }

    public void stop() {
      for (EventBus bus : mBuses)
        bus.unregister(this);
    }
  }
}
