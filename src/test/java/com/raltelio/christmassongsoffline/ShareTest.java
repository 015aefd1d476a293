/*
 * Checks, on each of the screens RingtoneTest lists, the share action picked from a row's context
 * menu and the one in the options menu. Each share is read back as the next activity the
 * application was asked to start. It must be a plain-text ACTION_SEND whose text is the
 * listening_to string wrapped around the expected phrase. Details are written straight onto the
 * AudioItem objects the helpers return, so the parenthesised part shows only what a test set.
 */
package com.raltelio.christmassongsoffline;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing what one listens to, from a row's context menu and from the options menu, on the three
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sharingARowSendsItsTitleWithTheDetailsThatAreKnown() {
        // Each screen gets its own PlayerHost and controller, taken down through destroy at the
        // end, so nothing carries over to the next screen.
        for (int i = 0; i < RingtoneTest.SCREENS.length; i++) {
            PlayerHost host = new PlayerHost();
            ActivityController<? extends Activity> controller = RingtoneTest.open(host, i);
            Activity screen = controller.get();
            AudioItem first = RingtoneTest.item(screen, 0);
            first.artist = "Choir";
            first.album = "Carols";
            first.year = "1990";
            AudioItem second = RingtoneTest.item(screen, 1);
            // The second item only gets a year, so its expected text checks that an absent artist
            // and album leave no empty places: " (1965)", not " (, , 1965)".
            second.year = "1965";

            RingtoneTest.choose(screen, 0, 4);
            // All three details known: they follow the title in parentheses, joined by ", " in
            // artist, album, year order.
            assertShared(first.title + " (Choir, Carols, 1990)");
            RingtoneTest.choose(screen, 1, 4);
            assertShared(second.title + " (1965)");
            controller.pause().stop().destroy();
        }
    }

    // the details of the list's current track show which source was taken
    @Test
    public void sharingFromTheOptionsMenuNamesThePlayingTrackElseTheCurrentOneElseTheApp() {
        for (int i = 0; i < RingtoneTest.SCREENS.length; i++) {
            PlayerHost host = new PlayerHost();
            ActivityController<? extends Activity> controller = RingtoneTest.open(host, i);
            Activity screen = controller.get();
            AudioItem second = RingtoneTest.item(screen, 1);
            second.year = "1965";

            // Nothing has been tapped yet, so the text falls back to the app's name.
            shadowOf(screen).clickMenuItem(R.id.share);
            assertShared(app.getString(R.string.app_name));
            // Row 1 is now the playing track, and the share names its title alone even though its
            // year is set.
            host.tapRow(screen, 1);
            shadowOf(screen).clickMenuItem(R.id.share);
            assertShared(second.title);
            shadowOf(screen).clickMenuItem(R.id.stop);
            // Lets the service carry out the stop before sharing again, so the share falls back to
            // the list's current track and the year appears.
            host.run();
            shadowOf(screen).clickMenuItem(R.id.share);
            assertShared(second.title + " (1965)");
            controller.pause().stop().destroy();
        }
    }

    private void assertShared(String what) {
        // Takes the intent off the application's queue of started activities, so the next call
        // checks the following share.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.listening_to, what), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
