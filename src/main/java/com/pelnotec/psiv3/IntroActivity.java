/*
 * Shows a three-slide intro with custom bar and separator colors. Skip and done both record in the
 * private "prefs" store that the intro has been seen, by setting the key "intro" to false, and
 * then start MenuActivity.
 */
package com.pelnotec.psiv3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

public class IntroActivity extends AppIntro {
    /**
     * Stays true until skip or done is pressed; updatePrefs writes it as the "intro" flag.
     */
    boolean intro = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(IntroFragment.newInstance("Toolbar", "", R.drawable.pg_toolbar2, R.drawable.bg_gradient));
        addSlide(IntroFragment.newInstance("Menu", "", R.drawable.pg_menu2, R.drawable.bg_gradient));
        addSlide(IntroFragment.newInstance("PSI", "", R.drawable.pg_swipe2, R.drawable.bg_gradient));
        setBarColor(Color.parseColor("#2F2FA2"));
        setSeparatorColor(Color.parseColor("#2196F3"));
        showSkipButton(true);
        setProgressButtonEnabled(true);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        intro = false;
        // Saves before navigating. Because apply writes asynchronously, the flag is in memory at
        // once but reaches disk later.
        updatePrefs();
        openMenuActivity();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        intro = false;
        updatePrefs();
        openMenuActivity();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    /**
     * Starts MenuActivity without finishing this activity.
     */
    public void openMenuActivity (){
        Intent intent = new Intent (this, MenuActivity.class);
        startActivity(intent);
    }

    private void updatePrefs () {

        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("intro",intro);

        editor.apply();

    }
    @Override
    public void onBackPressed() {
        // back navigation is disabled during the intro
    }
}
