/*
 * Records the id and time of every item that comes on screen, and sends the records to the
 * analytics call once a minute. startLooper registers on the data bus and schedules the send on
 * the main looper. stopLooper cancels both, and any records not yet sent stay in the list.
 */
package fr.talrira.core.types;

import android.os.Handler;
import android.os.Looper;

import fr.talrira.core.Events;
import fr.talrira.core.json.requests.NetworkRequests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records the items opened and sends the records to the server.
 */
public final class EventAnalytics {
  private EventAnalytics() {
  }

  public enum Instance {
    MANAGER;

    /** Between two sends, in milliseconds. */
    private static final long INTERVAL = 60000L;

    private final List<JSONObject> mRecords = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself after each send, so one start gives a send every INTERVAL.
     */
    private final Runnable mSend = new Runnable() {
      public void run() {
        send();
        mHandler.postDelayed(this, INTERVAL);
      }
    };

    /** Records and sends at a fixed interval, until stopLooper. */
    public void startLooper() {
      if (!Events.DATA.isRegistered(this))
        Events.DATA.register(this);
      // Removing the callback first keeps repeated starts from running two loops.
      mHandler.removeCallbacks(mSend);
      mHandler.postDelayed(mSend, INTERVAL);
    }

    public void stopLooper() {
      mHandler.removeCallbacks(mSend);
      if (Events.DATA.isRegistered(this))
        Events.DATA.unregister(this);
    }

    public void onEventMainThread(Item.NavigationEvent event) {
      try {
        mRecords.add(new JSONObject().put("id", event.item.getFullId()).put("time", System.currentTimeMillis()));
      } catch (Exception e) {
        // not recorded
      }
    }

    private void send() {
      if (mRecords.isEmpty())
        return;
      // All records go as one form field holding a JSON array. The list is cleared before the
      // post, and postForm ignores the answer, so a failed send loses those records.
      byte[] body = NetworkRequests.form("records", new JSONArray(mRecords).toString());
      mRecords.clear();
      NetworkRequests.NOT_CACHED.postForm(Account.Connection.MANAGER.url("analytics", ""), body);
    }
  }
}
