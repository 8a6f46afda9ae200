package com.pelnotec.psiv3;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsVersionName() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Version 2.12", ((TextView) activity.findViewById(R.id.txt_version)).getText().toString());
    }
}
