/*
 * Robolectric tests that drive the form screens against the server held by the ServerTest base
 * class and the "prefs" store. They fill in and submit the travel and PSI flows and check the
 * error dialogs, the summary rows and the server payload. They also cover fetch failures,
 * lifecycle changes, the phone-number rules, the EEJSP glove tip and the required-row suffix. The
 * helpers start the menu for a user, pick dropdown options, tap form rows and open a row's swipe
 * menu; choose and swipeAndTapMenu idle the main looper so that posted work runs before the next
 * check.
 */
package com.pelnotec.psiv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FormsTest extends ServerTest {
    /**
     * Labels that span two lines are matched with the platform line separator, as in the label
     * checks of the travel and PSI tests.
     */
    static final String NL = System.lineSeparator();

    MenuActivity menu(String email) {
        // The email is committed synchronously, so it is already stored when setupActivity
        // creates, starts and resumes the menu.
        prefs().edit().putString("userEmail", email).commit();
        return Robolectric.setupActivity(MenuActivity.class);
    }

    /**
     * The Spinner is taken as the second child of the label view's parent, so this relies on the
     * label and its dropdown sharing one container in that order.
     */
    static void choose(FormEachActivity form, String label, int option) {
        ((Spinner) ((ViewGroup) view(form, label).getParent()).getChildAt(1)).setSelection(option);
        // Idling runs any work the selection posted to the main looper before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapRow(FormMenuActivity forms, int position) {
        ListView list = forms.findViewById(R.id.list_form);
        // The position is passed both as the position and as the id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Swipes the row left and taps the first item of the menu that opens at its end. */
    static void swipeAndTapMenu(FormMenuActivity forms, int position) {
        ListView list = forms.findViewById(R.id.list_form);
        View row = list.getChildAt(position);
        // The swipe runs along the vertical middle of the row, from 5 px short of the list's right
        // edge to 5 px from its left edge, with the two events 100 ms apart.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() - 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup opened = (ViewGroup) list.getChildAt(position);
        // An opened row holds two children, the row itself and the revealed menu; the second child
        // is the one that gets the click.
        assertEquals(2, opened.getChildCount());
        opened.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void travelFormReportsMistakesThenSubmits() throws Exception {
        click(menu("worker@example.com"), "Travel");
        FormEachActivity form = next(FormEachActivity.class);
        await(() -> view(form, "Town or site") != null);
        assertNotNull(view(form, "Before you drive" + NL + "Plan breaks"));
        click(form, "Submit");
        // Submitting an empty travel form lists every problem in one dialog, each message followed
        // by a blank line; an empty phone number yields all three phone messages, as
        // phoneNumberRules also shows.
        assertEquals("TRAVEL: [Vehicle inspected] is required.\n\nTRAVEL: [Emergency kit on board] is required.\n\n"
                + "TRAVEL: [Destination] is required.\n\nTRAVEL: phone number is required\n\n"
                + "TRAVEL: phone number is too short\n\nTRAVEL: phone number pattern is invalid\n\n"
                + "Travel time is not valid\n\n", dialogText(android.R.id.message));
        assertTrue(nothingStarted());

        click(form, "Vehicle inspected");
        // Checking a top-level item reveals its indented sub-item.
        assertEquals(View.VISIBLE, view(form, "Tires, lights and fluids \u2713").getVisibility());
        click(form, "Emergency kit on board");
        type(form, "Town or site", "Red Deer");
        type(form, "Phone number", "403-555-0199");
        type(form, "Minutes", "45");
        choose(form, "Road conditions", 2);
        click(form, "Submit");
        SumActivity sum = next(SumActivity.class);
        assertTrue(prefs().getBoolean("isTRAVEL", false));
        assertNotNull(view(sum, "Red Deer"));
        assertNotNull(view(sum, "Wet"));

        click(sum, "Submit");
        MenuActivity menu = next(MenuActivity.class);
        assertEquals(MenuActivity.START_ACTION, menu.getIntent().getAction());
        await(() -> menu.findViewById(R.id.psi_active).getVisibility() == View.VISIBLE);
        // Item 3 of the second recorded submission carries the typed destination.
        assertEquals("Red Deer", server.submissions.get(1).getAsJsonArray("items").get(3).getAsJsonObject().get("text").getAsString());
        // A successful travel submit leaves an alarm scheduled.
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void psiRequestFormsReportMistakesThenOpenTheSummary() throws Exception {
        click(menu("worker@example.com"), "PSI");
        RequiredActivity request = next(RequiredActivity.class);
        click(request, "Next");
        // The client is checked first, so an all-empty form marks only the client field.
        assertEquals("Invalid", ((EditText) request.findViewById(R.id.txt_client)).getError());
        type(request, "Client", "Acme");
        type(request, "Address", "1 Main St");
        // A cc email is optional but must be valid when given; "boss@" is rejected once client and
        // address pass.
        type(request, "CC email", "boss@");
        click(request, "Next");
        assertEquals("Invalid", ((EditText) request.findViewById(R.id.txt_cc_email)).getError());
        assertTrue(nothingStarted());
        type(request, "CC email", "boss@example.com");
        click(request, "Next");
        FormMenuActivity forms = next(FormMenuActivity.class);
        assertEquals("Acme", prefs().getString("client", ""));
        await(() -> forms.titles.size() == 3);
        // Until answers require it, the EEJSP row carries the Not Required suffix, and tapping
        // that row starts nothing.
        assertEquals(Arrays.asList("PSI", "ALONE", "EEJSP: Not Required"), forms.titles);
        tapRow(forms, 2);
        assertTrue(nothingStarted());
        // Swiping the ALONE row and tapping its menu toggles whether ALONE is required, in both
        // the title and the stored requiredALONE flag; a second toggle restores it.
        swipeAndTapMenu(forms, 1);
        assertEquals("ALONE: Not Required", forms.titles.get(1));
        assertFalse(prefs().getBoolean("requiredALONE", true));
        swipeAndTapMenu(forms, 1);
        assertEquals("ALONE", forms.titles.get(1));
        assertTrue(prefs().getBoolean("requiredALONE", false));
        click(forms, "Submit");
        assertEquals("PSI: [Hazards identified] is required.\n\nPSI: [PPE inspected] is required.\n\n"
                + "PSI: [Job description] is required.\n\nALONE: [Supervisor informed] is required.\n\n"
                + "ALONE: [Supervisor name] is required.\n\nALONE: phone number is required\n\n",
                dialogText(android.R.id.message));

        tapRow(forms, 0);
        FormEachActivity form = next(FormEachActivity.class);
        assertNotNull(view(form, "Hazard assessment" + NL + "Walk the site first"));
        click(form, "Hazards identified");
        assertNotNull(view(form, "Slips, trips, falls \u2713"));
        click(form, "PPE inspected");
        // Once this item is checked and the form saved, the EEJSP row loses its Not Required
        // suffix.
        click(form, "Work on energized equipment");
        type(form, "Describe the job", "Replace a panel");
        click(form, "Save");
        FormMenuActivity saved = next(FormMenuActivity.class);
        assertEquals(Arrays.asList("PSI", "ALONE", "EEJSP"), saved.titles);

        tapRow(saved, 1);
        form = next(FormEachActivity.class);
        click(form, "Supervisor informed");
        type(form, "Name", "Sam");
        type(form, "Phone number", "403-555-0199");
        click(form, "Save");
        tapRow(next(FormMenuActivity.class), 2);
        form = next(FormEachActivity.class);
        choose(form, "Voltage and energy", 4);
        click(form, "Work permit signed");
        click(form, "Save");
        FormMenuActivity done = next(FormMenuActivity.class);
        click(done, "Submit");
        // With the EEJSP voltage answer chosen, Submit first shows a heads-up dialog, and its
        // positive button continues to the summary.
        assertEquals("Heads-up: ", dialogText(androidx.appcompat.R.id.alertTitle));
        assertTrue(dialogText(android.R.id.message).contains("Arc flash minimum protection Level 1"));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SumActivity sum = next(SumActivity.class);
        assertNotNull(view(sum, "Replace a panel"));
        // PSI, ALONE and EEJSP, all required here: 6 + 4 + 2 rows.
        assertEquals(12, ((ListView) sum.findViewById(R.id.list_sum)).getCount());
    }

    @Test
    public void userWithoutEejspGetsNoEejspRowNorItsPsiItems() throws Exception {
        prefs().edit().putString("userEmail", "crew@example.com").commit();
        FormMenuActivity forms = Robolectric.setupActivity(FormMenuActivity.class);
        await(() -> forms.titles.size() == 2);
        assertEquals(Arrays.asList("PSI", "ALONE"), forms.titles);
        // Items 23 and 26 are left out of this user's PSI list.
        for (FormItem item : forms.psi) assertTrue(item.getId() != 23 && item.getId() != 26);
    }

    @Test
    public void userWithoutAloneListGetsTheEejspRowSetByPsi() throws Exception {
        // An empty stored ALONE list produces no ALONE row, and with PSI item 26 left unchecked
        // the EEJSP row reads Not Required.
        prefs().edit().putString("PSI", "[{\"id\":26,\"type\":1}]").putString("ALONE", "[]")
                .putString("EEJSP", "[{\"id\":31,\"type\":1}]").commit();
        FormMenuActivity forms = Robolectric.setupActivity(FormMenuActivity.class);
        assertEquals(Arrays.asList("PSI", "EEJSP: Not Required"), forms.titles);
    }

    @Test
    public void failedFetchHidesTheProgressBar() throws Exception {
        // With the server stopped, both fetches fail; each screen must still hide its progress
        // bar, and the form menu stays empty.
        server.stop();
        prefs().edit().putString("userEmail", "worker@example.com").commit();
        FormMenuActivity forms = Robolectric.setupActivity(FormMenuActivity.class);
        await(() -> forms.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertTrue(forms.titles.isEmpty());
        FormEachActivity travel = Robolectric.buildActivity(FormEachActivity.class,
                new Intent(context, FormEachActivity.class).putExtra("title", "TRAVEL")).setup().get();
        await(() -> travel.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void travelFormArrivingAfterTheUserLeftIsKept() throws Exception {
        ActivityController<FormEachActivity> controller = Robolectric.buildActivity(FormEachActivity.class,
                new Intent(context, FormEachActivity.class).putExtra("title", "TRAVEL")).create().start().resume();
        // The activity is stopped and its state saved before the travel form arrives; the await
        // checks that the fragment still gets added, and the form shows once the activity returns.
        controller.pause().stop().saveInstanceState(new Bundle());
        await(() -> !controller.get().getSupportFragmentManager().getFragments().isEmpty());
        controller.start().resume().visible();
        assertNotNull(view(controller.get(), "Town or site"));
    }

    @Test
    public void formFragmentSurvivesRecreationAndTakesNewLists() throws Exception {
        prefs().edit().putString("PSI", "[{\"id\":1,\"type\":1,\"label\":\"Hazards identified\"}]").commit();
        ActivityController<FormEachActivity> controller = Robolectric.buildActivity(FormEachActivity.class,
                new Intent(context, FormEachActivity.class).putExtra("title", "PSI")).setup();
        // Recreation must rebuild the PSI form from the stored list.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view(controller.get(), "Hazards identified"));

        // The title is built at run time, so it is a different String object from the literal
        // "TRAVEL"; the submit button must still show for it.
        FormFragment travel = new FormFragment(new StringBuilder("TRA").append("VEL").toString(), new ArrayList<>());
        controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.form_items, travel).commitNow();
        assertEquals(View.VISIBLE, travel.getView().findViewById(R.id.submit_button).getVisibility());
        // UpdateList must show the item handed to it once the looper idles.
        travel.UpdateList(new ArrayList<>(Arrays.asList(new Gson().fromJson("{\"type\":1,\"label\":\"Wet road\"}", FormItem.class))));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view(controller.get(), "Wet road"));
    }

    @Test
    public void phoneNumberRules() {
        FormMenuActivity alone = Robolectric.buildActivity(FormMenuActivity.class).get();
        // ALONE treats a blank number as missing and reports only that; TRAVEL reports required,
        // too short and invalid pattern together for an empty or null number.
        assertEquals("ALONE: phone number is required\n\n", alone.validCellPhone(" "));
        assertEquals("ALONE: phone number is too short\n\n", alone.validCellPhone("12345"));
        // Accepted lengths run from 6 to 20 characters: 5 is too short and 21 is over the limit.
        assertEquals("", alone.validCellPhone("123456"));
        assertEquals("", alone.validCellPhone("12345678901234567890"));
        assertEquals("ALONE: phone number length is over limit\n\n", alone.validCellPhone("123456789012345678901"));
        assertEquals("ALONE: phone number pattern is invalid\n\n", alone.validCellPhone("phone-number"));

        FormEachActivity travel = Robolectric.buildActivity(FormEachActivity.class).get();
        String blank = "TRAVEL: phone number is required\n\nTRAVEL: phone number is too short\n\n"
                + "TRAVEL: phone number pattern is invalid\n\n";
        assertEquals(blank, travel.validCellPhone(""));
        assertEquals(blank, travel.validCellPhone(null));
        assertEquals("TRAVEL: phone number is too short\n\n", travel.validCellPhone("12345"));
        assertEquals("", travel.validCellPhone("123456"));
        assertEquals("", travel.validCellPhone("12345678901234567890"));
        assertEquals("TRAVEL: phone number length is over limit\n\n", travel.validCellPhone("123456789012345678901"));
        assertEquals("TRAVEL: phone number pattern is invalid\n\n", travel.validCellPhone("phone-number"));
    }

    /** Submits saved forms whose EEJSP dropdown holds the answer; returns the tip shown, or null. */
    String gloveTip(String answer) throws Exception {
        // PSI item 26 is checked, ALONE holds a phone number and the EEJSP dropdown holds the
        // given answer; Gson quotes and escapes the answer, and it writes null for a null answer.
        prefs().edit().putString("PSI", "[{\"id\":26,\"type\":1,\"check\":true}]")
                .putString("ALONE", "[{\"id\":4,\"type\":2,\"hint\":\"Phone\",\"text\":\"4035550199\"}]")
                .putString("EEJSP", "[{\"id\":31,\"type\":3,\"option\":" + new Gson().toJson(answer) + "}]")
                .commit();
        click(Robolectric.setupActivity(FormMenuActivity.class), "Submit");
        // If Submit opened the summary, no tip dialog was shown, so the started activity is
        // consumed and null is returned.
        if (!nothingStarted()) {
            next(SumActivity.class);
            return null;
        }
        return dialogText(android.R.id.message);
    }

    @Test
    public void gloveTipFollowsTheDropdownAnswer() throws Exception {
        assertTrue(gloveTip(" 120/208, 30kVA or less").startsWith(
                "Class 0 rubber insulating glove and leather protectors required.\nArc flash protection NOT required."));
        assertTrue(gloveTip(" Maximum Voltage less or equal to 30V").startsWith(
                "Class 0 rubber insulating gloves and leather protectors NOT required."));
        // With no dropdown answer there is no tip, and Submit goes straight to the summary.
        assertNull(gloveTip(null));
    }

    @Test
    public void updateRequiredTogglesTheSuffix() {
        ArrayList<String> rows = new ArrayList<>(Arrays.asList("ALONE"));
        FormList list = new FormList(context, rows);
        list.updateRequired(0, false);
        // A second false call still leaves a single suffix.
        list.updateRequired(0, false);
        assertEquals("ALONE: Not Required", rows.get(0));
        list.updateRequired(0, true);
        assertEquals("ALONE", rows.get(0));
    }
}
