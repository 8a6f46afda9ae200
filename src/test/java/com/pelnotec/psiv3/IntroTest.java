package com.pelnotec.psiv3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroTest extends ServerTest {
    @Test
    public void doneOrSkipEndsTheIntroForLaterLogins() throws Exception {
        login("worker@example.com", "secret1");
        IntroActivity intro = next(IntroActivity.class);
        assertNotNull(view(intro, "Toolbar"));
        screenshot(intro, "target/intro.png");
        click(intro, "Next");
        assertNotNull(view(intro, "Menu"));
        click(intro, "Next");
        assertNotNull(view(intro, "PSI"));
        intro.onBackPressed();
        assertFalse(intro.isFinishing());
        click(intro, "Done");
        MenuActivity menu = next(MenuActivity.class);
        assertFalse(prefs().getBoolean("intro", true));

        prefs().edit().putBoolean("intro", true).commit();
        shadowOf(menu).clickMenuItem(R.id.intro);
        click(next(IntroActivity.class), "Skip");
        next(MenuActivity.class);
        assertFalse(prefs().getBoolean("intro", true));

        login("worker@example.com", "secret1");
        next(MenuActivity.class);
    }

    @Test
    public void formScreensOpenTheIntro() throws Exception {
        prefs().edit().putString("userEmail", "worker@example.com").commit();
        shadowOf(Robolectric.setupActivity(FormMenuActivity.class)).clickMenuItem(R.id.intro);
        next(IntroActivity.class);
        prefs().edit().putString("PSI", "[]").commit();
        Intent form = new Intent(context, FormEachActivity.class).putExtra("title", "PSI");
        shadowOf(Robolectric.buildActivity(FormEachActivity.class, form).setup().get()).clickMenuItem(R.id.intro);
        next(IntroActivity.class);
    }
}
