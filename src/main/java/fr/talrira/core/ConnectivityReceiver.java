/*
 * Each connectivity broadcast rereads the active network's state and posts a lost or restored
 * event on the main bus only when that state differs from the one last posted, so repeated
 * broadcasts post nothing.
 */
package fr.talrira.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Posts on the main bus when the network goes and when it comes back.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
  /**
   * True after a lost event; it starts false, so a first broadcast while connected posts nothing.
   */
  private static boolean sLost = false;

  @Override
  public void onReceive(Context context, Intent intent) {
    boolean connected = Connectivity.MANAGER.isConnected();
    // Equality means the state flipped: with sLost true and connected true, a restored event is
    // posted.
    if (connected == sLost) {
      sLost = !connected;
      Events.MAIN.post(connected ? new ConnectivityRestoredEvent() : new ConnectivityLostEvent());
    }
  }

  public enum Connectivity {
    MANAGER;

    public boolean isConnected() {
      ConnectivityManager manager = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = manager.getActiveNetworkInfo();
      return info != null && info.isConnected();
    }
  }

  public static class ConnectivityLostEvent implements Events.Event {
  }

  public static class ConnectivityRestoredEvent implements Events.Event {
  }
}
