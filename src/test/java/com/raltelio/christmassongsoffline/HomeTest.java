package com.raltelio.christmassongsoffline;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    private static final String[] TITLES = {"Christmas Songs", "Christmas Carols", "Christmas Music", "More apps"};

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
            list.performItemClick(null, i, i);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i < screens.length) {
                assertEquals(screens[i].getName(), started.getComponent().getClassName());
            } else {
                assertTrue(started.getData().toString(), started.getData().toString().startsWith("market://"));
            }
        }
    }

    @Test
    public void startCommandPrintsAndSavesTheHomeAndTheTappedScreen() throws Exception {
        File home = new File("target", "home.png");
        File screen = new File("target", "screen.png");
        home.delete();
        screen.delete();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setProperty("tap", "Christmas Songs");
        try {
            new StartApp().start();
        } finally {
            System.setOut(out);
            System.clearProperty("tap");
        }
        String text = printed.toString();
        for (String title : TITLES) {
            assertTrue(text, text.contains("  " + title + "\n"));
        }
        assertTrue(text, text.contains("(Audio218671)"));
        assertTrue(home.length() > 0 && screen.length() > 0);
    }
}
