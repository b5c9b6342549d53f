/*
 * Hands out request ids from one counter and, for each item request, chooses between an uncached
 * network call and a background read of the offline package. Both paths parse the JSON into a
 * detailed item through ItemBuilder. The offline flag follows data source selection events on the
 * main bus, which the single instance joins when it is built. Bitmaps are fetched on the thread
 * pool and posted on the image bus with their id.
 */
package fr.talrira.core;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import fr.talrira.core.json.builders.ItemBuilder;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.types.Listing;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Requests the items of the guide, from the content server or, while the data source is
 * offline, from the offline package. The event that the creator returns is posted on the data bus.
 */
public enum Version {
  CURRENT;

  /**
   * Shared by item, search and bitmap requests, so an id is never reused across them; the first id
   * is 1.
   */
  private final AtomicInteger mRequestId = new AtomicInteger();

  /**
   * Volatile so that a change made by the bus handler is seen by the next requestItem call on any
   * thread.
   */
  private volatile boolean mOffline = false;

  Version() {
    Events.MAIN.register(this);
  }

  public void onEvent(Events.Sticky.DataSourceSelectionEvent event) {
    // NONE keeps the current choice; OFFLINE sets the flag and ONLINE clears it.
    if (event != Events.Sticky.DataSourceSelectionEvent.NONE)
      mOffline = event == Events.Sticky.DataSourceSelectionEvent.OFFLINE;
  }

  public <T> void requestItem(final String source, String parentId, final String fullId, final Requests.ItemEventCreator<T> creator) {
    final int id = mRequestId.incrementAndGet();
    if (!mOffline) {
      NetworkRequests.NOT_CACHED.getJSON(App.get().getServer() + "/items/" + source + "?id=" + Uri.encode(fullId), new Parser<T>(), creator, id, true);
      return;
    }
    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
      public void run() {
        Events.Event event;
        try {
          // Any failure, whether from reading the package or from parsing, becomes the creator's
          // failure event for the same id.
          event = creator.success(id, new Parser<T>().parse(Offline.DATA.read(source, fullId), id));
        } catch (Exception e) {
          event = creator.failure(id);
        }
        Events.DATA.post(event);
      }
    });
  }

  public void requestSearchListing(String source, String parentId, String fullId, String param, Requests.ItemEventCreator<Listing.Detailed> creator) {
    // Searches always go to the server, even while the data source is offline.
    NetworkRequests.NOT_CACHED.getJSON(App.get().getServer() + "/search/" + source + "?id=" + Uri.encode(fullId) + "&q=" + Uri.encode(param),
        new Parser<Listing.Detailed>(), creator, mRequestId.incrementAndGet(), true);
  }

  /** Fetches a bitmap; a Requests.BitmapEvent with the returned id follows on the image bus. */
  public int requestWebBitmap(final String url, int width, int height, boolean cached) {
    final int id = mRequestId.incrementAndGet();
    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
      public void run() {
        byte[] data = null;
        try {
          HttpURLConnection connection = NetworkRequests.open(url, null, null);
          data = NetworkRequests.read(connection);
        } catch (Exception e) {
          // no bitmap
        }
        // A failed download or bytes that cannot be decoded give a null bitmap, which the event
        // reports as a failure.
        Events.IMAGE.post(new Requests.BitmapEvent(id, data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length)));
      }
    });
    return id;
  }

  /** The results of the requests under way are dropped. */
  public void cancelAllRequests() {
    NetworkRequests.NOT_CACHED.cancelAll();
  }

  private static class Parser<T> implements JSONParser<T> {
    @SuppressWarnings("unchecked")
    public T parse(JSONObject json, int id) {
      try {
        // The cast is unchecked, so a JSON type whose class is not T fails only where the caller
        // uses the result.
        return (T) ItemBuilder.detailed(json);
      } catch (Exception e) {
        throw new IllegalArgumentException(e);
      }
    }
  }
}
