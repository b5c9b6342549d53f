package fr.talrira.core;

import android.graphics.Bitmap;

/**
 * What a request hands back: the creators that turn its result into an event, and the events.
 */
public final class Requests {
  private Requests() {
  }

  /** Makes the event posted when a request ends. */
  public interface EventCreator<T> {
    Events.Event success(int id, T result);

    Events.Event failure(int id);
  }

  /** Makes the event posted when an item request ends. */
  public interface ItemEventCreator<T> extends EventCreator<T> {
  }

  /** An item request's result. */
  public static class ItemEvent<T> implements Events.Event {
    public final boolean success;
    public final T item;
    public final int requestId;

    public ItemEvent(boolean success, T item, int requestId) {
      this.success = success;
      this.item = item;
      this.requestId = requestId;
    }
  }

  /** A comment or a picture was sent. */
  public static class SubmitEvent implements Events.Event {
    public final boolean success;
    public final boolean isPicture;

    public SubmitEvent(boolean success, boolean isPicture) {
      this.success = success;
      this.isPicture = isPicture;
    }
  }

  /** A bitmap request's result. */
  public static class BitmapEvent implements Events.Event {
    public final int requestId;
    public final boolean success;
    public final Bitmap bitmap;

    public BitmapEvent(int requestId, Bitmap bitmap) {
      this.requestId = requestId;
      this.success = bitmap != null;
      this.bitmap = bitmap;
    }
  }
}
