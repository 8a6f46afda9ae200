package com.pelnotec.psiv3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
      // The three intents differ only in action. That keeps the three PendingIntents apart even
      // though they share request code 1023; with equal actions they would collapse into one.
      Intent intent1 = getNotificationIntent(context);
      intent1.setAction("com.example.psilocationdemo.ALARM_ACTION");

      Intent intent2 = getNotificationIntent(context);
      intent2.setAction("com.example.psilocationdemo.CHECKIN_ACTION");

      Intent intent3 = getNotificationIntent(context);
      intent3.setAction("com.example.psilocationdemo.STOP_ACTION");

      PendingIntent pendingIntent =
              PendingIntent.getActivity(context, 1023, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

      PendingIntent checkinIntent =
              PendingIntent.getActivity(context, 1023, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
      PendingIntent stopIntent =
              PendingIntent.getActivity(context, 1023, intent3, PendingIntent.FLAG_UPDATE_CURRENT);

      NotificationHelper notificationHelper = new NotificationHelper(context);
      NotificationCompat.Builder nb = notificationHelper.getChannelNotification();
      nb.setContentIntent(pendingIntent);

      nb.addAction(R.drawable.ic_check, "CHECK-IN", checkinIntent);
      nb.addAction(R.drawable.ic_out, "COMPLETE", stopIntent);

      // The fixed id 1 means each alarm replaces the notification left by the previous one.
      notificationHelper.getManager().notify(1, nb.build());
  }

    /**
     * CLEAR_TASK only takes effect together with NEW_TASK, and the pair makes MenuActivity the
     * root of a fresh task.
     */
    private Intent getNotificationIntent(Context context) {
        Intent intent1 = new Intent(context, MenuActivity.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent1;
    }
}
