package fr.talrira;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import fr.talrira.core.App;
import fr.talrira.core.R;

/**
 * Receives push messages ("message", and "fullId" the item to open): in the main screen when it
 * is running, else as a notification.
 */
public class GCMReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String message = intent.getStringExtra("message");
    String fullId = intent.getStringExtra("fullId");
    if (((Talrira) App.get()).isMainActivityRunning())
      context.startActivity(open(context, message, fullId).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    else
      showPushNotification(context, context.getString(R.string.app_name), message, fullId);
  }

  /** The main screen, opening the item with the message. */
  private static Intent open(Context context, String message, String fullId) {
    return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
        .setData(Uri.parse(fullId)).putExtra("NOTIFICATION_MESSAGE", message).putExtra("NOTIFICATION", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  /** A notification whose tap opens the item in the main screen. */
  public static void showPushNotification(Context context, String title, String message, String fullId) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26)
      manager.createNotificationChannel(new NotificationChannel("push", title, NotificationManager.IMPORTANCE_DEFAULT));
    PendingIntent tap = PendingIntent.getActivity(context, fullId.hashCode(), open(context, message, fullId),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    manager.notify(fullId.hashCode(), new NotificationCompat.Builder(context, "push").setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(title).setContentText(message).setContentIntent(tap).setAutoCancel(true).build());
  }
}
