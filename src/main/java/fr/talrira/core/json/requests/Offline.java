package fr.talrira.core.json.requests;

import fr.talrira.core.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offline package: one file of items per source, in the app's files.
 */
public enum Offline {
  DATA;

  public boolean isAvailable() {
    return getFile(App.get().getSource()).exists();
  }

  /** Where a source's package is kept. */
  public File getFile(String source) {
    return new File(App.get().getFilesDir(), "offline/" + source + ".json");
  }

  /** The version of a source's package, 0 when there is none. */
  public int getVersion(String source) {
    try {
      return read(source).optInt("version");
    } catch (Exception e) {
      return 0;
    }
  }

  /** An item of a source's package; "/" or "source:/" is the root menu. */
  public JSONObject read(String source, String fullId) throws IOException, JSONException {
    return read(source).getJSONObject("items").getJSONObject(fullId.substring(fullId.indexOf(':') + 1));
  }

  private JSONObject read(String source) throws IOException, JSONException {
    try (FileInputStream in = new FileInputStream(getFile(source))) {
      return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
    }
  }
}
