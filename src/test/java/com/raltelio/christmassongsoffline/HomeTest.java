package com.raltelio.christmassongsoffline;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static final String[] TITLES = {"Christmas Songs", "Christmas Carols", "Christmas Music", "More apps"};

    /**
     * Starts the class named by the launcher intent rather than a fixed class, so the test follows
     * the real launcher entry; setup() runs create, start and resume before the list is looked up.
     */
    private ListView open() throws Exception {
        Intent launch = StartApp.launcher();
        Class<? extends Activity> home = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(home, launch).setup().get().findViewById(R.id.list);
    }

    @Test
    public void launcherEntryShowsTheFourItems() throws Exception {
        ListView list = open();
        assertEquals(TITLES.length, list.getCount());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], list.getItemAtPosition(i));
        }
    }

    @Test
    public void tappingAnItemOpensItsScreenOrTheStoreLink() throws Exception {
        Class<?>[] screens = {Audio218671.class, Audio218680.class, Audio218695.class};
        ListView list = open();
        for (int i = 0; i < TITLES.length; i++) {
            // No view is passed; the position and the id are both i.
            list.performItemClick(null, i, i);
            // Each click is checked straight away, so the next started activity is the one this
            // click started.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i < screens.length) {
                assertEquals(screens[i].getName(), started.getComponent().getClassName());
            } else {
                // The link string is also the failure message, so a wrong scheme shows the actual
                // link.
                assertTrue(started.getData().toString(), started.getData().toString().startsWith("market://"));
            }
        }
    }
}
