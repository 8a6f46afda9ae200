package com.pelnotec.psiv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {
    @Test
    public void firstLoginOpensIntroLaterOnesTheMenuAndRememberMeRestores() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((CheckBox) main.findViewById(R.id.remember)).setChecked(true);
        type(main, "Email", "worker@example.com");
        type(main, "Password", "secret1");
        click(main, "Log in");
        next(IntroActivity.class);
        assertEquals("Welcome, Worker", ShadowToast.getTextOfLatestToast());
        assertEquals("worker@example.com", prefs().getString("userEmail", ""));
        assertEquals("https://help.example.com/psi/worker", prefs().getString("link", ""));

        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals("worker@example.com", ((EditText) again.findViewById(R.id.txt_email)).getText().toString());
        assertEquals("secret1", ((EditText) again.findViewById(R.id.txt_password)).getText().toString());
        prefs().edit().putBoolean("intro", false).commit();
        login("worker@example.com", "secret1");
        next(MenuActivity.class);
    }

    @Test
    public void wrongPasswordOrBadInputStaysOnLogin() throws Exception {
        login("worker@example.com", "wrong");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(nothingStarted());

        MainActivity main = login("not-an-email", "secret1");
        assertEquals("Invalid", ((EditText) main.findViewById(R.id.txt_email)).getError());
        main = login("worker@example.com", " ");
        assertEquals("Invalid", ((EditText) main.findViewById(R.id.txt_password)).getError());
        // No request was made: the progress bar that a request shows stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void isValidEmail() {
        assertTrue(MainActivity.isValidEmail("worker@example.com"));
        assertFalse(MainActivity.isValidEmail("worker@example"));
        assertFalse(MainActivity.isValidEmail(""));
        assertFalse(MainActivity.isValidEmail(null));
    }
}
