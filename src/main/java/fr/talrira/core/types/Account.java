package fr.talrira.core.types;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's account: the login and the lists that go with it.
 */
public final class Account {
  private Account() {
  }

  /** The account entry: it opens the login, or the user and a logout. */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }

    public Account.Detailed getDetails() {
      return new Account.Detailed(mJson);
    }
  }

  public static class Detailed extends Item implements Item.Detailed {
    public Detailed(JSONObject json) {
      super(json);
    }
  }

  /** The entry that logs out. */
  public static final class Logout {
    private Logout() {
    }

    public static class Overview extends Item implements Item.Overview {
      public Overview(JSONObject json) {
        super(json);
      }
    }
  }

  /** The user's own profile. */
  public static class ProfileImpl extends Account.Overview {
    public ProfileImpl() {
      super(Connection.MANAGER.getOverview().getJson());
    }
  }

  /** A page of the account that refreshes in place. */
  public interface Feature {
    void update();
  }

  /** One of the user's lists; it refreshes in place when it is opened again. */
  public static class UserListing extends Listing.Detailed implements Feature {
    public UserListing(JSONObject json) {
      super(json);
    }

    public void update() {
      Connection.MANAGER.requestList(mJson.optString("list"), getName(), "", false, new Requests.ItemEventCreator<Listing.Detailed>() {
        public Events.Event success(int id, Listing.Detailed listing) {
          setPages(listing.getPages());
          return new NavigationEvent(UserListing.this);
        }

        public Events.Event failure(int id) {
          return null;
        }
      });
    }
  }

  /** A logged-in user. */
  public static class User {
    public final String id;
    public final String token;
    public final String name;

    public User(JSONObject json) throws JSONException {
      JSONObject user = json.getJSONObject("user");
      id = user.getString("id");
      token = json.getString("token");
      name = user.getString("firstName") + " " + user.getString("lastName");
    }
  }

  /** The user's info came from the server. */
  public static class GetUserInfoEvent implements Events.Event {
  }

  public enum Connection {
    MANAGER;

    private User mUser = null;

    Connection() {
      try {
        mUser = new User(new JSONObject(prefs().getString("ACCOUNT", null)));
      } catch (Exception e) {
        // logged out
      }
    }

    private static SharedPreferences prefs() {
      return PreferenceManager.getDefaultSharedPreferences(App.get());
    }

    /** Null when logged out. */
    public User getUser() {
      return mUser;
    }

    /** Logs in; the user is kept across restarts, then the user's info is fetched. */
    public void connect(String email, String password, Requests.EventCreator<User> creator) {
      NetworkRequests.NOT_CACHED.postJSON(App.get().getServer() + "/login", null, null, email, password, new JSONParser<User>() {
        public User parse(JSONObject json, int id) throws JSONException {
          mUser = new User(json);
          prefs().edit().putString("ACCOUNT", json.toString()).apply();
          updateUserInfo();
          return mUser;
        }
      }, creator, 0, false);
    }

    /** Fetches the user's info: the social status, then GetUserInfoEvent. */
    private void updateUserInfo() {
      NetworkRequests.NOT_CACHED.getJSON(App.get().getServer() + "/user?token=" + mUser.token, new JSONParser<Boolean>() {
        public Boolean parse(JSONObject json, int id) {
          return json.optBoolean("visible");
        }
      }, new Requests.EventCreator<Boolean>() {
        public Events.Event success(int id, Boolean visible) {
          SocialStatus.Data.MANAGER.mStatus = new SocialStatus(visible);
          return new GetUserInfoEvent();
        }

        public Events.Event failure(int id) {
          return null;
        }
      }, 0, false);
    }

    public void disconnect() {
      mUser = null;
      SocialStatus.Data.MANAGER.mStatus = new SocialStatus(false);
      prefs().edit().remove("ACCOUNT").apply();
    }

    /** The user's account entry. */
    public Account.Overview getOverview() {
      try {
        return new Account.Overview(new JSONObject().put("id", App.get().getSource() + ":/account").put("type", "account")
            .put("name", mUser == null ? "" : mUser.name));
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }

    public Account.Detailed getDetailed(Account.Overview overview) {
      return overview.getDetails();
    }

    /** The address of a server call for the user, with the token. */
    public String url(String path, String query) {
      return App.get().getServer() + "/" + path + "?token=" + (mUser == null ? "" : mUser.token) + query;
    }

    /** Requests one of the user's lists ("bookmarks", "tickets", "plannings", "planning", "alerts", "people"). */
    void requestList(String list, String name, String query, boolean cancellable, Requests.ItemEventCreator<Listing.Detailed> creator) {
      NetworkRequests.NOT_CACHED.getJSON(url("lists/" + list, "&source=" + App.get().getSource() + "&name=" + Uri.encode(name) + query),
          new JSONParser<Listing.Detailed>() {
            public Listing.Detailed parse(JSONObject json, int id) {
              return new UserListing(json);
            }
          }, creator, 0, cancellable);
    }
  }
}
