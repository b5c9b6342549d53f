package fr.talrira.core.types;

import fr.talrira.core.App;
import fr.talrira.core.Requests;

import org.json.JSONException;
import org.json.JSONObject;

public final class People {
  private People() {
  }

  /** The entry of the people the user can meet. */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }

    /** Whether a logged-out user may open the entry. */
    public boolean canFollow() {
      return mJson.optBoolean("follow");
    }
  }

  public enum Data {
    MANAGER;

    /** The people the user can meet, as a listing of Person.Overview entries. */
    public void request(String name, boolean cancellable, Requests.ItemEventCreator<Listing.Detailed> creator) {
      Account.Connection.MANAGER.requestList("people", name, "", cancellable, creator);
    }

    /** The entry of a person that a link names. */
    public Person.Overview getPerson(String contactId, String firstName, String lastName, String avatarUrl) {
      try {
        return new Person.Overview(new JSONObject().put("id", App.get().getSource() + ":/people/" + contactId).put("type", "person")
            .put("userId", contactId).put("name", firstName + " " + lastName).put("avatar", avatarUrl));
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
