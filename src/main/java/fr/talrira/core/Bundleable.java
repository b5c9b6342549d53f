package fr.talrira.core;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Something kept in a bundle as its class and its JSON.
 */
public interface Bundleable {
  Bundle toBundle();

  final class Extractor {
    private Extractor() {
    }

    /** Rebuilds what toBundle stored. */
    public static Bundleable fromBundle(Bundle bundle) {
      try {
        return create(bundle.getString("class"), new JSONObject(bundle.getString("json")));
      } catch (Exception e) {
        throw new IllegalArgumentException(e);
      }
    }

    /** Builds an instance of the named class from its JSON. */
    public static Bundleable create(String className, JSONObject json) throws Exception {
      return (Bundleable) Class.forName(className).getConstructor(JSONObject.class).newInstance(json);
    }
  }
}
