package fr.talrira.core;

import de.greenrobot.event.EventBus;

/**
 * The application's event buses and the events that are not tied to one class.
 */
public final class Events {
  /** Application state: start-up, data source, connectivity, dialogs. */
  public static final EventBus MAIN = new EventBus();
  /** Items and requests. */
  public static final EventBus DATA = new EventBus();
  /** Bitmaps. */
  public static final EventBus IMAGE = new EventBus();
  /** Beacons and zones. */
  public static final EventBus BEACON = new EventBus();
  /** Location updates. */
  public static final EventBus GEOLOCATION = new EventBus();

  private Events() {
  }

  /** Marks an event. */
  public interface Event {
  }

  public static final class Sticky {
    private Sticky() {
    }

    /** Where items are read from. */
    public enum DataSourceSelectionEvent {
      NONE, OFFLINE, ONLINE
    }

    /** Why Google Play services can't be used. */
    public enum GooglePlayServicesErrorEvent {
      MISSING, DISABLED, INVALID, OUT_OF_DATE
    }
  }
}
