/*
 * Posts a notification when the broadcast arrives. Tapping the notification opens MenuActivity
 * with the alarm action, and its CHECK-IN and COMPLETE buttons open the same activity with the
 * check-in or stop action. Each intent starts MenuActivity in a fresh task, and
 * FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new intent's extras.
 */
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
      // though they share ALARM_REQUEST_CODE; with equal actions they would collapse into one.
      Intent alarmAction = getNotificationIntent(context);
      alarmAction.setAction(MenuActivity.ALARM_ACTION);

      Intent checkinAction = getNotificationIntent(context);
      checkinAction.setAction(MenuActivity.CHECKIN_ACTION);

      Intent stopAction = getNotificationIntent(context);
      stopAction.setAction(MenuActivity.STOP_ACTION);

      PendingIntent pendingIntent =
              PendingIntent.getActivity(context, MenuActivity.ALARM_REQUEST_CODE, alarmAction, PendingIntent.FLAG_UPDATE_CURRENT);

      PendingIntent checkinIntent =
              PendingIntent.getActivity(context, MenuActivity.ALARM_REQUEST_CODE, checkinAction, PendingIntent.FLAG_UPDATE_CURRENT);
      PendingIntent stopIntent =
              PendingIntent.getActivity(context, MenuActivity.ALARM_REQUEST_CODE, stopAction, PendingIntent.FLAG_UPDATE_CURRENT);

      NotificationHelper notificationHelper = new NotificationHelper(context);
      NotificationCompat.Builder nb = notificationHelper.getChannelNotification();
      nb.setContentIntent(pendingIntent);

      nb.addAction(R.drawable.ic_check, "CHECK-IN", checkinIntent);
      nb.addAction(R.drawable.ic_out, "COMPLETE", stopIntent);

      // The fixed id 1 means a later alarm replaces the notification already shown instead of
      // adding a second one.
      notificationHelper.getManager().notify(1, nb.build());
  }

    private Intent getNotificationIntent(Context context) {
        Intent intent = new Intent(context, MenuActivity.class);
        // Together these flags clear any task already holding the activity, so MenuActivity opens
        // as the only screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
