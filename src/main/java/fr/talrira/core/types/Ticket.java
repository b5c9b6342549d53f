package fr.talrira.core.types;

import fr.talrira.core.App;

import java.io.File;

import org.json.JSONObject;

public final class Ticket {
  private Ticket() {
  }

  /** A ticket; its PDF is downloaded with the user's tickets. */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }

    /** Where the ticket's PDF is kept. */
    public File getFile() {
      return new File(App.get().getFilesDir(), "tickets/" + getFullId().replaceAll("\\W", "_") + ".pdf");
    }
  }
}
