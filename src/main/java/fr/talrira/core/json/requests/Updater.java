/*
 * Fetches the server's list of offline data and compares it with the packages on the phone. A
 * CheckForUpdateEvent triggers the check: it reads the /update answer, collects each source's
 * package URLs and sizes and each map's URL, size and version into an UpdateAvailableEvent, and
 * posts that event on the main bus.
 */
package fr.talrira.core.json.requests;

import fr.talrira.core.App;
import fr.talrira.core.Events;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server which offline data it has, and says whether that is an update of the data on
 * the phone.
 */
public enum Updater {
  MANAGER;

  /**
   * Any exception drops the whole check and posts nothing. This covers no connection, an HTTP
   * status of 400 or more, bad JSON and a missing key.
   */
  public void onEventAsync(CheckForUpdateEvent event) {
    try {
      JSONObject json = new JSONObject(new String(NetworkRequests.read(NetworkRequests.open(App.get().getServer() + "/update", null, null)), "UTF-8"));
      // startup is true only when the event is the STARTUP constant.
      UpdateAvailableEvent update = new UpdateAvailableEvent(event == CheckForUpdateEvent.STARTUP);
      JSONObject sources = json.getJSONObject("sources");
      for (Iterator<String> i = sources.keys(); i.hasNext(); ) {
        String source = i.next();
        JSONObject data = sources.getJSONObject(source);
        JSONArray urls = data.getJSONArray("urls");
        JSONArray sizes = data.getJSONArray("sizes");
        String[] sourceUrls = new String[urls.length()];
        long[] sourceSizes = new long[urls.length()];
        // The urls and sizes arrays are paired by index. If sizes is shorter than urls, getLong
        // throws and the whole check is dropped.
        for (int k = 0; k < sourceUrls.length; k++) {
          sourceUrls[k] = urls.getString(k);
          sourceSizes[k] = sizes.getLong(k);
        }
        update.urls.put(source, sourceUrls);
        update.sizes.put(source, sourceSizes);
        // The flag becomes true when a source's server version is greater than the phone's (for
        // example 3 against 2), and |= keeps it true after that. A source with no package reads as
        // version 0, but only counts when the current source's package exists.
        update.update |= Offline.DATA.isAvailable() && data.getInt("version") > Offline.DATA.getVersion(source);
      }
      // The "maps" key is required. Without it the call throws, and no event is posted even though
      // the sources were read.
      JSONObject maps = json.getJSONObject("maps");
      for (Iterator<String> i = maps.keys(); i.hasNext(); ) {
        String source = i.next();
        JSONObject map = maps.getJSONObject(source);
        update.mapUrls.put(source, map.getString("url"));
        update.mapSizes.put(source, map.getLong("size"));
        update.mapVersions.put(source, map.getInt("version"));
      }
      Events.MAIN.post(update);
    } catch (Exception e) {
      // no answer, no update
    }
  }

  public enum CheckForUpdateEvent {
    STARTUP
  }

  /** The server's offline data, by source: the package files and the maps. */
  public static class UpdateAvailableEvent implements Events.Event {
    public final boolean startup;
    /** Whether the phone has offline data that the server's is newer than. */
    public boolean update = false;
    public final Map<String, String[]> urls = new HashMap<>();
    public final Map<String, long[]> sizes = new HashMap<>();
    public final Map<String, String> mapUrls = new HashMap<>();
    public final Map<String, Long> mapSizes = new HashMap<>();
    public final Map<String, Integer> mapVersions = new HashMap<>();

    public UpdateAvailableEvent(boolean startup) {
      this.startup = startup;
    }
  }
}
