/*
 * Describes PDF entries and builds viewer intents, either for an address or for a file shared
 * through a FileProvider.
 */
package fr.talrira.core.types;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import fr.talrira.core.App;

import java.io.File;

import org.json.JSONObject;

public final class Pdf {
  private Pdf() {
  }

  /** A PDF document. */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }

    /**
     * The item's "url", or null when the JSON has none.
     */
    public String getPdfUrl() {
      return getUrl();
    }
  }

  public static final class Utils {
    private Utils() {
    }

    /** A viewer for the PDF at that address. */
    public static Intent getIntent(String url) {
      return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf");
    }

    /** A viewer for a PDF of the app's files. */
    public static Intent getIntent(File file) {
      // The authority must match the app's declared provider, and the file must lie in a path it
      // shares. Otherwise getUriForFile throws.
      Uri uri = FileProvider.getUriForFile(App.get(), App.get().getPackageName() + ".files", file);
      // The read grant lets the viewer open the content URI. NEW_TASK allows starting the viewer
      // from a non-activity context.
      return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    }
  }
}
