/*
 * Runs the app's startup sequence and then routes every item the user picks, through the Events
 * buses. onCreate and onResume start a chain of events: the root side menu is requested, then each
 * zone's root menu, and the results are gathered in mSideMenus. An optional startup banner comes
 * next, and then the first item is built into menu and main fragments on the
 * ConnectFragmentManager. After startup, Item.OverviewEvent picks an action by item type: it shows
 * a dialog, starts another activity, or sends a request whose result returns as Item.DetailedEvent
 * and is pushed as a new MainFragment. The fields mIntent, mNeedFirst, mRoot and mSideMenus carry
 * this state between callbacks, and onPause cancels requests still in flight, so onResume restarts
 * from whatever step was reached.
 */
package fr.talrira.ui.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import fr.talrira.BeaconService;
import fr.talrira.ConnectFragmentManager;
import fr.talrira.GCMReceiver;
import fr.talrira.GeoLocationService;
import fr.talrira.Talrira;
import fr.talrira.NotificationService;
import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.CameraPermissionActivity;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.SideMenuBuilder;
import fr.talrira.core.json.requests.Facebook;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.Updater;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alert;
import fr.talrira.core.types.Alerts;
import fr.talrira.core.types.Bookmarks;
import fr.talrira.core.types.Chat;
import fr.talrira.core.types.EventAnalytics;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Panorama;
import fr.talrira.core.types.Pdf;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Person;
import fr.talrira.core.types.Picture;
import fr.talrira.core.types.Pictures;
import fr.talrira.core.types.Plannings;
import fr.talrira.core.types.Postcard;
import fr.talrira.core.types.Profile;
import fr.talrira.core.types.Route;
import fr.talrira.core.types.Search;
import fr.talrira.core.types.SideMenu;
import fr.talrira.core.types.SocialStatus;
import fr.talrira.core.types.Ticket;
import fr.talrira.core.types.Tickets;
import fr.talrira.core.types.Video;
import fr.talrira.core.types.Web;
import fr.talrira.ui.R;
import fr.talrira.ui.animations.AnimationHelper;
import fr.talrira.ui.animations.ReversingRotationYAnimation;
import fr.talrira.ui.fragments.AccountLoginFragment;
import fr.talrira.ui.fragments.AlertFragment;
import fr.talrira.ui.fragments.ChatFragment;
import fr.talrira.ui.fragments.ChatVisibleFragment;
import fr.talrira.ui.fragments.DownloadFragment;
import fr.talrira.ui.fragments.EmptyFragment;
import fr.talrira.ui.fragments.EmptyMenuFragment;
import fr.talrira.ui.fragments.ExitFragment;
import fr.talrira.ui.fragments.FacebookLoginFragment;
import fr.talrira.ui.fragments.MainFragment;
import fr.talrira.ui.fragments.MenuFragment;
import fr.talrira.ui.fragments.MenusFragment;
import fr.talrira.ui.fragments.NotificationFragment;
import fr.talrira.ui.fragments.OptionsFragment;
import fr.talrira.ui.fragments.PointOfInterestFragment;
import fr.talrira.ui.fragments.PolicyChangeFragment;
import fr.talrira.ui.fragments.RatingStoreFragment;
import fr.talrira.ui.fragments.UpdateFragment;
import fr.talrira.ui.fragments.ZoneChangeFragment;
import fr.talrira.ui.widgets.MainDrawerLayout;
import fr.talrira.ui.widgets.MenuEventTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AbstractActivity {
   /**
    * Deep link or notification intent waiting to be processed; handleNewIntent takes it and sets
    * it back to null, so each intent is acted on at most once.
    */
   private Intent mIntent = null;

   /**
    * A single listener that onBackPressed asks before it touches the drawers or the back stack;
    * setting a new one replaces the old one.
    */
   private OnBackPressedListener mOnBackPressedListener = null;

   /**
    * Startup views: child 1 holds the banner (it may still be a ViewStub) and the last child holds
    * the real content, which is shown once startup ends or state is restored.
    */
   private ViewFlipper mStartupFlipper;

   /**
    * Root side menu of the current source; saved in onSaveInstanceState. While it is null,
    * onResume starts the whole startup chain again from ActivityStartedEvent.
    */
   private SideMenu.Detailed mRoot = null;
   /**
    * Stays true until the first item is shown or fragments are restored; while true, incoming
    * intents are only stored and not handled.
    */
   private boolean mNeedFirst = true;

   /**
    * True when onCreate received saved state; it travels through every startup event so the update
    * check and the menu hint run only on a fresh launch.
    */
   private boolean mRecreated = false;
   /**
    * Startup menus: slot 0 is the root menu and slots 1..n are the zones, in the order of
    * App.Sources.ZONES; set back to null once FirstItemEvent takes them.
    */
   private SideMenu.Detailed[] mSideMenus = null;

   /**
    * Wraps the fragment back stack and the dialog host; its state is written to the saved bundle
    * under FRAGMENT_MANAGER.
    */
   private ConnectFragmentManager mFragmentManager = null;

   @Override
   protected void onNewIntent(Intent intent) {
      // Opens the intent at once only when startup is done and the activity is registered on DATA
      // (between onResume and onPause); otherwise onResume or FirstItemEvent picks up the stored
      // intent later.
      super.onNewIntent(intent);

      mIntent = intent;

      if (!mNeedFirst && Events.DATA.isRegistered(this)) {
         handleNewIntent();
      }
   }

   private void handleNewIntent() {
      // The field is read and cleared before any work, so a later onResume or FirstItemEvent
      // cannot process the same intent again.
      Intent intent = mIntent;

      if (intent == null) {
         return;
      }

      mIntent = null;

      // An intent with no data URI is dropped, and it is already cleared.
      Uri uri = intent.getData();

      if (uri == null) {
         return;
      }

      // Four URI forms are told apart: host equal to the package name opens the account, scheme
      // "chat" opens a conversation, http or the app scheme with host _redirect opens a content
      // path, and anything else is taken as a notification full id shaped "source:path".
      if (getPackageName().equals(uri.getHost())) {
         // Account open through app scheme.

         Account.Overview overview = Account.Connection.MANAGER.getOverview();
         // The URI goes along as the redirect, and the Item.DetailedEvent handler hands it to
         // AccountLoginFragment as REDIRECT_URI.
         Account.Detailed detailed = Account.Connection.MANAGER.getDetailed(overview);

         Events.DATA.post(new Item.DetailedEvent(detailed, null, null, uri, false));
      } else if ("chat".equals(uri.getScheme())) {
         // Opening chat through app scheme.

         String contactId = uri.getAuthority();
         String avatarUrl = uri.getQueryParameter("avatar");
         String firstName = uri.getQueryParameter("firstname");
         String lastName = uri.getQueryParameter("lastname");

         Person.Overview overview = People.Data.MANAGER.getPerson(contactId, firstName, lastName, avatarUrl);

         // Handled by the Item.OverviewEvent handler, whose Person branch opens or refreshes the
         // chat dialog.
         Events.DATA.post(new Item.OverviewEvent(overview, null, false));
      } else if ("http".equals(uri.getScheme()) || ("app-talrira-mons".equals(uri.getScheme()) && "_redirect".equals(uri.getHost()))) {
         // Opening link through app scheme.

         String targetFullId;

         String targetSource;

         // The handling component decides the source, because several entry components can deliver
         // the same URI form.
         String className = intent.getComponent().getClassName();

         // Components whose class name ends with UrlHandler use the current source. Others take
         // the text after the last '-', so a name ending "-mons" gives "mons"; with no '-',
         // lastIndexOf returns -1 and the whole name is used.
         if (className.endsWith("UrlHandler")) {
            targetSource = App.get().getSource();
         } else {
            // The source is the suffix of the handling component's class name.
            targetSource = className.substring(className.lastIndexOf('-') + 1);
         }

         // Removes one trailing slash: "/events/" becomes "/events" and "/" becomes "".
         String targetPath = uri.getPath().replaceAll("/$", "");

         if ("app-talrira-mons".equals(uri.getScheme())) {
            // replace removes every "/mons" in the path, so "/mons/events" becomes "/events".
            targetPath = targetPath.replace("/mons", "");
         }

         // A path of zero or one character, such as the "" left from "/", falls back to the
         // source's home page, for example "mons:/home".
         if (targetPath.length() < 2) {
            targetFullId = targetSource + ":/home";
         } else {
            // Otherwise the id is the source and path joined by a colon, for example
            // "mons:/events".
            targetFullId = targetSource + ":" + targetPath;
         }

         // On success the item is posted with the URI as redirect; on failure only a FailureEvent
         // is posted, and that is logged.
         Version.CURRENT.requestItem(targetSource, null, targetFullId, new Requests.ItemEventCreator<Item.Detailed>() {
            @Override
            public Item.DetailedEvent success(int requestId, Item.Detailed item) {
               return new Item.DetailedEvent(item, null, null, uri, false);
            }

            @Override
            public Events.Event failure(int requestId) {
               return new FailureEvent(targetFullId);
            }
         });
      } else {
         // Opening link from notification action.

         String message = intent.getStringExtra("NOTIFICATION_MESSAGE");
         // The whole URI string is used as the item full id; its source is the text before the
         // first colon.
         String detailsFullId = uri.toString();

         // No connectivity and no offline data.
         if (!ConnectivityReceiver.Connectivity.MANAGER.isConnected() && !Offline.DATA.isAvailable()) {
            // With no network and no offline data nothing can load, so the message is shown again
            // as a system notification that keeps the same target id.
            GCMReceiver.showPushNotification(this, getString(R.string.app_name), message, detailsFullId);
            return;
         }

         // Show message
         if (message != null && !message.isEmpty()) {
            // The message is shown in a dialog before the item is requested, so it appears even if
            // the item later fails to load.
            NotificationFragment fragment = new NotificationFragment();

            Bundle arguments = new Bundle();
            arguments.putString("NOTIFICATION_MESSAGE", message);
            fragment.setArguments(arguments);

            FragmentManager fragmentManager = mFragmentManager.getChildFragmentManager();

            fragment.show(fragmentManager, "NOTIFICATION_DIALOG");
         }

         boolean fromNotification = intent.getBooleanExtra("NOTIFICATION", false);
         if (fromNotification) {
            // Records when this notification was opened, under a key with slashes turned into
            // underscores, for example "mons:/a/b" gives "NOTIFICATION_mons:_a_b".
            String notificationPreferenceKey = "NOTIFICATION_" + detailsFullId.replaceAll("/", "_");

            PreferenceManager
                  .getDefaultSharedPreferences(this)
                  .edit().putLong(notificationPreferenceKey, System.currentTimeMillis())
                  .apply();
         }

         String detailsSource = detailsFullId.substring(0, detailsFullId.indexOf(':'));

         // A source other than the current one is accepted only if it matches a zone label;
         // otherwise the intent is dropped without feedback.
         if (!detailsSource.equals(App.get().getSource())) {
            boolean found = false;

            for (SideMenu.Zone zone : App.Sources.ZONES.get()) {
               if (detailsSource.equals(zone.label)) {
                  found = true;
                  break;
               }
            }

            if (!found) {
               // Unfound source.
               return;
            }
         }

         // This request gives no redirect or parent, so the item is pushed like a normal
         // navigation.
         Version.CURRENT.requestItem(detailsSource, null, detailsFullId,
               new Requests.ItemEventCreator<Item.Detailed>() {
                  @Override
                  public Item.DetailedEvent success(int requestId, Item.Detailed item) {
                     return new Item.DetailedEvent(item, null);
                  }

                  @Override
                  public Events.Event failure(int requestId) {
                     return new FailureEvent(detailsFullId);
                  }
               }
         );
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle savedInstanceState) {
      // super runs first so the framework's own entries are in the bundle handed to App.save.
      super.onSaveInstanceState(savedInstanceState);

      savedInstanceState.putBundle("FRAGMENT_MANAGER", mFragmentManager.toBundle());

      if (null != mRoot) {
         savedInstanceState.putBundle("ROOT", mRoot.toBundle());
      }

      // The whole bundle is given to App.save and replaced by a single STATE_ID string; onCreate
      // reverses this with App.restore before super.onCreate reads the state.
      String stateId = App.get().save(savedInstanceState);
      savedInstanceState.clear();
      savedInstanceState.putString("STATE_ID", stateId);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Restoring must happen before super.onCreate, because the framework reads its fragment
      // state from this same bundle.
      if (null != savedInstanceState) {
         String stateId = savedInstanceState.getString("STATE_ID");
         Bundle restoredInstanceState = App.get().restore(stateId);

         // The bundle is emptied even when restore returns null; it stays non-null, so mRecreated
         // is still true but no fragments come back and normal startup runs.
         savedInstanceState.clear();

         if (null != restoredInstanceState) {
            savedInstanceState.putAll(restoredInstanceState);

            // putAll has already copied the entries, so clearing the restored bundle does not
            // affect savedInstanceState.
            restoredInstanceState.clear();
         }
      }

      super.onCreate(savedInstanceState);

      setContentView(R.layout.main);

      getWindow().setBackgroundDrawable(null);

      ImageView splash = null;

      // If the R field lookup throws NoSuchFieldError, splash stays null and the logo step is
      // skipped.
      try {
         splash = (ImageView) findViewById(R.id.splash_logo);
      } catch (NoSuchFieldError e) {
         e.printStackTrace();
      }

      if (null != splash) {
         // getIdentifier returns 0 when the package has no drawable with that name; the layout's
         // image is then kept.
         int id = getResources().getIdentifier("ic_app_512px", "drawable", getPackageName());
         if (0 != id) {
            splash.setImageResource(id);
         }
      }

      mStartupFlipper = (ViewFlipper) findViewById(R.id.startup_flipper);

      // Registering here lets startup events posted before onResume reach this activity; onResume
      // registers again only if onPause removed it.
      Events.MAIN.register(this);
      Events.DATA.register(this);

      mRecreated = (null != savedInstanceState);

      // On recreation the fragment manager rebuilds its stack from the saved bundle; on a fresh
      // start it gets null.
      mFragmentManager = new ConnectFragmentManager(this, (mRecreated ? savedInstanceState.getBundle("FRAGMENT_MANAGER") : null));

      if (mRecreated) {
         Collection<?> fragments = mFragmentManager.getFragments();

         // Restored fragments mean startup already happened: the content child is shown, mRoot is
         // taken back and mNeedFirst is cleared, so onResume goes straight to intent handling.
         if (null != fragments && !fragments.isEmpty()) {
            int flipperCount = mStartupFlipper.getChildCount();
            int lastView = flipperCount - 1;

            View lastChild = mStartupFlipper.getChildAt(lastView);
            lastChild.setVisibility(View.VISIBLE);
            mStartupFlipper.setDisplayedChild(lastView);

            mRoot = (SideMenu.Detailed) Bundleable.Extractor.fromBundle(savedInstanceState.getBundle("ROOT"));
            mNeedFirst = false;

            return;
         }
      }

      // The launch intent is kept for later and is handled only after the first item is shown.
      mIntent = getIntent();
   }

   public void setOnBackPressedListener(OnBackPressedListener listener) {
      mOnBackPressedListener = listener;
   }

   @Override
   public void onBackPressed() {
      // Back first leaves fullscreen, then asks the listener, then closes the right drawer, then
      // the left one, and only then pops the stack.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         View view = getWindow().getDecorView();
         int visibility = view.getSystemUiVisibility();

         if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
            // Only the fullscreen bit is cleared and the other visibility flags are kept; the
            // listener set in the navigation handler then shows the action bar again.
            view.setSystemUiVisibility(visibility & (~View.SYSTEM_UI_FLAG_FULLSCREEN));

            return;
         }
      }

      if (null != mOnBackPressedListener) {
         // A true return uses up the back press; false lets the drawers and the stack handle it.
         if (mOnBackPressedListener.onBackPressed()) {
            return;
         }
         // Else allow the event to fall through.
      }

      MainDrawerLayout drawerLayout = (MainDrawerLayout) findViewById(R.id.drawer);

      if (null != drawerLayout) {
         if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);

            return;
         } else if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);

            return;
         }
      }

      // A count of -1 ends the activity, 0 shows the exit dialog instead of leaving, and any
      // positive count pops one entry.
      int count = mFragmentManager.getStackEntryCount();

      if (count < 1) {
         if (-1 == count) {
            finish();
         } else {
            FragmentManager v4FragmentManager = mFragmentManager.getChildFragmentManager();

            ExitFragment fragment = new ExitFragment();
            fragment.show(v4FragmentManager, "EXIT_DIALOG");
         }
      } else {
         mFragmentManager.popBackStack();
      }

   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   protected void onStart() {
      super.onStart();

      // Schedules GeoLocationService every 600000 ms, which is ten minutes, with the first run ten
      // minutes from now. Cancelling the matching PendingIntent first (same request code 42 and
      // intent) restarts that delay on every onStart.
      Intent intent = new Intent(this, GeoLocationService.class);
      PendingIntent pi = PendingIntent.getService(this, 42, intent, 0);
      AlarmManager scheduler = (AlarmManager) getSystemService(ALARM_SERVICE);
      long now = System.currentTimeMillis();

      scheduler.cancel(pi);
      // AlarmManager.RTC does not wake the device, and the inexact variant lets the system batch
      // deliveries.
      scheduler.setInexactRepeating(AlarmManager.RTC, 600000 + now, 600000, pi);
   }

   @Override
   protected void onResume() {
      // Location updates are active only between onResume and onPause.
      Locations.LISTENER.register();
      super.onResume();

      EventAnalytics.Instance.MANAGER.startLooper();

      if (!Events.MAIN.isRegistered(this)) {
         Events.MAIN.register(this);
      }
      // Both buses are registered again because onPause unregisters them.
      if (!Events.DATA.isRegistered(this)) {
         Events.DATA.register(this);
      }

      // No connectivity and no offline data.
      if (!ConnectivityReceiver.Connectivity.MANAGER.isConnected() && !Offline.DATA.isAvailable()) {
         // NONE makes the DataSourceSelectionEvent handler open BrokenDataSourceActivity or
         // NoDataActivity.
         Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.NONE);
      }

      Events.MAIN.post(new Talrira.MainActivityRunningEvent(true));

      // onPause cancels all requests, so this resumes startup from the furthest step reached: no
      // root means request it, a root without a first item means replay RootItemEvent with request
      // id 0, and finished startup means handle the pending intent.
      if (null == mRoot) {
         Events.MAIN.post(new ActivityStartedEvent(mRecreated));
      } else if (mNeedFirst) {
         Events.MAIN.post(new RootItemEvent(true, mRoot, 0, mRecreated));
      } else {
         handleNewIntent();
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
         if (!prefs.getBoolean("RATING_ALREADY", false)) {
            // The rating dialog appears once the cooldown (default 20) has dropped to 0 or below;
            // it drops by one per faceted listing opened, so the twentieth such listing reaches 0.
            // The tag check stops a second copy when the app resumes with the dialog already
            // shown.
            int cooldown = prefs.getInt("RATING_COOLDOWN", 20);
            FragmentManager v4FragmentManager = mFragmentManager.getChildFragmentManager();

            if (cooldown <= 0 && null == v4FragmentManager.findFragmentByTag("RATING_STORE_FRAGMENT")) {
               RatingStoreFragment fragment = new RatingStoreFragment();

               fragment.show(v4FragmentManager, "RATING_STORE_FRAGMENT");
            }
         }
      }
   }

   @Override
   protected void onPause() {
      // Stops analytics and cancels every outstanding request, which also drops any startup
      // response still in flight; onResume restarts that step.
      EventAnalytics.Instance.MANAGER.stopLooper();
      Events.MAIN.post(new Talrira.MainActivityRunningEvent(false));
      Version.CURRENT.cancelAllRequests();
      Events.MAIN.unregister(this);
      Events.DATA.unregister(this);

      Locations.LISTENER.unregister();

      super.onPause();
   }

   /**
    * Click entry point for the layout; the view argument is not used.
    */
   public void toggleOptionsDrawer(View myButton) {
      this.toggleOptionsDrawer();
   }

   /**
    * Opening the right drawer first closes the left one, so at most one drawer is open at a time.
    */
   private void toggleOptionsDrawer() {
      MainDrawerLayout drawerLayout = (MainDrawerLayout) findViewById(R.id.drawer);

      if (null != drawerLayout) {
         if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
         } else {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
               drawerLayout.closeDrawer(Gravity.LEFT);
            }

            drawerLayout.openDrawer(Gravity.RIGHT);
            drawerLayout.touchRight();
         }
      }
   }

   /**
    * Before opening the left menu, a location-based zone change takes priority: the
    * ZoneChangeFragment dialog is shown and the drawer stays closed.
    */
   public void toggleMenuDrawer(View myButton) {
      MainDrawerLayout drawerLayout = (MainDrawerLayout) findViewById(R.id.drawer);

      if (null != drawerLayout) {
         if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
         } else {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
               drawerLayout.closeDrawer(Gravity.RIGHT);
            }

            App.Sources.ZoneChange zoneChange = App.Sources.ZONES.getSourceChangeFromLocation();

            if (null != zoneChange) {
               ZoneChangeFragment fragment = new ZoneChangeFragment();

               Bundle arguments = new Bundle();

               // Both the previous and the current source go into the dialog's arguments.
               ZoneChangeFragment.saveToBundle(arguments, zoneChange.previousSource, zoneChange.currentSource);
               fragment.setArguments(arguments);

               FragmentManager v4FragmentManager = mFragmentManager.getChildFragmentManager();

               fragment.show(v4FragmentManager, "ZONE_CHANGE_DIALOG");
            } else {
               drawerLayout.openDrawer(Gravity.LEFT);
            }
         }
      }
   }

   /**
    * Called after the first item on a fresh start, to hint at the left drawer.
    */
   public void hintMenuDrawer() {
      MainDrawerLayout drawerLayout = (MainDrawerLayout) findViewById(R.id.drawer);

      if (null != drawerLayout) {
         drawerLayout.hintLeft();
      }
   }

   /**
    * Called when a listing with facets is pushed, to hint at the options drawer.
    */
   public void hintOptionDrawer() {
      MainDrawerLayout drawerLayout = (MainDrawerLayout) findViewById(R.id.drawer);

      if (null != drawerLayout) {
         drawerLayout.hintRight();
      }
   }

   /**
    * Colors the action bar for the item's source and sets its title; it runs for each navigation
    * event.
    */
   public void onEventMainThread(Item.NavigationEvent event) {
      Item item = event.item;
      String source = item.getSource();

      final View actionBar = findViewById(R.id.action_bar);

      actionBar.setBackgroundColor(App.Colors.NAVIGATION_BACKGROUND.getColor(source));

      TextView title = (TextView) actionBar.findViewById(R.id.action_bar_title);
      title.setTextColor(App.Colors.NAVIGATION_FOREGROUND.getColor(source));

      if (item instanceof Listing.Detailed) {
         Listing.Detailed listing = (Listing.Detailed) item;

         // With displayCount set, the title shows points of interest plus the listing count, for
         // example 3 POIs and 12 entries give "Name (15)"; a total of 0 shows the name alone.
         if (listing.displayCount()) {
            int itemsCount = 0;

            Route.PointOfInterestItem[] pois = listing.getPois();
            int readableCount = listing.getCount();

            if (null != pois) {
               itemsCount += pois.length;
            }

            itemsCount += readableCount;

            if (itemsCount > 0) {
               setTitle(item.getName() + " (" + itemsCount + ")");
            } else {
               setTitle(item.getName());
            }
         } else {
            setTitle(item.getName());
         }
      } else {
         setTitle(item.getName());
      }

      ImageView optionsIcon = (ImageView) actionBar.findViewById(R.id.options_icon);
      optionsIcon.setColorFilter(App.Colors.NAVIGATION_FOREGROUND.getColor(source));

      TextView optionsCount = (TextView) actionBar.findViewById(R.id.options_count);
      // The count text uses the background color, inverted against the icon, which uses the
      // foreground color.
      optionsCount.setTextColor(App.Colors.NAVIGATION_BACKGROUND.getColor(source));

      ImageView indicator = (ImageView) actionBar.findViewById(R.id.action_bar_indicator);
      indicator.setColorFilter(App.Colors.NAVIGATION_FOREGROUND.getColor(source));

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         // The listener is set again on each navigation, replacing the last one; it hides the
         // action bar in fullscreen and posts FullScreenEvent so other components can react.
         actionBar.getRootView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
               boolean isFullscreen = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;

               actionBar.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);

               Events.MAIN.post(isFullscreen ? FullScreenEvent.ACTIVATED : FullScreenEvent.RESTORED);
            }
         });
      }
   }

   /**
    * Lets other components set the title; it goes through the same shrink-to-fit logic.
    */
   public void onEventMainThread(MainActivity.TitleEvent event) {
      setTitle(event.getTitle());
   }

   private void setTitle(String title) {
      TextView textView = (TextView) findViewById(R.id.action_bar).findViewById(R.id.action_bar_title);

      // Each call starts again at 18 dp, so an earlier shrink does not build up over later titles.
      textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

      Point point = new Point();
      getWindowManager().getDefaultDisplay().getSize(point);

      // The title may use the screen width minus 78 dp, the space left beside the title in the
      // action bar.
      float allowedWidth = point.x - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 78f, getResources().getDisplayMetrics());
      float stringWidth = textView.getPaint().measureText(title);

      if (stringWidth > allowedWidth) {
         // The size shrinks in proportion to the overflow but never below 80% of 18 dp. At density
         // 2 (36 px) with 564 px allowed, a 600 px title gets 33.8 px (94%), while an 800 px title
         // would get 25.4 px (70.5%) and is clamped to 28.8 px.
         float textSize = allowedWidth * textView.getTextSize() / stringWidth;
         float actualLossPercent = 100 * textSize / textView.getTextSize();

         if (actualLossPercent < 80) {
            textSize = 80 * textView.getTextSize() / 100;
         }
         textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      }
      textView.setText(title);
   }

   public void onEventMainThread(CallbackEvent event) {
      // Callbacks from request creators and the async ticket handler come through here, so they
      // run in the main-thread handler.
      event.callback.run();
   }

   public void onEventMainThread(final ActivityStartedEvent event) {
      // First step of startup: requests the root menu ("/") of the current source; the result
      // comes back as RootItemEvent with the recreated flag carried along.
      Version.CURRENT.requestItem(
            App.get().getSource(),
            null,
            "/",
            new Requests.ItemEventCreator<SideMenu.Detailed>() {
               @Override
               public Requests.ItemEvent<SideMenu.Detailed> success(int requestId, SideMenu.Detailed item) {
                  return new RootItemEvent(true, item, requestId, event.recreated);
               }

               @Override
               public Requests.ItemEvent<SideMenu.Detailed> failure(int requestId) {
                  return new RootItemEvent(false, null, requestId, event.recreated);
               }
            }
      );
   }

   public void onEventMainThread(final RootItemEvent event) {
      if (event.success) {
         mRoot = event.item;

         // If the device locale is not among the supported languages, the app switches to the
         // default language code.
         if (!App.Languages.SUPPORTED.contains(Locales.toCode(Locale.getDefault()))) {
            updateLocale(Locales.getDefaultCode());
         }

         Intent intent = new Intent(this, BeaconService.class);
         startService(intent);

         intent = new Intent(this, NotificationService.class);
         startService(intent);

         // Each zone's root menu is requested with its slot index, 1..n. On failure a placeholder
         // menu is built, so every slot is still filled and the completion check in ZoneRootEvent
         // can finish.
         SideMenu.Zone[] zones = App.Sources.ZONES.get();

         final int zoneCount = zones.length;

         int count = 0;

         mSideMenus = new SideMenu.Detailed[zoneCount + 1];

         if (zoneCount > 0) {
            for (final SideMenu.Zone zone : zones) {
               // Slot 0 holds the root menu, zones start at 1.
               final int index = ++count;

               Version.CURRENT.requestItem(
                     zone.label,
                     null,
                     "/",
                     new Requests.ItemEventCreator<SideMenu.Detailed>() {
                        @Override
                        public Requests.ItemEvent<SideMenu.Detailed> success(int requestId, SideMenu.Detailed item) {
                           return new ZoneRootEvent(true, item, requestId, event.recreated, index, zoneCount);
                        }

                        @Override
                        public Requests.ItemEvent<SideMenu.Detailed> failure(int requestId) {
                           SideMenu.Detailed item = SideMenuBuilder.createMissingSideMenu(zone);

                           return new ZoneRootEvent(false, item, requestId, event.recreated, index, zoneCount);
                        }
                     }
               );
            }
         }

         // The root goes into slot 0 through the same event path. Completion counts filled slots,
         // so the order in which zones and root arrive does not matter.
         Events.MAIN.post(new ZoneRootEvent(true, event.item, event.requestId, event.recreated, 0, zoneCount));
      } else if (Offline.DATA.isAvailable()) {
         // With offline data available, OFFLINE is selected and startup is started again as a
         // fresh launch.
         Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.OFFLINE);
         Events.MAIN.post(new ActivityStartedEvent(false));
      } else {
         Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.NONE);
      }
   }

   public void onEventMainThread(final ZoneRootEvent event) {
      // Stores the menu in its slot and counts the filled slots. With 2 zones the array has 3
      // slots and startup moves on only when the third arrives; a repeated event for the same slot
      // does not raise the count.
      mSideMenus[event.index] = event.item;

      int count = 0;

      for (SideMenu.Detailed item : mSideMenus) {
         if (null != item) {
            ++count;
         }
      }

      if (count > event.zones) {
         DisplayMetrics dm = getResources().getDisplayMetrics();
         int screenWidth = dm.widthPixels;
         int screenHeight = dm.heightPixels;

         // Flip transition around the screen center: the old view turns 0 to 90 degrees in 750 ms,
         // then the new one turns -90 to 0 after a 750 ms start offset, so the two halves run one
         // after the other over 1500 ms.
         Animation animationIn = new ReversingRotationYAnimation(
               -90,
               0,
               screenWidth / 2,
               screenHeight / 2,
               true
         );

         animationIn.setStartOffset(750L);
         animationIn.setDuration(750L);
         animationIn.setInterpolator(new LinearInterpolator());

         mStartupFlipper.setInAnimation(animationIn);

         Animation animationOut = new ReversingRotationYAnimation(
               0,
               90,
               screenWidth / 2,
               screenHeight / 2,
               true
         );

         animationOut.setDuration(750L);
         animationOut.setInterpolator(new LinearInterpolator());

         mStartupFlipper.setOutAnimation(animationOut);

         // The first item comes from the zone matching the location: slot zoneIndex + 1, first
         // content entry. If the lookup yields -1, the +1 selects slot 0, the root menu.
         String targetSource = App.Sources.ZONES.getSourceFromLocation();
         int zoneIndex = App.Sources.ZONES.indexOf(targetSource);

         final String targetFullId = ((Item.Overview) mSideMenus[zoneIndex + 1].getContent().get(0)).getFullId();
         // The source is the part of the full id before the first colon.
         final String targetSourceFinal = targetFullId.substring(0, targetFullId.indexOf(':'));

         final Object bannerLinkTarget = App.Banner.STARTUP.getLinkTarget();
         final String bannerImageUrl = App.Banner.STARTUP.getImageUrl();

         // A banner is shown only when both a link target and an image URL are set; otherwise
         // startup goes straight to the first item.
         if (null != bannerLinkTarget && null != bannerImageUrl) {
            View view = mStartupFlipper.getChildAt(1);

            // The first use inflates the stub, and the inflated view takes its place in the
            // flipper at index 1.
            if (view instanceof ViewStub) {
               view = ((ViewStub) view).inflate();
            }

            final ImageView image = (ImageView) view.findViewById(R.id.startup_banner_image);
            // Called by the timer, by the close button, or by a banner tap. After the first call,
            // mDone blocks later calls, so postFirst runs once.
            final Runnable callback = new Runnable() {
               private boolean mDone = false;

               @Override
               public void run() {
                  // The timer, the banner and the close button each run this; the first item is
                  // requested once.
                  if (mDone) {
                     return;
                  }
                  mDone = true;
                  // The banner target is passed on only when a tap set the image tag to TRUE; it
                  // is then opened after the first item.
                  postFirst(targetSourceFinal, targetFullId, event.recreated, Boolean.TRUE.equals(image.getTag()) ? (String) bannerLinkTarget : null);
               }
            };

            final View close = view.findViewById(R.id.startup_banner_close);
            // The banner stays on screen for its configured duration plus 2000 ms, for example
            // 3000 ms gives 5000 ms before startup goes on by itself.
            final long duration = App.Banner.STARTUP.getDuration() + 2000L;

            // The listener registers on the IMAGE bus when it is created. It reacts only after
            // requestId has been set from requestWebBitmap's return value, which is the request
            // sized to the flipper.
            new BannerImageLoadListener() {
               @Override
               public void success(Bitmap bitmap) {
                  image.setImageBitmap(bitmap);

                  // A string target ending in ":/" points at a source root, so the banner is shown
                  // but cannot be tapped.
                  if (bannerLinkTarget instanceof String && ((String) bannerLinkTarget).endsWith(":/")) {
                     image.setEnabled(false);
                  } else {
                     image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           if (bannerLinkTarget instanceof Uri) {
                              // A Uri target opens in an outside viewer; the flipper stays on the
                              // banner until the timer fires or the close button is pressed.
                              Intent intent = new Intent(Intent.ACTION_VIEW, (Uri) bannerLinkTarget);

                              intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                              startActivity(intent);
                           } else {
                              image.setTag(Boolean.TRUE);
                              // The pending timer is removed before the callback runs directly.
                              image.removeCallbacks(callback);
                              callback.run();
                           }
                        }
                     });
                  }
                  // The timer is posted on the image view, so removeCallbacks on that view cancels
                  // it when the close button or a tap continues first.
                  image.postDelayed(callback, duration);
                  close.setVisibility(View.VISIBLE);
                  close.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                        image.removeCallbacks(callback);
                        callback.run();
                     }
                  });

                  // The banner child is shown only after the bitmap has been set, so an empty
                  // banner is never displayed.
                  mStartupFlipper.setDisplayedChild(1);
               }

               @Override
               public void failure() {
                  // If the bitmap fails, the banner is skipped and the first item is requested
                  // directly.
                  postFirst(targetSourceFinal, targetFullId, event.recreated, null);
               }
            }.requestId = Version.CURRENT.requestWebBitmap(App.Banner.STARTUP.getImageUrl(), mStartupFlipper.getWidth(), mStartupFlipper.getHeight(), false);
         } else {
            postFirst(targetSourceFinal, targetFullId, event.recreated, null);
         }
      }
   }

   /**
    * Requests the first item to display; the result, with the recreated flag and the optional
    * banner target, comes back as FirstItemEvent.
    */
   private void postFirst(String targetSource, String targetFullId, final boolean recreated, final String bannerFullId) {
      Version.CURRENT.requestItem(
            targetSource,
            null,
            targetFullId,
            new Requests.ItemEventCreator<Item.Detailed>() {
               @Override
               public Requests.ItemEvent<Item.Detailed> success(int requestId, Item.Detailed item) {
                  return new FirstItemEvent(true, item, requestId, recreated, bannerFullId);
               }

               @Override
               public Requests.ItemEvent<Item.Detailed> failure(int requestId) {
                  return new FirstItemEvent(false, null, requestId, recreated, bannerFullId);
               }
            }
      );
   }

   public void onEventMainThread(final FirstItemEvent event) {
      if (event.success) {
         SideMenu.Detailed[] menus = mSideMenus;
         // The startup menus are handed over once and the field is cleared, which marks the zone
         // phase as done.
         mSideMenus = null;

         MainFragment mainFragment = new MainFragment();
         mainFragment.setItem(event.item, null);

         // A fresh transaction uid is taken here; it suffixes the menu fragment's tag.
         String mainFragmentUid = App.Transactions.UID.next();

         FragmentTransaction transaction = mFragmentManager.beginTransaction();
         // A root menu with a single entry gets an empty menu fragment. If there are no zones,
         // only the root menu is shown; otherwise every slot, root and zones, goes into a
         // multi-menu fragment.
         if (menus[0].getContent().size() == 1) {
            transaction.add(R.id.menu_fragment, new EmptyMenuFragment(), "FRAGMENT_MENU" + mainFragmentUid).commit();
         } else {
            if (menus.length == 1) {
               MenuFragment menuFragment = new MenuFragment();

               menuFragment.setItem(menus[0], null);

               transaction.add(R.id.menu_fragment, menuFragment, "FRAGMENT_MENU" + mainFragmentUid).commit();
            } else {
               MenusFragment menusFragment = new MenusFragment();

               menusFragment.setItems(menus);

               transaction.add(R.id.menu_fragment, menusFragment, "FRAGMENT_MENUS" + mainFragmentUid).commit();
            }
         }

         Fragment facetsFragment;

         // The options drawer gets real content only for a listing with at least one facet; every
         // other item gets an empty placeholder.
         if (event.item instanceof Listing.Detailed) {
            if (((Listing.Detailed) event.item).getFacets().size() > 0) {
               facetsFragment = new OptionsFragment();
            } else {
               facetsFragment = new EmptyFragment();
            }
         } else {
            facetsFragment = new EmptyFragment();
         }

         // The main fragment and its facets fragment are pushed together as one stack entry.
         mFragmentManager.push(mainFragment, facetsFragment);

         // The update check runs only on a fresh, online launch, not after recreation.
         if (ConnectivityReceiver.Connectivity.MANAGER.isConnected() && !event.recreated) {
            Events.MAIN.post(Updater.CheckForUpdateEvent.STARTUP);
         }

         int flipperCount = mStartupFlipper.getChildCount();
         int lastView = flipperCount - 1;

         View lastChild = mStartupFlipper.getChildAt(lastView);
         lastChild.setVisibility(View.VISIBLE);
         // Switching to the last flipper child reveals the app, and clearing mNeedFirst lets
         // onNewIntent handle later intents right away.
         mStartupFlipper.setDisplayedChild(lastView);
         mNeedFirst = false;

         if (!event.recreated) {
            hintMenuDrawer();
         }

         // A tapped startup banner is opened as its own item on top of the first item; a failure
         // is only logged.
         if (null != event.bannerFullId) {
            final int pos = event.bannerFullId.indexOf(':');
            final String bannerSource = event.bannerFullId.substring(0, pos);

            Version.CURRENT.requestItem(
                  bannerSource,
                  null,
                  event.bannerFullId,
                  new Requests.ItemEventCreator<Item.Detailed>() {
                     @Override
                     public Item.DetailedEvent success(int requestId, Item.Detailed item) {
                        return new Item.DetailedEvent(item, null, null, null, false);
                     }

                     @Override
                     public FailureEvent failure(int requestId) {
                        return new FailureEvent(event.bannerFullId);
                     }
                  }
            );
         }

         try {
            String currentSource = App.get().getSource();
            String termsDate = App.API.DATE_USER_TERMS.get(currentSource);

            // The policy dialog appears when the source's published terms date differs from the
            // last one viewed. Any exception here is only logged, so startup still finishes.
            if (null != termsDate && !termsDate.equals(App.get().getViewDateUserTerms())) {
               FragmentManager v4FragmentManager = mFragmentManager.getChildFragmentManager();

               PolicyChangeFragment fragment = new PolicyChangeFragment();
               fragment.show(v4FragmentManager, "POLICY_CHANGE_DIALOG");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
         if (!prefs.getBoolean("RATING_ALREADY", false)) {
            int cooldown = prefs.getInt("RATING_COOLDOWN", 20);

            // On a fresh start the rating dialog can appear straight away once the cooldown has
            // reached zero.
            if (cooldown <= 0) {
               FragmentManager v4FragmentManager = mFragmentManager.getChildFragmentManager();

               RatingStoreFragment fragment = new RatingStoreFragment();
               fragment.show(v4FragmentManager, "RATING_STORE_FRAGMENT");
            }
         }
      } else if (Offline.DATA.isAvailable()) {
         // Error with network or server
         Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.OFFLINE);
      } else {
         Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.NONE);
      }

      // Runs after both success and failure, so a launch or notification intent is still handled.
      if (null != mIntent) {
         handleNewIntent();
      }

      // After 4000 ms the chat menu entry receives the value -1, the same value posted when user
      // info arrives.
      new Handler(Looper.getMainLooper()).postDelayed(
            new Runnable() {
               @Override
               public void run() {
                  Events.DATA.post(new MenuEventTextView.Event("MENU_CHAT_EVENT_KEY", (short) -1));
               }
            },
            4000
      );

      // The BEACON bus gets the dialog host so beacon handling can show its own dialogs.
      Events.BEACON.post(new BeaconStartEvent(mFragmentManager.getChildFragmentManager()));
   }

   /**
    * Picks an action by item type. Most branches end with return: they show a dialog, start an
    * activity, or send a type-specific request. Web, Pdf and Postcard fall through to the generic
    * request when their activity cannot start, and People does so for a logged-out, online,
    * followable person. The success and failure Runnables run directly, or are posted as
    * CallbackEvent from request callbacks.
    */
   public void onEventMainThread(final Item.OverviewEvent event) {
      final Item.Overview item = event.item;

      // A missing item only reports failure.
      if (item instanceof Item.Missing) {
         if (null != event.failure) {
            event.failure.run();
         }

         return;
      } else if (item instanceof Route.PointOfInterest.POIOverview) {
         Route.PointOfInterest.POIOverview poiOverview = (Route.PointOfInterest.POIOverview) item;
         Route.PointOfInterest pointOfInterest = poiOverview.getPointOfInterest();

         Bundle arguments = new Bundle();
         // A point of interest opens in a dialog without any network request.
         PointOfInterestFragment.saveToBundle(arguments, poiOverview, pointOfInterest.getId(), false);

         PointOfInterestFragment fragment = new PointOfInterestFragment();
         fragment.setArguments(arguments);

         if (null != event.success) {
            event.success.run();
         }

         FragmentManager v4FragmentManager = mFragmentManager.getChildFragmentManager();
         fragment.show(v4FragmentManager, "POI_DIALOG");

         return;
      } else if (item instanceof Web.Prebuilt) {
         Web.Prebuilt prebuilt = (Web.Prebuilt) item;

         // A prebuilt web page that needs an account asks for login when no user is connected;
         // otherwise it is posted as already detailed, with no request.
         if (prebuilt.needsAccount() && null == Account.Connection.MANAGER.getUser()) {
            if (null != event.success) {
               event.success.run();
            }
            Events.MAIN.post(new LoginRequiredEvent(prebuilt));
         } else {
            if (null != event.success) {
               event.success.run();
            }
            Events.DATA.post(new Item.DetailedEvent(prebuilt, event.parent, event.clear));
         }

         return;
      } else if (item instanceof Web.Overview) {
         Web.Overview web = (Web.Overview) item;

         // When getIntent gives null or startActivity throws, the code goes on to request the item
         // generically.
         Intent intent = Web.Utils.getIntent(web.getUrl());

         if (null != intent) {
            try {
               if (null != event.success) {
                  event.success.run();
               }
               startActivity(intent);

               return;
            } catch (Exception e) {
               // Fall through to the item request below.
            }
         }
      } else if (item instanceof Pdf.Overview) {
         Pdf.Overview pdf = (Pdf.Overview) item;

         Intent intent = Pdf.Utils.getIntent(pdf.getPdfUrl());

         try {
            if (null != event.success) {
               event.success.run();
            }
            startActivity(intent);

            return;
         } catch (Exception e) {
            // Fall through to the item request below.
         }
      } else if (item instanceof Postcard.Overview) {
         // Postcards need the camera. Without the permission, CameraPermissionActivity is started
         // as a new task and the failure callback runs.
         int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

         if (permission == PackageManager.PERMISSION_GRANTED) {
            Postcard.Overview postcard = (Postcard.Overview) item;

            Intent intent = new Intent(this, PostcardActivity.class);
            intent.putExtra("url", postcard.getPostcardFramesUrl());
            try {
               if (null != event.success) {
                  event.success.run();
               }
               startActivity(intent);

               return;
            } catch (Exception e) {
               // Fall through to the item request below.
            }
         } else {
            Intent intent = new Intent(this, CameraPermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            try {
               if (null != event.failure) {
                  event.failure.run();
               }
               startActivity(intent);

               return;
            } catch (Exception e) {
               // Fall through to the item request below.
            }
         }
      } else if (item instanceof Picture.Overview) {
         String[] paths;
         String[] captions;

         // Inside a listing, the gallery holds every picture on all pages of the parent, for
         // example 6 entries for 2 pages of 3, with paths and captions kept in the same order.
         if (event.parent instanceof Listing.Detailed) {
            List<String> pathsList = new ArrayList<>();
            List<String> captionsList = new ArrayList<>();

            for (Listing.Detailed.Page page : ((Listing.Detailed) event.parent).getPages()) {
               for (Item.Overview overview : page.getContent()) {
                  if (overview instanceof Picture.Overview) {
                     final Picture.Overview picture = (Picture.Overview) overview;

                     pathsList.add(picture.getPictureUrl());
                     captionsList.add(picture.getName());
                  }
               }
            }

            paths = pathsList.toArray(new String[pathsList.size()]);
            captions = captionsList.toArray(new String[captionsList.size()]);
         } else {
            // Outside a listing, the gallery holds only the chosen picture.
            Picture.Overview picture = (Picture.Overview) item;

            paths = new String[1];
            captions = new String[1];

            paths[0] = picture.getPictureUrl();
            captions[0] = picture.getName();
         }

         Intent intent = new Intent(this, PicturesActivity.class);
         intent.putExtra("URLS", paths);
         intent.putExtra("NAMES", captions);

         if (null != event.success) {
            event.success.run();
         }

         startActivity(intent);

         return;
      } else if (item instanceof Account.Logout.Overview) {
         // Logout disconnects at once, reports success and resets the chat menu entry to 0.
         Account.Connection.MANAGER.disconnect();

         if (null != event.success) {
            Events.MAIN.post(new CallbackEvent(event.success));
         }

         Events.DATA.post(new MenuEventTextView.Event("MENU_CHAT_EVENT_KEY", (short) 0));

         return;
      } else if (item instanceof Bookmarks.Overview) {
         // Bookmarks, tickets and plannings follow the same rule: logged out and online opens the
         // login dialog, logged out and offline shows a toast and fails, and logged in requests
         // the data and posts the listing as Item.DetailedEvent.
         if (null == Account.Connection.MANAGER.getUser()) {
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
               if (null != event.success) {
                  event.success.run();
               }
               Events.MAIN.post(new LoginRequiredEvent(item));
            } else {
               Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show();
               if (null != event.failure) {
                  Events.MAIN.post(new CallbackEvent(event.failure));
               }
            }
         } else {
            Bookmarks.Data.MANAGER.request(
                  item.getSource(),
                  item.getFullId(),
                  item.getName(),
                  true,
                  new Requests.ItemEventCreator<Listing.Detailed>() {
                     @Override
                     public Item.DetailedEvent success(int requestId, Listing.Detailed item) {
                        if (null != event.success) {
                           Events.MAIN.post(new CallbackEvent(event.success));
                        }
                        return new Item.DetailedEvent(item, event.parent, event.clear);
                     }

                     @Override
                     public Events.Event failure(int requestId) {
                        if (null != event.failure) {
                           Events.MAIN.post(new CallbackEvent(event.failure));
                        }
                        return new FailureEvent(item.getFullId());
                     }
                  }
            );
         }

         return;
      } else if (item instanceof Tickets.Overview) {
         // Same login rule as bookmarks; the ticket list is requested by the item's name.
         if (null == Account.Connection.MANAGER.getUser()) {
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
               if (null != event.success) {
                  event.success.run();
               }
               Events.MAIN.post(new LoginRequiredEvent(item));
            } else {
               Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show();
               if (null != event.failure) {
                  Events.MAIN.post(new CallbackEvent(event.failure));
               }
            }
         } else {
            Tickets.Data.MANAGER.request(
                  item.getName(),
                  true,
                  new Requests.ItemEventCreator<Listing.Detailed>() {
                     @Override
                     public Item.DetailedEvent success(int requestId, Listing.Detailed item) {
                        if (null != event.success) {
                           Events.MAIN.post(new CallbackEvent(event.success));
                        }
                        return new Item.DetailedEvent(item, event.parent, event.clear);
                     }

                     @Override
                     public Events.Event failure(int requestId) {
                        if (null != event.failure) {
                           Events.MAIN.post(new CallbackEvent(event.failure));
                        }
                        return new FailureEvent(item.getFullId());
                     }
                  }
            );
         }

         return;
      } else if (item instanceof Plannings.Overview) {
         // Same login rule; every planning is requested for this item.
         if (null == Account.Connection.MANAGER.getUser()) {
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
               if (null != event.success) {
                  event.success.run();
               }
               Events.MAIN.post(new LoginRequiredEvent(item));
            } else {
               Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show();
               if (null != event.failure) {
                  Events.MAIN.post(new CallbackEvent(event.failure));
               }
            }
         } else {
            Plannings.Data.MANAGER.requestAll(
                  item.getName(),
                  true,
                  new Requests.ItemEventCreator<Listing.Detailed>() {
                     @Override
                     public Item.DetailedEvent success(int requestId, Listing.Detailed item) {
                        if (null != event.success) {
                           Events.MAIN.post(new CallbackEvent(event.success));
                        }
                        return new Item.DetailedEvent(item, event.parent, event.clear);
                     }

                     @Override
                     public Events.Event failure(int requestId) {
                        if (null != event.failure) {
                           Events.MAIN.post(new CallbackEvent(event.failure));
                        }
                        return new FailureEvent(item.getFullId());
                     }
                  }
            );
         }

         return;
      } else if (item instanceof Plannings.PlanningOverview) {
         // Same login rule; only the chosen planning is requested.
         if (null == Account.Connection.MANAGER.getUser()) {
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
               if (null != event.success) {
                  event.success.run();
               }
               Events.MAIN.post(new LoginRequiredEvent(item));
            } else {
               Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show();
               if (null != event.failure) {
                  Events.MAIN.post(new CallbackEvent(event.failure));
               }
            }
         } else {
            Plannings.Data.MANAGER.request((Plannings.PlanningOverview) item, new Requests.ItemEventCreator<Listing.Detailed>() {
               @Override
               public Item.DetailedEvent success(int requestId, Listing.Detailed item) {
                  if (null != event.success) {
                     Events.MAIN.post(new CallbackEvent(event.success));
                  }
                  return new Item.DetailedEvent(item, event.parent, event.clear);
               }

               @Override
               public Events.Event failure(int requestId) {
                  if (null != event.failure) {
                     Events.MAIN.post(new CallbackEvent(event.failure));
                  }
                  return new FailureEvent(item.getFullId());
               }
            });
         }

         return;
      } else if (item instanceof Alerts.Overview) {
         // Alerts need no login and are always requested.
         Alerts.Data.MANAGER.request(
               item.getName(),
               true,
               new Requests.ItemEventCreator<Listing.Detailed>() {
                  @Override
                  public Item.DetailedEvent success(int requestId, Listing.Detailed item) {
                     if (null != event.success) {
                        Events.MAIN.post(new CallbackEvent(event.success));
                     }
                     return new Item.DetailedEvent(item, event.parent, event.clear);
                  }

                  @Override
                  public Events.Event failure(int requestId) {
                     if (null != event.failure) {
                        Events.MAIN.post(new CallbackEvent(event.failure));
                     }
                     return new FailureEvent(item.getFullId());
                  }
               }
         );

         return;
      } else if (item instanceof People.Overview) {
         // Logged in, people are listed only when online, otherwise an internet-required toast is
         // shown. Logged out and offline gives a login toast. Logged out and online asks for login
         // for web-sourced or non-followable people, and otherwise falls through to the generic
         // request.
         if (null != Account.Connection.MANAGER.getUser()) {
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
               People.Data.MANAGER.request(
                     item.getName(),
                     true,
                     new Requests.ItemEventCreator<Listing.Detailed>() {
                        @Override
                        public Item.DetailedEvent success(int requestId, Listing.Detailed item) {
                           if (null != event.success) {
                              Events.MAIN.post(new CallbackEvent(event.success));
                           }
                           return new Item.DetailedEvent(item, event.parent, event.clear);
                        }

                        @Override
                        public Events.Event failure(int requestId) {
                           if (null != event.failure) {
                              Events.MAIN.post(new CallbackEvent(event.failure));
                           }
                           return new FailureEvent(item.getFullId());
                        }
                     }
               );
            } else {
               Toast.makeText(this, R.string.internet_required, Toast.LENGTH_SHORT).show();
               if (null != event.failure) {
                  Events.MAIN.post(new CallbackEvent(event.failure));
               }
            }

            return;
         } else if (!ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
            Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show();
            if (null != event.failure) {
               Events.MAIN.post(new CallbackEvent(event.failure));
            }

            return;
         }

         if (item instanceof Item.FromWeb) {
            if (null != event.success) {
               Events.MAIN.post(new CallbackEvent(event.success));
            }
            Events.MAIN.post(new LoginRequiredEvent(item));

            return;
         } else {
            boolean canFollow = ((People.Overview) item).canFollow();

            if (!canFollow) {
               if (null != event.success) {
                  Events.MAIN.post(new CallbackEvent(event.success));
               }
               Events.MAIN.post(new LoginRequiredEvent(item));

               return;
            }
         }
      } else if (item instanceof Profile.Overview) {
         Profile.Overview overview = (Profile.Overview) item;

         if (null != event.success) {
            Events.MAIN.post(new CallbackEvent(event.success));
         }

         // Profile and account overviews already hold their details, so they are posted straight
         // away with no request.
         Profile.Detailed profile = overview.getDetails();

         Events.DATA.post(new Item.DetailedEvent(profile, event.parent, event.clear));

         return;
      } else if (item instanceof Account.Overview) {
         Account.Overview overview = (Account.Overview) item;

         if (null != event.success) {
            Events.MAIN.post(new CallbackEvent(event.success));
         }

         Account.Detailed account = overview.getDetails();

         Events.DATA.post(new Item.DetailedEvent(account, event.parent, event.clear));

         return;
      } else if (item instanceof Ticket.Overview) {
         // Tickets go to the async handler, which may wait for downloads.
         Events.DATA.post(new TicketEvent((Ticket.Overview) event.item, event.success, event.failure));

         return;
      } else if (item instanceof Alert.Overview) {
         FragmentManager v4FragmentManager = mFragmentManager.getChildFragmentManager();

         AlertFragment fragment = new AlertFragment();

         Bundle arguments = new Bundle();
         // The alert travels to its dialog as a bundle.
         arguments.putBundle("ALERT", item.toBundle());

         fragment.setArguments(arguments);

         if (null != event.success) {
            Events.MAIN.post(new CallbackEvent(event.success));
         }

         fragment.show(v4FragmentManager, "ALERT_DIALOG");

         return;
      } else if (item instanceof Person.Overview) {
         Person.Overview person = (Person.Overview) item;

         // Selecting yourself needs a connected user; the overview is then posted again as the
         // account profile item.
         if (person.isSelf()) {
            if (null == Account.Connection.MANAGER.getUser()) {
               Toast.makeText(this, R.string.login_required, Toast.LENGTH_SHORT).show();

               if (null != event.failure) {
                  Events.MAIN.post(new CallbackEvent(event.failure));
               }
            } else {
               Events.DATA.post(new Item.OverviewEvent(new Account.ProfileImpl(), null, event.success, event.failure));
            }

            return;
         } else {
            // A user who is not visible to others gets the visibility dialog instead of a chat,
            // and success is still reported.
            if (!SocialStatus.Data.MANAGER.get().isVisibleToOthers()) {
               FragmentManager v4FragmentManager = mFragmentManager.getChildFragmentManager();

               ChatVisibleFragment fragment = new ChatVisibleFragment();
               fragment.show(v4FragmentManager, "CHAT_VISIBLE_DIALOG");
            } else {
               if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                  FragmentManager v4FragmentManager = mFragmentManager.getChildFragmentManager();
                  // With a chat dialog already open for the same user, the conversation is
                  // refreshed through Chat.UpdateEvent after making sure the chat manager listens
                  // on DATA; a chat with someone else is dismissed and replaced.
                  ChatFragment fragment = (ChatFragment) v4FragmentManager.findFragmentByTag("CHAT_DIALOG");

                  if (null != fragment) {
                     if (person.getUserId().equals(fragment.getPersonUserId())) {
                        Account.User user = Account.Connection.MANAGER.getUser();
                        if (null != user) {
                           if (!Events.DATA.isRegistered(Chat.Data.MANAGER)) {
                              Events.DATA.register(Chat.Data.MANAGER);
                           }

                           Events.DATA.post(new Chat.UpdateEvent(user, person));
                        }
                     } else {
                        fragment.dismiss();

                        fragment = new ChatFragment();

                        Bundle arguments = new Bundle();

                        arguments.putBundle("PERSON", person.toBundle());

                        fragment.setArguments(arguments);

                        fragment.show(v4FragmentManager, "CHAT_DIALOG");
                     }
                  } else {
                     fragment = new ChatFragment();

                     Bundle arguments = new Bundle();

                     arguments.putBundle("PERSON", person.toBundle());

                     fragment.setArguments(arguments);

                     fragment.show(v4FragmentManager, "CHAT_DIALOG");
                  }
               } else {
                  Toast.makeText(this, R.string.internet_required, Toast.LENGTH_SHORT).show();
                  if (null != event.failure) {
                     Events.MAIN.post(new CallbackEvent(event.failure));
                  }

                  // Offline returns before the success callback, so only failure is reported.
                  return;
               }
            }

            if (null != event.success) {
               Events.MAIN.post(new CallbackEvent(event.success));
            }

            return;
         }
      } else if (item instanceof Search.Overview) {
         Search.Overview search = (Search.Overview) item;

         // A search is sent with its parameter, and the resulting listing is posted like any other
         // detailed item.
         Version.CURRENT.requestSearchListing(
               item.getSource(),
               item.getParentId(),
               item.getFullId(),
               search.getParam(),
               new Requests.ItemEventCreator<Listing.Detailed>() {
                  @Override
                  public Item.DetailedEvent success(int requestId, Listing.Detailed item) {
                     if (null != event.success) {
                        Events.MAIN.post(new CallbackEvent(event.success));
                     }
                     return new Item.DetailedEvent(item, event.parent, event.clear);
                  }

                  @Override
                  public Events.Event failure(int requestId) {
                     if (null != event.failure) {
                        Events.MAIN.post(new CallbackEvent(event.failure));
                     }
                     return new FailureEvent(item.getFullId());
                  }
               }
         );

         return;
      }

      // Generic path: the item is requested by source, parent and full id, and the result is
      // pushed through the Item.DetailedEvent handler.
      Version.CURRENT.requestItem(
            item.getSource(),
            item.getParentId(),
            item.getFullId(),
            new Requests.ItemEventCreator<Item.Detailed>() {
               @Override
               public Item.DetailedEvent success(int requestId, Item.Detailed item) {
                  if (null != event.success) {
                     Events.MAIN.post(new CallbackEvent(event.success));
                  }
                  return new Item.DetailedEvent(item, event.parent, event.clear);
               }

               @Override
               public Events.Event failure(int requestId) {
                  if (null != event.failure) {
                     Events.MAIN.post(new CallbackEvent(event.failure));
                  }
                  return new FailureEvent(item.getFullId());
               }
            }
      );
   }

   /**
    * Polls every 500 ms until ticket downloads finish, which blocks the calling thread; callbacks
    * are posted as CallbackEvent to reach the main thread. An interrupt ends the wait early and
    * the file is checked anyway.
    */
   public void onEventAsync(final TicketEvent event) {
      try {
         while (Tickets.Data.MANAGER.isDownloadingTickets()) {
            Thread.sleep(500);
         }
      } catch (InterruptedException e) {
      }

      File file = event.ticket.getFile();

      // A missing ticket file reports failure; an existing one opens in a PDF viewer, and failure
      // is reported if the start throws.
      if (file.exists()) {
         Intent intent = Pdf.Utils.getIntent(file);

         try {
            if (null != event.success) {
               Events.MAIN.post(new CallbackEvent(event.success));
            }
            startActivity(intent);
         } catch (Exception e) {
            if (null != event.failure) {
               Events.MAIN.post(new CallbackEvent(event.failure));
            }
         }
      } else {
         if (null != event.failure) {
            Events.MAIN.post(new CallbackEvent(event.failure));
         }
      }
   }

   /**
    * Two items match only when both full id and type are equal.
    */
   private boolean isSameItem(Item.Detailed currentItem, Item.Detailed newItem) {
      if (!currentItem.getFullId().equals(newItem.getFullId())) {
         return false;
      }

      return currentItem.getType().equals(newItem.getType());
   }

   public void onEventMainThread(final Item.DetailedEvent event) {
      final Item.Detailed item = event.item;
      // The current main fragment's tag uses the current transaction uid; pending transactions run
      // first so a fragment pushed just before can be found.
      String tag = "FRAGMENT_MAIN" + App.Transactions.UID.get();
      mFragmentManager.executePendingTransactions();

      MainFragment existing = (MainFragment) mFragmentManager.findFragmentByTag(tag);

      // Opening the item already shown does not push a duplicate; an Account.Feature item only
      // refreshes itself.
      if (null != existing && isSameItem(existing.getItem(), item)) {
         Item.Detailed oldItem = existing.getItem();
         if (oldItem instanceof Account.Feature) {
            ((Account.Feature) oldItem).update();
         }
      } else {
         MainFragment mainFragment = new MainFragment();
         mainFragment.setItem(item, event.parent);

         // A new uid is taken before the branches, so the next lookup matches the fragment pushed
         // here.
         App.Transactions.UID.next();

         Fragment facetsFragment;

         // An account item shows only the login dialog, with any redirect URI, and nothing is
         // pushed.
         if (item instanceof Account.Detailed) {
            FragmentManager v4FragmentManager = mFragmentManager.getChildFragmentManager();

            AccountLoginFragment loginFragment = new AccountLoginFragment();

            Bundle arguments = new Bundle();

            if (null != event.redirect) {
               arguments.putString("REDIRECT_URI", event.redirect.toString());
            }

            loginFragment.setArguments(arguments);
            loginFragment.show(v4FragmentManager, "ACCOUNT_LOGIN_DIALOG");
         } else if (item instanceof Listing.Detailed) {
            if (((Listing.Detailed) item).getFacets().size() > 0) {
               facetsFragment = new OptionsFragment();

               // The options fragment targets the new main fragment so its facet choices apply to
               // that listing.
               facetsFragment.setTargetFragment(mainFragment, 0);

               mFragmentManager.push(mainFragment, facetsFragment);
               hintOptionDrawer();

               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
               if (!prefs.getBoolean("RATING_ALREADY", false)) {
                  int cooldown = prefs.getInt("RATING_COOLDOWN", 20);
                  // Each faceted listing opened lowers the rating cooldown by one, for example
                  // from the default 20 to 19; this stops once a rating is recorded.
                  prefs.edit().putInt("RATING_COOLDOWN", cooldown - 1).apply();
               }
            } else {
               mFragmentManager.push(mainFragment, new EmptyFragment());
            }
         } else if (item instanceof Pictures.Detailed) {
            Pictures.Detailed pictures = (Pictures.Detailed) item;

            // Media items start their own activity and return early, so the left drawer is not
            // closed for them.
            String[] paths = pictures.getPictureUrls();
            String[] captions = pictures.getPictureNames();

            Intent intent = new Intent(this, PicturesActivity.class);
            intent.putExtra("URLS", paths);
            intent.putExtra("NAMES", captions);

            if (null != event.callback) {
               event.callback.run();
            }

            startActivity(intent);

            return;
         } else if (item instanceof Video.Detailed) {
            final String url = ((Video.Detailed) item).getUrl();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            if (null != event.callback) {
               event.callback.run();
            }

            startActivity(intent);

            return;
         } else if (item instanceof Panorama.Detailed) {
            Panorama.Detailed panorama = (Panorama.Detailed) item;

            String caption = panorama.getName();
            String path = panorama.getUrl();

            Intent intent = new Intent(this, PanoramaActivity.class);
            intent.putExtra("URL", path);
            intent.putExtra("NAME", caption);

            if (null != event.callback) {
               event.callback.run();
            }

            startActivity(intent);

            return;
         } else {
            mFragmentManager.push(mainFragment, new EmptyFragment());
         }
      }

      // After a push or refresh the callback runs and the left menu drawer closes.
      if (null != event.callback) {
         event.callback.run();
      }

      MainDrawerLayout drawerLayout = (MainDrawerLayout) findViewById(R.id.drawer);

      if (null != drawerLayout) {
         if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
         }
      }
   }

   public void onEventMainThread(FailureEvent event) {
      Log.e("TALRIRA", "Failed to get item: \"" + event.fullId + "\".");
   }

   public void onEventMainThread(Updater.UpdateAvailableEvent event) {
      // Only the update check started at launch shows a dialog.
      if (!event.startup) {
         return;
      }

      String tag;

      DialogFragment fragment;

      // An available update shows its dialog. Otherwise the download offer appears only when no
      // offline data exists and the user has not declined it before.
      if (event.update) {
         fragment = new UpdateFragment();
         tag = "UPDATE_DIALOG";
      } else if (Offline.DATA.isAvailable()) {
         return;
      } else {
         App app = App.get();
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

         if (prefs.getBoolean("DOWNLOAD_USER_DISCARD", false)) {
            return;
         }

         fragment = new DownloadFragment();
         tag = "DOWNLOAD_DIALOG";
      }

      Bundle arguments = new Bundle();

      int urlsCount = 0;
      int mapUrlsCount = 0;

      // The per-source URL arrays are joined into one array, and each source's half-open range is
      // stored. For a:[u1,u2] and b:[u3] in that iteration order, a gets START 0 and END 2, b gets
      // 2 and 3, and sizes use the same positions.
      for (String[] urls : event.urls.values()) {
         urlsCount += urls.length;
      }

      String[] array = new String[urlsCount];
      long[] sizes = new long[urlsCount];

      int end = 0;

      for (Map.Entry<String, String[]> entry : event.urls.entrySet()) {
         String source = entry.getKey();
         String[] urls = entry.getValue();
         long[] urlSizes = event.sizes.get(source);
         int count = urls.length;

         arguments.putInt("START_" + source, end);

         end += count;
         arguments.putInt("END_" + source, end);

         // end already includes this source's count, so end - count is where its block starts.
         System.arraycopy(urls, 0, array, end - count, count);
         System.arraycopy(urlSizes, 0, sizes, end - count, count);
      }

      mapUrlsCount = event.mapUrls.size();

      String[] mapArray = new String[mapUrlsCount];
      long[] mapSizes = new long[mapUrlsCount];
      int[] mapVersions = new int[mapUrlsCount];

      int i = 0;

      // Each source's map URL, size and version share index i in three matching arrays, and MAP_
      // plus the source name stores that index.
      for (Map.Entry<String, String> entry : event.mapUrls.entrySet()) {
         String source = entry.getKey();
         String url = entry.getValue();
         long size = event.mapSizes.get(source);
         int version = event.mapVersions.get(source);

         arguments.putInt("MAP_" + source, i);

         mapArray[i] = url;
         mapSizes[i] = size;
         mapVersions[i] = version;

         ++i;
      }

      arguments.putStringArray("URLS", array);
      arguments.putLongArray("SIZES", sizes);

      arguments.putStringArray("MAP_URLS", mapArray);
      arguments.putLongArray("MAP_SIZES", mapSizes);
      arguments.putIntArray("MAP_VERSIONS", mapVersions);

      fragment.setArguments(arguments);

      FragmentManager v4FragmentManager = mFragmentManager.getChildFragmentManager();

      fragment.show(v4FragmentManager, tag);
   }

   public void onEventMainThread(Events.Sticky.DataSourceSelectionEvent event) {
      // Only NONE acts: it opens the broken-source screen when online and the no-data screen when
      // offline.
      switch (event) {
         case NONE:
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
               startActivity(new Intent(this, BrokenDataSourceActivity.class));
            } else {
               startActivity(new Intent(this, NoDataActivity.class));
            }
            break;

         default:
            break;
      }
   }

   public void onEventMainThread(ConnectivityReceiver.ConnectivityLostEvent event) {
      // Both banners are inflated from their stubs on first use, so the helper always gets real
      // views.
      View view = findViewById(R.id.connection_lost);

      if (view instanceof ViewStub) {
         view = ((ViewStub) view).inflate();
      }

      View second = findViewById(R.id.connection_restored);

      if (second instanceof ViewStub) {
         second = ((ViewStub) second).inflate();
      }

      // The same two views are passed in the reverse order from the restore handler.
      AnimationHelper.fadeOutThenFadeIn(second, view);

      // After losing the network, offline data is selected if it exists; otherwise NONE sends the
      // user to the no-data screen.
      if (Offline.DATA.isAvailable()) {
         Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.OFFLINE);
      } else {
         Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.NONE);
      }
   }

   public void onEventMainThread(ConnectivityReceiver.ConnectivityRestoredEvent event) {
      View view = findViewById(R.id.connection_lost);

      if (view instanceof ViewStub) {
         view = ((ViewStub) view).inflate();
      }

      View second = findViewById(R.id.connection_restored);

      if (second instanceof ViewStub) {
         second = ((ViewStub) second).inflate();
      }

      AnimationHelper.fadeOutThenFadeIn(view, second);

      // Returning connectivity selects the online source again.
      Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.ONLINE);
   }

   /**
    * Click entry point for the layout; it hides the view that was tapped.
    */
   public void hideView(View v) {
      v.setVisibility(View.GONE);
   }

   /**
    * Each Play Services error shows a toast and closes the activity; where possible it first opens
    * the settings page or the store listing.
    */
   public void onEventMainThread(Events.Sticky.GooglePlayServicesErrorEvent event) {
      int resid;

      switch (event) {
         case DISABLED:
            resid = R.string.gms_disabled;
            // Opens the system app-details page for the Play Services package so it can be
            // enabled.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "com.google.android.gms", null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            try {
               startActivity(intent);
            } catch (ActivityNotFoundException e) {
               Log.e("TALRIRA", "Google Play Services are disabled.");
            } catch (SecurityException e) {
               Log.e("TALRIRA", "Missing permission", e);
            }
            break;

         case OUT_OF_DATE:
            resid = R.string.gms_out_of_date;
            // Opens the store listing for com.google.android.gms; without a store app it only
            // logs.
            intent = new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("market").authority("details").appendQueryParameter("id", "com.google.android.gms").build());
            try {
               startActivity(intent);
            } catch (ActivityNotFoundException e) {
               Log.e("TALRIRA", "Google Play Services need to be updated.");
            }
            break;

         case MISSING:
            resid = R.string.gms_missing;
            intent = new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("market").authority("details").appendQueryParameter("id", "com.google.android.gms").build());
            try {
               startActivity(intent);
            } catch (ActivityNotFoundException e) {
               Log.e("TALRIRA", "Google Play Services are missing.");
            }
            break;

         default:
            resid = R.string.gms_invalid;
            break;
      }

      Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
      finish();
   }

   /**
    * Picking any view mode toggles the options drawer and leaves fullscreen.
    */
   public void onEventMainThread(OptionsFragment.MapViewModeEvent event) {
      toggleOptionsDrawer();
      restoreIfFullscreen();
   }

   public void onEventMainThread(OptionsFragment.ListViewModeEvent event) {
      toggleOptionsDrawer();
      restoreIfFullscreen();
   }

   public void onEventMainThread(OptionsFragment.GridViewModeEvent event) {
      toggleOptionsDrawer();
      restoreIfFullscreen();
   }

   /**
    * Clears only the fullscreen flag when set, the same as the first step of onBackPressed.
    */
   private void restoreIfFullscreen() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         View view = getWindow().getDecorView();
         int visibility = view.getSystemUiVisibility();

         if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
            view.setSystemUiVisibility(visibility & (~View.SYSTEM_UI_FLAG_FULLSCREEN));
         }
      }
   }

   public void onEventMainThread(Requests.SubmitEvent event) {
      if (event.success) {
         Log.e("TALRIRA", "Comment sent successfuly");

         // The toast text depends on whether a picture or a comment was sent.
         int stringId = event.isPicture ? R.string.success_to_submit_picture : R.string.success_to_submit_comment;
         Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
      } else {
         int stringId = event.isPicture ? R.string.failed_to_submit_picture : R.string.failed_to_submit_comment;
         Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
      }
   }

   public void onEventMainThread(Facebook.NeedCredentialEvent event) {
      // The dialog is hosted in the requesting fragment's child manager when the event names one,
      // otherwise in the activity's dialog host; the request id goes along in its arguments.
      FragmentManager fragmentManager = event.fragment == null ? this.mFragmentManager.getChildFragmentManager() : event.fragment.getChildFragmentManager();

      FacebookLoginFragment fragment = new FacebookLoginFragment();

      Bundle arguments = new Bundle();

      arguments.putInt("REQUEST_ID", event.requestId);
      fragment.setArguments(arguments);

      fragment.show(fragmentManager, "FACEBOOK_LOGIN_DIALOG");
   }

   public void onEventMainThread(LoginRequiredEvent event) {
      AccountLoginFragment fragment = new AccountLoginFragment();

      Bundle arguments = new Bundle();

      // The overview that needs login goes to the login dialog as a bundle.
      arguments.putBundle("OVERVIEW", event.item.toBundle());
      fragment.setArguments(arguments);

      FragmentManager v4FragmentManager = mFragmentManager.getChildFragmentManager();

      fragment.show(v4FragmentManager, "ACCOUNT_LOGIN_DIALOG");
   }

   public void onEventMainThread(Facebook.PostEvent event) {
      switch (event) {
         case SUCCESS:
            Toast.makeText(this, R.string.facebook_post_success, Toast.LENGTH_SHORT).show();
            break;

         case FAILURE:
            Toast.makeText(this, R.string.facebook_post_failure, Toast.LENGTH_SHORT).show();
            break;

         default:
            break;
      }
   }

   /**
    * Each user-info arrival sends the chat menu entry the value -1.
    */
   public void onEvent(Account.GetUserInfoEvent event) {
      Events.DATA.post(new MenuEventTextView.Event("MENU_CHAT_EVENT_KEY", (short) -1));
   }


   public interface OnBackPressedListener {
      /**
       * Called when user presses the back button.
       *
       * @return true if no other handler should handle this event, false in order to let another handler handle the event.
       */
      boolean onBackPressed();
   }


   /**
    * Starts the root request; recreated travels with it.
    */
   private static class ActivityStartedEvent implements Events.Event {
      public final boolean recreated;

      public ActivityStartedEvent(boolean recreated) {
         this.recreated = recreated;
      }
   }


   /**
    * Result of the root menu request; onResume also re-posts it with the stored root and request
    * id 0.
    */
   private static class RootItemEvent extends Requests.ItemEvent<SideMenu.Detailed> {
      public boolean recreated;

      protected RootItemEvent(boolean success, SideMenu.Detailed item, int requestId, boolean recreated) {
         super(success, item, requestId);
         this.recreated = recreated;
      }
   }


   /**
    * First item result; bannerFullId is non-null only when the startup banner was tapped.
    */
   private static class FirstItemEvent extends Requests.ItemEvent<Item.Detailed> {
      public final boolean recreated;
      public final String bannerFullId;

      protected FirstItemEvent(boolean success, Item.Detailed item, int requestId, boolean recreated, String bannerFullId) {
         super(success, item, requestId);
         this.recreated = recreated;
         this.bannerFullId = bannerFullId;
      }
   }


   /**
    * Carries the activity's dialog host to beacon handling.
    */
   public static class BeaconStartEvent implements Events.Event {
      public final FragmentManager manager;

      public BeaconStartEvent(FragmentManager manager) {
         this.manager = manager;
      }
   }


   /**
    * Carries the full id of the item whose request failed, for logging.
    */
   private static class FailureEvent implements Events.Event {
      public final String fullId;

      public FailureEvent(String fullId) {
         this.fullId = fullId;
      }
   }


   /**
    * Wraps a Runnable so it runs in the main-thread handler.
    */
   private static class CallbackEvent implements Events.Event {
      public final Runnable callback;

      public CallbackEvent(Runnable callback) {
         this.callback = callback;
      }
   }


   /**
    * Carries a ticket and its callbacks to the async handler.
    */
   private static class TicketEvent implements Events.Event {
      public final Ticket.Overview ticket;
      public final Runnable success;
      public final Runnable failure;

      public TicketEvent(Ticket.Overview ticket, Runnable success, Runnable failure) {
         this.ticket = ticket;
         this.success = success;
         this.failure = failure;
      }
   }


   /**
    * Posted to replace the action bar title.
    */
   public static class TitleEvent implements Events.Event {
      private final String title;

      public TitleEvent(String title) {
         this.title = title;
      }

      public String getTitle() {
         return title;
      }
   }

   /**
    * Asks for the login dialog for an item that needs an account.
    */
   @SuppressWarnings("UnusedDeclaration")
   private static class LoginRequiredEvent implements Events.Event {
      public final Item.Overview item;

      private LoginRequiredEvent(Item.Overview item) {
         this.item = item;
      }
   }


   /**
    * One zone's root menu: index is its slot in mSideMenus (0 for the root), and zones is the
    * number of zones, not counting the root.
    */
   private static class ZoneRootEvent extends Requests.ItemEvent<SideMenu.Detailed> {
      public final int zones;
      public final int index;
      public final boolean recreated;

      protected ZoneRootEvent(boolean success, SideMenu.Detailed item, int requestId, boolean recreated, int index, int zones) {
         super(success, item, requestId);
         this.zones = zones;
         this.index = index;
         this.recreated = recreated;
      }
   }

   /**
    * Posted when the system fullscreen flag turns on or off.
    */
   public static enum FullScreenEvent implements Events.Event {
      ACTIVATED, RESTORED;
   }


   /**
    * Handles the single startup banner bitmap. It unregisters itself after the bitmap event of its
    * request.
    */
   public abstract static class BannerImageLoadListener {
      /**
       * Zero means not yet set; bitmap events are ignored until it is assigned.
       */
      public int requestId = 0;

      /**
       * The private constructor limits subclasses to code inside MainActivity; registering here
       * means events are received from creation on.
       */
      private BannerImageLoadListener() {
         Events.IMAGE.register(this);
      }

      public void onEventMainThread(Requests.BitmapEvent event) {
         // Only the bitmap event of its own request disposes this listener.
         if (0 != requestId && requestId == event.requestId) {
            // The bitmap result is handed to the matching callback, and the listener then
            // unregisters itself.
            if (event.success) {
               success(event.bitmap);
            } else {
               failure();
            }

            dispose();
         }
      }

      /**
       * Checks registration first, so calling it more than once does nothing extra.
       */
      public void dispose() {
         if (Events.IMAGE.isRegistered(this)) {
            Events.IMAGE.unregister(this);
         }
      }

      /**
       * Receives the loaded bitmap on the main thread.
       */
      public abstract void success(Bitmap bitmap);

      /**
       * Called when the bitmap request for this listener fails.
       */
      public abstract void failure();
   }
}
