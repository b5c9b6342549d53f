/*
 * Tests the account features against the ContentServer: logging in and out, the user's lists,
 * refreshing a listing, chat, social visibility and analytics. Managers answer on `Events.DATA`,
 * where the EventLog collects events. The helpers clear that list, start a request with a creator
 * that turns the outcome into an event, then poll until a matching event shows. `login` is static
 * and shared with the screen tests, and `tearDown` disconnects so no logged-in user carries over.
 */
package fr.talrira.core.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import fr.talrira.Stubs;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Stubs.EventLog log = new Stubs.EventLog(Events.DATA);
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
    // Disconnecting also clears the stored account, as the first test checks.
    Account.Connection.MANAGER.disconnect();
  }

  /** Logs in as the account dialog does; the creator's event, once it came. */
  public static Object login(List<Object> events, String email, String password) throws Exception {
    // Static for reuse; the first event is returned whether success or failure, so callers test
    // its success flag.
    events.clear();
    Account.Connection.MANAGER.connect(email, password, new Requests.EventCreator<Account.User>() {
      public Events.Event success(int id, Account.User user) {
        return new Requests.ItemEvent<>(true, user, id);
      }

      public Events.Event failure(int id) {
        return new Requests.ItemEvent<Account.User>(false, null, id);
      }
    });
    Stubs.waitFor(() -> !events.isEmpty());
    return events.get(0);
  }

  private <T> T await(Class<T> type) throws Exception {
    // Matches by type, since other events such as the user info can land on the list first.
    Stubs.waitFor(() -> events.stream().anyMatch(type::isInstance));
    return type.cast(events.stream().filter(type::isInstance).findFirst().get());
  }

  private Listing.Detailed list(String kind) throws Exception {
    events.clear();
    // Every list is opened with the same creator, which wraps the listing in a DetailedEvent; a
    // failure gives no event, so `await` keeps polling.
    Requests.ItemEventCreator<Listing.Detailed> creator = new Requests.ItemEventCreator<Listing.Detailed>() {
      public Events.Event success(int id, Listing.Detailed listing) {
        return new Item.DetailedEvent(listing, null);
      }

      public Events.Event failure(int id) {
        return null;
      }
    };
    switch (kind) {
      case "bookmarks": Bookmarks.Data.MANAGER.request("carcassonne", "carcassonne:/bookmarks", "Bookmarks", true, creator); break;
      case "tickets": Tickets.Data.MANAGER.request("Tickets", true, creator); break;
      case "plannings": Plannings.Data.MANAGER.requestAll("Plannings", true, creator); break;
      case "alerts": Alerts.Data.MANAGER.request("Alerts", true, creator); break;
      // Any kind other than the four named ones opens the people list.
      default: People.Data.MANAGER.request("People", true, creator);
    }
    return (Listing.Detailed) await(Item.DetailedEvent.class).item;
  }

  private static Item.Overview first(Listing.Detailed listing) {
    // First entry of the first page.
    return listing.getPages().get(0).getContent().get(0);
  }

  @Test
  public void aUserLogsInWithTheRightPasswordOnlyAndLogsOut() throws Exception {
    // The wrong password fails and leaves no user.
    assertFalse(((Requests.ItemEvent<?>) login(events, "anne@example.org", "wrong")).success);
    assertNull(Account.Connection.MANAGER.getUser());

    assertTrue(((Requests.ItemEvent<?>) login(events, "anne@example.org", "cite1209")).success);
    // User details arrive on their own event after the login answer, so they are awaited before
    // the name is read.
    await(Account.GetUserInfoEvent.class);
    assertEquals("Anne Martin", Account.Connection.MANAGER.getUser().name);
    assertEquals("Anne Martin", new Account.ProfileImpl().getName());
    assertTrue(SocialStatus.Data.MANAGER.get().isVisibleToOthers());
    // The logged-in account is stored under the ACCOUNT preference, which disconnect removes.
    assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("ACCOUNT", "").contains("anne"));

    Account.Connection.MANAGER.disconnect();
    assertNull(Account.Connection.MANAGER.getUser());
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("ACCOUNT"));
  }

  @Test
  public void eachListOfTheUserComesAsAListing() throws Exception {
    login(events, "anne@example.org", "cite1209");
    assertEquals("Basilica", first(list("bookmarks")).getName());
    assertTrue(first(list("alerts")) instanceof Alert.Overview);
    Person.Overview bruno = (Person.Overview) first(list("people"));
    assertEquals("bruno", bruno.getUserId());
    // The people list holds the other user, not the logged-in one.
    assertFalse(bruno.isSelf());

    Plannings.PlanningOverview weekend = (Plannings.PlanningOverview) first(list("plannings"));
    events.clear();
    // Opening one planning fetches its own listing, here of two entries.
    Plannings.Data.MANAGER.request(weekend, new Requests.ItemEventCreator<Listing.Detailed>() {
      public Events.Event success(int id, Listing.Detailed listing) {
        return new Item.DetailedEvent(listing, null);
      }

      public Events.Event failure(int id) {
        return null;
      }
    });
    assertEquals(2, ((Listing.Detailed) await(Item.DetailedEvent.class).item).getCount());
  }

  @Test
  public void ticketsAreDownloadedWithTheirList() throws Exception {
    login(events, "anne@example.org", "cite1209");
    Ticket.Overview ticket = (Ticket.Overview) first(list("tickets"));
    // Tickets are downloaded with the list, so none is still downloading and the ticket file has
    // content.
    assertFalse(Tickets.Data.MANAGER.isDownloadingTickets());
    assertTrue(ticket.getFile().length() > 0);
  }

  @Test
  public void aListOpenedAgainRefreshesInPlace() throws Exception {
    login(events, "anne@example.org", "cite1209");
    Account.UserListing bookmarks = (Account.UserListing) list("bookmarks");
    // The listing is emptied by hand; `update` must refill the same object and announce it with a
    // NavigationEvent.
    bookmarks.setPages(new ArrayList<>());
    events.clear();
    bookmarks.update();
    assertEquals(bookmarks, await(Item.NavigationEvent.class).item);
    assertEquals(1, bookmarks.getCount());
  }

  @Test
  public void chatMessagesAreSentAndFetchedAndTheVisibilitySet() throws Exception {
    login(events, "anne@example.org", "cite1209");
    await(Account.GetUserInfoEvent.class);
    Person.Overview bruno = People.Data.MANAGER.getPerson("bruno", "Bruno", "Petit", null);
    // Registered only if absent; the chat manager may already be on the bus from an earlier test.
    if (!Events.DATA.isRegistered(Chat.Data.MANAGER))
      Events.DATA.register(Chat.Data.MANAGER);
    Chat.Data.MANAGER.send(Account.Connection.MANAGER.getUser(), bruno, "See you at the gate");
    List<String> sent = await(Chat.MessagesEvent.class).messages;
    // Each message reads as the sender's name, a colon and the text, with the newest last.
    assertEquals("Anne Martin: See you at the gate", sent.get(sent.size() - 1));

    events.clear();
    // Asking again returns the same messages for that person.
    Events.DATA.post(new Chat.UpdateEvent(Account.Connection.MANAGER.getUser(), bruno));
    Chat.MessagesEvent messages = await(Chat.MessagesEvent.class);
    assertEquals("bruno", messages.personUserId);
    assertEquals(sent, messages.messages);

    events.clear();
    // Success is answered with a GetUserInfoEvent, which the test awaits before reading the
    // visibility.
    SocialStatus.Data.MANAGER.set(false, new Requests.EventCreator<SocialStatus>() {
      public Events.Event success(int id, SocialStatus status) {
        return new Account.GetUserInfoEvent();
      }

      public Events.Event failure(int id) {
        return null;
      }
    });
    await(Account.GetUserInfoEvent.class);
    assertFalse(SocialStatus.Data.MANAGER.get().isVisibleToOthers());
  }

  @Test
  public void analyticsAreSentWhileLoopingOnly() throws Exception {
    int before = server.analytics.size();
    // While the looper runs, a navigation is recorded and sent.
    EventAnalytics.Instance.MANAGER.startLooper();
    Events.DATA.post(new Item.NavigationEvent((Item) first(list("alerts"))));
    // Advances the main looper by 61 seconds of simulated time so that any send due by then runs.
    ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
    Stubs.waitFor(() -> server.analytics.size() > before);
    // The sent text holds the item id with its slashes escaped as in JSON.
    assertTrue(server.analytics.get(before).contains("carcassonne:\\/alerts\\/works"));

    EventAnalytics.Instance.MANAGER.stopLooper();
    Events.DATA.post(new Item.NavigationEvent((Item) first(list("alerts"))));
    ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
    // Once the looper is stopped there is nothing to poll for; the pause gives a stray send time
    // to reach the server, and the count must still be `before + 1`.
    Thread.sleep(200);
    assertEquals(before + 1, server.analytics.size());
  }
}
