package fr.talrira.core.types;

import android.net.Uri;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat between the user and another person.
 */
public final class Chat {
  private Chat() {
  }

  public enum Data {
    MANAGER;

    /** Fetches the messages between the user and the person, for the chat dialog. */
    public void onEvent(UpdateEvent event) {
      request("chat", "&with=" + Uri.encode(event.person.getUserId()), null, event);
    }

    /** Sends a message to the person; the messages follow as for an update. */
    public void send(Account.User user, Person.Overview person, String text) {
      request("chat/send", "", NetworkRequests.form("with", person.getUserId(), "text", text), new UpdateEvent(user, person));
    }

    private void request(String path, String query, byte[] body, final UpdateEvent event) {
      NetworkRequests.NOT_CACHED.postJSON(Account.Connection.MANAGER.url(path, query), body, NetworkRequests.BOUNDARY, null, null,
          new JSONParser<List<String>>() {
            public List<String> parse(JSONObject json, int id) {
              List<String> messages = new ArrayList<>();
              JSONArray array = json.optJSONArray("messages");
              for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject message = array.optJSONObject(i);
                messages.add((event.person.getUserId().equals(message.optString("from")) ? event.person.getName() : event.user.name)
                    + ": " + message.optString("text"));
              }
              return messages;
            }
          }, new Requests.EventCreator<List<String>>() {
            public Events.Event success(int id, List<String> messages) {
              return new MessagesEvent(event.person.getUserId(), messages);
            }

            public Events.Event failure(int id) {
              return null;
            }
          }, 0, false);
    }
  }

  /** Asks for the messages between the user and a person. */
  public static class UpdateEvent {
    public final Account.User user;
    public final Person.Overview person;

    public UpdateEvent(Account.User user, Person.Overview person) {
      this.user = user;
      this.person = person;
    }
  }

  /** The messages between the user and a person, oldest first, each "name: text". */
  public static class MessagesEvent implements Events.Event {
    public final String personUserId;
    public final List<String> messages;

    public MessagesEvent(String personUserId, List<String> messages) {
      this.personUserId = personUserId;
      this.messages = messages;
    }
  }
}
