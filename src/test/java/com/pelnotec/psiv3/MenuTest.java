package com.pelnotec.psiv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkDispatcher;

import java.text.DateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends ServerTest {
    static final long HOUR = 60 * 60 * 1000;

    MenuActivity menu(int subId) throws Exception {
        prefs().edit().putString("userEmail", "worker@example.com").putInt("subId", subId)
                .putString("link", "https://help.example.com/psi/worker").commit();
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        await(() -> status(menu).length() > 0);
        return menu;
    }

    static String status(MenuActivity menu) {
        return ((TextView) menu.findViewById(R.id.psi_status)).getText().toString();
    }

    static String format(long time) {
        return DateFormat.getDateTimeInstance().format(new Date(time));
    }

    ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    @Test
    public void statusIsActiveMissedOrNone() throws Exception {
        long active = System.currentTimeMillis() - HOUR;
        MenuActivity menu = menu(submission("worker@example.com", active));
        assertEquals("Next Check-In at: " + format(active + MenuActivity.CHECK_TIME_IN_MILLIS), status(menu));
        assertEquals("Last check-in time: " + format(active), ((TextView) menu.findViewById(R.id.psi_last)).getText().toString());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.psi_active).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.psi_inactive).getVisibility());

        long missed = System.currentTimeMillis() - 3 * HOUR;
        menu = menu(submission("worker@example.com", missed));
        assertEquals("You've missed your check-in at: " + format(missed + MenuActivity.CHECK_TIME_IN_MILLIS), status(menu));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.psi_active).getVisibility());

        prefs().edit().putString("userEmail", "crew@example.com").commit();
        server.submissions.clear();
        menu = menu(0);
        assertEquals("You currently don't have a Working Alone check-in PSI active.", status(menu));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.psi_inactive).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.psi_active).getVisibility());
    }

    @Test
    public void optionsMenuOpensScreensAndHelp() throws Exception {
        MenuActivity menu = menu(0);
        shadowOf(menu).clickMenuItem(R.id.log_out);
        next(MainActivity.class);
        shadowOf(menu).clickMenuItem(R.id.intro);
        next(IntroActivity.class);
        shadowOf(menu).clickMenuItem(R.id.nav_menu);
        next(MenuActivity.class);
        shadowOf(menu).clickMenuItem(R.id.link_help);
        Intent help = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://help.example.com/psi/worker", help.getDataString());
    }

    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void checkInThenCheckOut() throws Exception {
        int id = submission("worker@example.com", System.currentTimeMillis() - 2 * HOUR);
        MenuActivity menu = menu(id);
        long threads = volleyThreads();
        String before = status(menu);
        click(menu, "Check-In");
        await(() -> !status(menu).equals(before));
        long lastCheckIn = server.submissions.get(id).get("lastCheckIn").getAsLong();
        assertEquals("Next Check-In at: " + format(lastCheckIn + MenuActivity.CHECK_TIME_IN_MILLIS), status(menu));

        click(menu, "Check-Out");
        assertEquals("Are you sure?", dialogText(androidx.appcompat.R.id.alertTitle));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> menu.findViewById(R.id.psi_inactive).getVisibility() == View.VISIBLE);
        assertTrue(server.submissions.get(id).get("completed").getAsBoolean());
        assertTrue(volleyThreads() <= threads);
    }

    @Test
    public void failedCheckInOrCheckOutIsReported() throws Exception {
        int id = submission("worker@example.com", System.currentTimeMillis() - HOUR);
        MenuActivity menu = menu(id);
        server.submissions.clear();
        click(menu, "Check-In");
        await(() -> ShadowToast.shownToastCount() == 1);
        click(menu, "Check-Out");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Trouble connecting to server, please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.psi_active).getVisibility());
    }

    @Test
    public void reminderChecksInOrCompletes() throws Exception {
        long lastCheckIn = System.currentTimeMillis() - 2 * HOUR;
        int id = submission("worker@example.com", lastCheckIn);
        menu(id);
        assertEquals(lastCheckIn + MenuActivity.CHECK_TIME_IN_MILLIS, alarm().triggerAtTime);
        assertEquals(MenuActivity.CHECK_TIME_IN_MILLIS, alarm().interval);

        alarm().operation.send();
        await(() -> shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1) != null);
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("CHECK-IN", notification.actions[0].title);
        assertEquals("COMPLETE", notification.actions[1].title);

        notification.actions[0].actionIntent.send();
        MenuActivity menu = next(MenuActivity.class);
        assertEquals(MenuActivity.CHECKIN_ACTION, menu.getIntent().getAction());
        await(() -> server.submissions.get(id).get("lastCheckIn").getAsLong() > lastCheckIn);

        notification.actions[1].actionIntent.send();
        menu = next(MenuActivity.class);
        assertEquals(MenuActivity.STOP_ACTION, menu.getIntent().getAction());
        assertEquals("Check-Out from PSI?", dialogText(android.R.id.message));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> alarm() == null);
        assertTrue(server.submissions.get(id).get("completed").getAsBoolean());
    }
}
