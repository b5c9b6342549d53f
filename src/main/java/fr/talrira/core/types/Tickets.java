/*
 * Requests the user's tickets listing. When the listing arrives, it downloads the PDF of each
 * Ticket.Overview entry to that ticket's file, then passes the listing on to the caller's creator.
 * A counter tracks requests in flight, so isDownloadingTickets can tell whether any listing or its
 * downloads are still pending.
 */
package fr.talrira.core.types;

import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.NetworkRequests;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class Tickets {
  private Tickets() {
  }

  /** The entry of the user's tickets. */
  public static class Overview extends Item implements Item.Overview {
    public Overview(JSONObject json) {
      super(json);
    }
  }

  public enum Data {
    MANAGER;

    /**
     * Counts requests from their start until their callback has finished. Requests may overlap, so
     * this is a count rather than a flag.
     */
    private final AtomicInteger mDownloads = new AtomicInteger();

    /** The user's tickets, as a listing; each ticket's PDF is downloaded meanwhile. */
    public void request(String name, boolean cancellable, final Requests.ItemEventCreator<Listing.Detailed> creator) {
      // Incremented before the request starts, so the state reads as busy from the first moment;
      // each callback path below decrements it once.
      mDownloads.incrementAndGet();
      Account.Connection.MANAGER.requestList("tickets", name, "", cancellable, new Requests.ItemEventCreator<Listing.Detailed>() {
        public Events.Event success(int id, Listing.Detailed listing) {
          try {
            // Downloads run one after another inside the success callback, so the caller's event
            // comes only after every PDF has been tried. The finally keeps the count right even if
            // walking the pages throws.
            for (Listing.Detailed.Page page : listing.getPages())
              for (Item.Overview entry : page.getContent())
                if (entry instanceof Ticket.Overview)
                  download(((Ticket.Overview) entry).getUrl(), ((Ticket.Overview) entry).getFile());
          } finally {
            mDownloads.decrementAndGet();
          }
          return creator.success(id, listing);
        }

        public Events.Event failure(int id) {
          mDownloads.decrementAndGet();
          return creator.failure(id);
        }
      });
    }

    /**
     * Reads the whole PDF into memory, creates the tickets folder, then writes the file. Any
     * failure is swallowed, so one bad ticket does not stop the loop over the others.
     */
    private void download(String url, File file) {
      try {
        byte[] pdf = NetworkRequests.read(NetworkRequests.open(url, null, null));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
          out.write(pdf);
        }
      } catch (Exception e) {
        // the ticket opens once a download succeeds
      }
    }

    public boolean isDownloadingTickets() {
      return mDownloads.get() > 0;
    }
  }
}
