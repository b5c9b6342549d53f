/*
 * Reads a gallery's JSON, where the "pictures" array holds one object per picture. The two getters
 * pull the "url" and "name" strings from it in the same order, so index i of both arrays is the
 * same picture.
 */
package fr.talrira.core.types;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Pictures {
  private Pictures() {
  }

  /** A gallery: each picture's address and caption. */
  public static class Detailed extends Item implements Item.Detailed {
    public Detailed(JSONObject json) {
      super(json);
    }

    public String[] getPictureUrls() {
      return field("url");
    }

    public String[] getPictureNames() {
      return field("name");
    }

    /**
     * Builds one string per element of "pictures", in array order. A missing array gives an empty
     * result, and a missing key gives optString's empty string.
     */
    private String[] field(String name) {
      JSONArray pictures = mJson.optJSONArray("pictures");
      String[] result = new String[pictures == null ? 0 : pictures.length()];
      for (int i = 0; i < result.length; i++)
        result[i] = pictures.optJSONObject(i).optString(name);
      return result;
    }
  }
}
