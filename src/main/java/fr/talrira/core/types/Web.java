package fr.talrira.core.types;

import android.content.Intent;
import android.net.Uri;

import fr.talrira.core.App;

import org.json.JSONObject;

public final class Web {
  private Web() {
  }

  /** A web page shown in the app. */
  public static class Prebuilt extends Item implements Item.Overview, Item.Detailed {
    public Prebuilt(JSONObject json) {
      super(json);
    }

    public boolean needsAccount() {
      return mJson.optBoolean("account");
    }
  }

  /** A link opened outside the app. */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }
  }

  public static final class Utils {
    private Utils() {
    }

    /** The intent that opens the url, or null when nothing can open it. */
    public static Intent getIntent(String url) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      return intent.resolveActivity(App.get().getPackageManager()) == null ? null : intent;
    }
  }
}
