package fr.talrira.core.types;

import org.json.JSONObject;

public final class Person {
  private Person() {
  }

  /** A person to chat with, or the user. */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }

    public String getUserId() {
      return mJson.optString("userId");
    }

    /** The user's own entry ("self"), or the person who is the user. */
    public boolean isSelf() {
      Account.User user = Account.Connection.MANAGER.getUser();
      return mJson.optBoolean("self") || user != null && user.id.equals(getUserId());
    }
  }
}
