package com.pelnotec.psiv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import api.ApiServer;

/** Runs each test against a fresh stand-in API server and drives the app's screens as a user does. */
public abstract class ServerTest {
    ApiServer server;
    Context context;

    @Before
    public void startServer() throws IOException {
        context = RuntimeEnvironment.getApplication();
        server = new ApiServer(context.getString(R.string.api_url));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, where the server's replies arrive, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The activity started next, which must be of the given type, created from its intent. */
    static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static boolean nothingStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null;
    }

    /** The view under root whose text or hint is exactly text, or null. */
    static View view(View root, String text) {
        if (root instanceof TextView && (text.equals(String.valueOf(((TextView) root).getText()))
                || text.equals(String.valueOf(((TextView) root).getHint())))) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = view(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static View view(Activity activity, String text) {
        return view(activity.getWindow().getDecorView(), text);
    }

    static void click(Activity activity, String text) {
        assertTrue(text, view(activity, text).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Focuses the box with that hint and types into it, as a user does. */
    static void type(Activity activity, String hint, String text) {
        EditText box = (EditText) view(activity, hint);
        box.requestFocus();
        box.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    MainActivity login(String email, String password) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.txt_email)).setText(email);
        ((EditText) main.findViewById(R.id.txt_password)).setText(password);
        click(main, "Log in");
        return main;
    }

    /** A submission of that user on the server, last checked in at lastCheckIn. */
    int submission(String email, long lastCheckIn) {
        JsonObject submission = new JsonObject();
        int id = server.submissions.size() + 1;
        submission.addProperty("id", id);
        submission.addProperty("email", email);
        submission.addProperty("lastCheckIn", lastCheckIn);
        submission.addProperty("completed", false);
        server.submissions.put(id, submission);
        return id;
    }

    /** Draws the activity's window into a PNG file. */
    static void screenshot(Activity activity, String file) throws IOException {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
