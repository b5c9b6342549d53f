/*
 * Builds items through `Version.CURRENT` against the ContentServer and checks what the servers'
 * JSON turns into: the root menu, one item of each type, a search listing, a bitmap, the zone
 * chosen from the stored location, update checks, offline reading and the Bundle round trip.
 * Answers come back as events on `Events.DATA`, `Events.MAIN` and `Events.IMAGE`, which the
 * EventLog gathers into `events`. Each request clears that list, then polls until the first event
 * lands, so each check reads one answer. `tearDown` stops the log and unregisters the application
 * from `Events.MAIN`.
 */
package fr.talrira.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.preference.PreferenceManager;

import fr.talrira.Stubs;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.Updater;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Postcard;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Search;
import fr.talrira.core.types.SideMenu;
import fr.talrira.core.types.Video;
import fr.talrira.core.types.Web;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Listens on all three buses the requests answer on.
   */
  private final Stubs.EventLog log = new Stubs.EventLog(Events.DATA, Events.MAIN, Events.IMAGE);
  private final List<Object> events = log.events;
  private ContentServer server;

  @Before
  public void setUp() throws Exception {
    server = Stubs.server();
  }

  @After
  public void tearDown() {
    log.stop();
    Events.MAIN.unregister(app);
  }

  /** Requests an item as MainActivity does and waits for the creator's event. */
  @SuppressWarnings("unchecked")
  static <T> Requests.ItemEvent<T> request(List<Object> events, String source, String fullId) throws Exception {
    // Static so other tests can request items the same way; the list is cleared first so that
    // `get(0)` is this request's event, not one left from before.
    events.clear();
    Version.CURRENT.requestItem(source, null, fullId, new Requests.ItemEventCreator<T>() {
      public Requests.ItemEvent<T> success(int requestId, T item) {
        // Both creator paths build an ItemEvent; failure carries no item and success false, so
        // callers test the flag.
        return new Requests.ItemEvent<>(true, item, requestId);
      }

      public Requests.ItemEvent<T> failure(int requestId) {
        return new Requests.ItemEvent<>(false, null, requestId);
      }
    });
    Stubs.waitFor(() -> !events.isEmpty());
    // The first event is taken as the answer; the cast is unchecked because the list holds any
    // event.
    return (Requests.ItemEvent<T>) events.get(0);
  }

  /**
   * Asserts success before the item is used, so a failed request fails here rather than as a null
   * item later.
   */
  private <T> T item(String source, String fullId) throws Exception {
    Requests.ItemEvent<T> event = request(events, source, fullId);
    assertTrue(event.success);
    return event.item;
  }

  @Test
  public void theRootMenuAndAnItemOfEachKindAreBuiltFromTheServersJson() throws Exception {
    // Reading the root also loads the app settings from its JSON; the zones, colours, banner link
    // and API dates are read below through `App`.
    SideMenu.Detailed root = item("carcassonne", "/");
    List<Item.Overview> content = root.getContent();
    // Positions follow the server's menu order: 0 generic, 2 a prebuilt page needing an account, 3
    // a web page, 4 the PDF, 5 the postcard, 9 the search.
    assertTrue(content.get(0) instanceof Item.Generic);
    assertTrue(((Web.Prebuilt) content.get(2)).needsAccount());
    assertTrue(content.get(3) instanceof Web.Overview);
    assertTrue(((Pdf.Overview) content.get(4)).getPdfUrl().endsWith("/files/guide.pdf"));
    assertTrue(((Postcard.Overview) content.get(5)).getPostcardFramesUrl().startsWith(server.url()));
    assertEquals("museum", ((Search.Overview) content.get(9)).getParam());
    assertEquals("mons", App.Sources.ZONES.get()[0].label);
    // A colour per source, as an ARGB int with full alpha.
    assertEquals(0xFF8E2430, App.Colors.NAVIGATION_BACKGROUND.getColor("carcassonne"));
    assertEquals("carcassonne:/gallery", App.Banner.STARTUP.getLinkTarget());
    assertEquals("2020-02-19", App.API.DATE_USER_TERMS.get("carcassonne"));

    // The visit listing has two pages and a count of five, with one point of interest and two
    // facets.
    Listing.Detailed visit = item("carcassonne", "carcassonne:/visit");
    assertEquals(2, visit.getPages().size());
    assertEquals(5, visit.getCount());
    assertEquals(1, visit.getPois().length);
    assertEquals(List.of("Monuments", "Museums"), visit.getFacets());
    assertEquals("carcassonne:/cite", ((Route.PointOfInterest.POIOverview) visit.getPages().get(0).getContent().get(0)).getPointOfInterest().getId());
    assertArrayEquals(new String[] {"The walls", "Canal du Midi"}, ((Pictures.Detailed) item("carcassonne", "carcassonne:/gallery")).getPictureNames());
    assertEquals("https://www.example.org/carcassonne.mp4", ((Video.Detailed) item("carcassonne", "carcassonne:/film")).getUrl());
    assertEquals("From the keep", ((Panorama.Detailed) item("carcassonne", "carcassonne:/panorama")).getName());
    // The same helper reads an item from the second source, "mons".
    assertEquals("Baroque, 87 metres.", ((Item) item("mons", "mons:/belfry")).getText());
  }

  @Test
  public void aFailedRequestGivesTheFailureEvent() throws Exception {
    // An id the server does not know yields the creator's failure event, not silence.
    assertFalse(request(events, "carcassonne", "carcassonne:/nowhere").success);
  }

  @Test
  public void aSearchListsTheItemsWhoseNameHoldsTheParameter() throws Exception {
    events.clear();
    Version.CURRENT.requestSearchListing("carcassonne", null, "carcassonne:/museums", "museum", new Requests.ItemEventCreator<Listing.Detailed>() {
      public Requests.ItemEvent<Listing.Detailed> success(int requestId, Listing.Detailed item) {
        return new Requests.ItemEvent<>(true, item, requestId);
      }

      // Returns null on failure; this test only expects the success event.
      public Events.Event failure(int requestId) {
        return null;
      }
    });
    Stubs.waitFor(() -> !events.isEmpty());
    Listing.Detailed found = ((Requests.ItemEvent<Listing.Detailed>) events.get(0)).item;
    assertEquals("Museum of the school", found.getPages().get(0).getContent().get(0).getName());
    // Only one entry holds "museum" in its name.
    assertEquals(1, found.getCount());
  }

  @Test
  public void aBitmapComesBackWithItsId() throws Exception {
    events.clear();
    // Width and height 0; the id the request returns must come back on the BitmapEvent.
    int id = Version.CURRENT.requestWebBitmap(server.url() + "/files/banner.png", 0, 0, false);
    Stubs.waitFor(() -> !events.isEmpty());
    Requests.BitmapEvent event = (Requests.BitmapEvent) events.get(0);
    assertEquals(id, event.requestId);
    assertTrue(event.success);
  }

  @Test
  public void theZoneComesFromTheLocationAndAChangeIsReportedOnce() throws Exception {
    // Loads the root first, since the zones come from its JSON.
    item("carcassonne", "/");
    android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    prefs.edit().putFloat("latitude", 43.21f).putFloat("longitude", 2.35f).commit();
    // Primes the last known zone at the first point, so the later call reports the move.
    App.Sources.ZONES.getSourceChangeFromLocation();
    assertEquals("carcassonne", App.Sources.ZONES.getSourceFromLocation());
    prefs.edit().putFloat("latitude", 50.45f).putFloat("longitude", 3.95f).commit();
    // Moving to the second point switches the zone; "mons" sits at index 0, as in `ZONES.get()`.
    assertEquals("mons", App.Sources.ZONES.getSourceFromLocation());
    assertEquals(0, App.Sources.ZONES.indexOf("mons"));

    App.Sources.ZoneChange change = App.Sources.ZONES.getSourceChangeFromLocation();
    assertEquals("carcassonne", change.previousSource);
    assertEquals("mons", change.currentSource);
    // The change has been reported once, so a second call with no new move gives null.
    assertNull(App.Sources.ZONES.getSourceChangeFromLocation());
  }

  @Test
  public void theUpdateAnswerSaysWhetherTheOfflineDataIsOld() throws Exception {
    // With no offline package saved, the startup check flags no update and lists the server's
    // offline URLs and map versions.
    Updater.UpdateAvailableEvent answer = checkForUpdate();
    assertTrue(answer.startup);
    assertFalse(answer.update);
    assertEquals(server.url() + "/offline/mons.json", answer.urls.get("mons")[0]);
    assertEquals(1, (int) answer.mapVersions.get("carcassonne"));

    download("carcassonne", 1);
    download("mons", 1);
    // With both packages saved at version 1 the check flags an update; raising carcassonne to 2
    // clears it.
    assertTrue(checkForUpdate().update);
    download("carcassonne", 2);
    assertFalse(checkForUpdate().update);
  }

  private Updater.UpdateAvailableEvent checkForUpdate() throws Exception {
    events.clear();
    Events.MAIN.post(Updater.CheckForUpdateEvent.STARTUP);
    // Posts the startup check and polls the log the same way `request` does.
    Stubs.waitFor(() -> !events.isEmpty());
    return (Updater.UpdateAvailableEvent) events.get(0);
  }

  /** Saves the server's offline package of a source, as the version given. */
  private void download(String source, int version) throws Exception {
    // The server's offline JSON for that source, read as UTF-8.
    String text = new String(NetworkRequests.read(NetworkRequests.open(server.url() + "/offline/" + source + ".json", null, null)), "UTF-8");
    File file = Offline.DATA.getFile(source);
    // The offline folder may not exist yet in a fresh test.
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Only the "version" field is replaced; the rest is written as served.
      out.write(new org.json.JSONObject(text).put("version", version).toString().getBytes("UTF-8"));
    }
  }

  @Test
  public void offlineItemsAreReadFromTheOfflinePackage() throws Exception {
    download("carcassonne", 2);
    assertTrue(Offline.DATA.isAvailable());
    // An address the test expects to fail, so any item found must come from the offline package.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SERVER_URL", "http://localhost:9").commit();
    // Switches the data source; the finally switches back so later requests go online again.
    Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.OFFLINE);
    try {
      assertEquals("Basilica", ((Item) item("carcassonne", "carcassonne:/basilica")).getName());
      assertEquals(20, ((SideMenu.Detailed) item("carcassonne", "/")).getContent().size());
    } finally {
      Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.ONLINE);
    }
    // Back online with the failing address, the same item can no longer be fetched.
    assertFalse(request(events, "carcassonne", "carcassonne:/basilica").success);
  }

  @Test
  public void anItemComesBackFromItsBundle() throws Exception {
    Listing.Detailed visit = item("carcassonne", "carcassonne:/visit");
    // A round trip through a Bundle must keep the id and the count.
    Listing.Detailed copy = (Listing.Detailed) Bundleable.Extractor.fromBundle(visit.toBundle());
    assertEquals(visit.getFullId(), copy.getFullId());
    assertEquals(5, copy.getCount());
  }
}
