/*
 * Opens each of the three screens on a PlayerHost and checks the titles its list shows. For the
 * screen with an expandable playlist it also checks the LOAD and EXPAND requests to its manager,
 * the Refresh item with its spinner, and that a later visit loads the saved file. It also checks
 * that repeat and shuffle modes seeded in shared preferences reach the screen's playlist and menu.
 * It checks the place the screen stores when paused after a tap. Rows are read by laying out the
 * list so that every position has a view holder, and broadcasts are read back from the shadow
 * application.
 */
package com.raltelio.christmassongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * On the three screens: the track list, the expandable playlist through
 * its PlaylistManager with the Refresh item, and what a screen keeps between visits.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * The order must match PREFIXES, because the second loop finds a screen's prefix by the
     * screen's index here.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(Audio218671.class, Audio218680.class, Audio218695.class);
    /** The prefix of each screen's PlaylistManager broadcasts. */
    private static final List<String> PREFIXES = Arrays.asList("com.example.", "com.sampledev.", "com.exampledev.");
    /** The second screen's playlist file, expanded into its two tones. */
    private static final List<String> EXPANDED = Arrays.asList("Tone A4", "Tone B4", "Tone D5", "Tone F5");

    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // Laid out 4000 pixels tall so that every row is bound; findViewHolderForAdapterPosition
        // returns null for a row that was not laid out.
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title))
                    .getText().toString());
        }
        return titles;
    }

    private static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static List<String> broadcasts(PlayerHost host) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // Reduces each action to its last segment, in send order; the list also holds
            // broadcasts from every screen opened earlier in the same test.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void aScreenListsItsTracksAndLoadsItsExpandablePlaylist() {
        for (Class<? extends Activity> type : SCREENS) {
            PlayerHost host = new PlayerHost();
            String name = type.getSimpleName();
            File saved = new File(host.app.getFilesDir(), name + "_playlist.json");
            Activity screen = host.open(type).get();
            // Only this screen's PlaylistManager loads a saved file or expands one; the others
            // just list their arrays.
            if (name.equals("Audio218680")) {
                // no saved file: LOAD finds none, EXPAND builds the list and saves it
                assertEquals(EXPANDED, rows(screen));
                // containsAll is used because the host sends other broadcasts as well, in an order
                // this test does not fix.
                assertTrue(broadcasts(host).containsAll(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED")));
                // SAVED shows that the EXPAND the screen sent asked for a save after expanding.
                assertEquals(PlaylistStatus.SAVED, Audio218680_PlaylistManager.readStatus(host.app));
                assertTrue(saved.exists());
                assertTrue(menu(screen).findItem(R.id.refresh).isVisible());
                // the next visit loads the saved playlist
                Activity again = host.open(type).get();
                // Because the list accumulates, this passes on any PLAYLIST_LOADED, which the
                // first visit did not send.
                assertTrue(broadcasts(host).contains("PLAYLIST_LOADED"));
                assertEquals(EXPANDED, rows(again));
            } else {
                // The expected rows are the screen's own titles array, found by name.
                String[] titles = host.app.getResources().getStringArray(
                        host.app.getResources().getIdentifier(name + "_track_titles", "array", host.app.getPackageName()));
                assertEquals(Arrays.asList(titles), rows(screen));
                // findItem returns null, so these screens have no Refresh item at all, not merely
                // a hidden one.
                assertNull(menu(screen).findItem(R.id.refresh));
                assertFalse(saved.exists());
            }

            // an error whose status this version does not know leaves the list as it is
            List<String> listed = rows(screen);
            String p = PREFIXES.get(SCREENS.indexOf(type)) + "christmassongsoffline.";
            // An ERROR broadcast whose STATUS string is RETRYING, which the screen is expected to
            // leave unhandled.
            host.app.sendBroadcast(new Intent(p + name + ".PlaylistManager.broadcast.ERROR")
                    .putExtra(p + "PlaylistManager.extra.STATUS", "RETRYING"));
            // Idles the main looper so the broadcast reaches the screen's receiver before the rows
            // are compared.
            host.run();
            assertEquals(listed, rows(screen));
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinnerShown() {
        PlayerHost host = new PlayerHost();
        Activity screen = host.open(Audio218680.class).get();
        // Read before the refresh, so the check below can show that the screen replaced the
        // object.
        Playlist before = ReflectionHelpers.getField(screen, "playlist");

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
        // peek leaves the EXPAND queued; until host.run delivers it, the spinner stays expanded.
        assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        host.run();

        assertFalse(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
        assertNotSame(before, ReflectionHelpers.getField(screen, "playlist"));
        assertEquals(EXPANDED, rows(screen));
    }

    @Test
    public void aScreenKeepsItsPlaceAndTheModes() {
        for (Class<? extends Activity> type : SCREENS) {
            PlayerHost host = new PlayerHost();
            // All three screens read the same preferences file; commit writes it before the screen
            // opens and reads it.
            host.app.getSharedPreferences("com.sampledev.christmassongsoffline.AudioActivity", 0).edit()
                    .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
            ActivityController<? extends Activity> controller = host.open(type);
            Activity screen = controller.get();
            Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
            assertEquals(Playlist.PlaylistOrder.SHUFFLE, playlist.order);
            // Called directly so the menu's check marks follow the playlist before they are read.
            screen.onPrepareOptionsMenu(menu(screen));
            assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
            assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());

            host.tapRow(screen, 2);
            // The place is written only when the screen pauses, into its getPreferences file.
            controller.pause();
            SharedPreferences kept = screen.getPreferences(Activity.MODE_PRIVATE);
            assertEquals(0, kept.getInt("listIndex", -1));
            // currentTrack holds the tapped row, 2, and playerState says the tap started playback.
            assertEquals(2, kept.getInt("currentTrack", -1));
            assertEquals("Playing", kept.getString("playerState", null));
        }
    }
}
