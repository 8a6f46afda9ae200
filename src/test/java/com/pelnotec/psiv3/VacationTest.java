package com.pelnotec.psiv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VacationTest extends ServerTest {
    @Test
    public void listShowsTheUsersEntries() throws Exception {
        prefs().edit().putString("userEmail", "worker@example.com").commit();
        click(Robolectric.setupActivity(MenuActivity.class), "Vacation");
        VacationListActivity vacation = next(VacationListActivity.class);
        ListView list = vacation.findViewById(R.id.list_vacation);
        await(() -> list.getCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view(list, "Winter break"));
        assertNotNull(view(list, "Dec 24 to Jan 2"));
        assertNotNull(view(list, "5d"));

        prefs().edit().putString("userEmail", "crew@example.com").commit();
        ListView none = Robolectric.setupActivity(VacationListActivity.class).findViewById(R.id.list_vacation);
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(0, none.getCount());

        CustomList rows = new CustomList(vacation, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        rows.updateData(new ArrayList<>(Arrays.asList("Winter break")), new ArrayList<>(Arrays.asList("Dec 24 to Jan 2")),
                new ArrayList<>(Arrays.asList("5d")));
        assertEquals(1, rows.getCount());
    }
}
