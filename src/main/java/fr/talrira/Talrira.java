package fr.talrira;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.GMS;
import fr.talrira.core.json.requests.Updater;

/**
 * The city guide application.
 */
public class Talrira extends App {
  private boolean mStarted = false;

  private boolean mMainActivityRunning = false;

  @Override
  public void onCreate() {
    super.onCreate();
    Events.MAIN.register(this);
    if (!Events.MAIN.isRegistered(Updater.MANAGER))
      Events.MAIN.register(Updater.MANAGER);
  }

  /** Whether the main screen is in front. */
  public boolean isMainActivityRunning() {
    return mMainActivityRunning;
  }

  public void onEvent(MainActivityRunningEvent event) {
    mMainActivityRunning = event.running;
    // Play services, push registration and locations start the first time the main screen runs.
    if (event.running && !mStarted) {
      mStarted = true;
      GMS.INSTANCE.start(false);
    }
  }

  public static class MainActivityRunningEvent implements Events.Event {
    public final boolean running;

    public MainActivityRunningEvent(boolean running) {
      this.running = running;
    }
  }
}
