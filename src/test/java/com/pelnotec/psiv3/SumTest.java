package com.pelnotec.psiv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SumTest extends ServerTest {
    @Test
    public void withoutWorkingAloneTheSubmissionIsCompletedAtOnce() throws Exception {
        prefs().edit().putString("userEmail", "worker@example.com").putString("client", "Acme")
                .putString("PSI", "[{\"id\":22,\"type\":1,\"required\":true,\"check\":true},{\"id\":26,\"type\":1}]")
                .putString("ALONE", "[{\"id\":2,\"type\":1,\"required\":true}]")
                .putString("EEJSP", "[{\"id\":31,\"type\":3}]").commit();
        FormMenuActivity forms = Robolectric.setupActivity(FormMenuActivity.class);
        FormsTest.swipeAndTapMenu(forms, 1);
        click(forms, "Submit");
        SumActivity sum = next(SumActivity.class);
        assertEquals(2, ((ListView) sum.findViewById(R.id.list_sum)).getCount());

        server.stop();
        click(sum, "Submit");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(nothingStarted());

        server = new ApiServer(context.getString(R.string.api_url));
        click(sum, "Submit");
        MenuActivity menu = next(MenuActivity.class);
        assertEquals(MenuActivity.COMPELLED_ACTION, menu.getIntent().getAction());
        await(() -> server.submissions.get(1).get("completed").getAsBoolean());
        assertEquals("Acme", server.submissions.get(1).get("client").getAsString());
        await(() -> menu.findViewById(R.id.psi_inactive).getVisibility() == View.VISIBLE);
    }
}
