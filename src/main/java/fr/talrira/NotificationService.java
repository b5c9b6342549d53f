/*
 * Listens on the data bus from onCreate until onDestroy for badge events. A request value of -1
 * from a logged-in user starts an uncached JSON call to chat/unread. Its count goes back to the
 * request's event creator as a new badge event under the same key.
 */
package fr.talrira;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.types.Account;
import fr.talrira.ui.widgets.MenuEventTextView;

import org.json.JSONObject;

/**
 * Answers a chat badge's request (-1) with the logged-in user's count of unread chat messages.
 */
public class NotificationService extends Service {
  @Override
  public void onCreate() {
    super.onCreate();
    Events.DATA.register(this);
  }

  @Override
  public void onDestroy() {
    Events.DATA.unregister(this);
    super.onDestroy();
  }

  public void onEvent(final MenuEventTextView.Event event) {
    // Only -1 asks for a count, so any other value returns here at once, as does having no
    // logged-in user.
    if (event.value != -1 || Account.Connection.MANAGER.getUser() == null)
      return;
    NetworkRequests.NOT_CACHED.getJSON(Account.Connection.MANAGER.url("chat/unread", ""), new JSONParser<Short>() {
      public Short parse(JSONObject json, int id) {
        // optInt gives 0 when "count" is missing or not a number, and the cast to short keeps only
        // the low 16 bits, so 70000 becomes 4464.
        return (short) json.optInt("count");
      }
    }, new Requests.EventCreator<Short>() {
      public Events.Event success(int id, Short count) {
        return new MenuEventTextView.Event(event.key, count);
      }

      public Events.Event failure(int id) {
        return null;
      }
    }, 0, false);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
