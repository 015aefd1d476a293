/*
 * Drives each of the three playlist managers through the intents its screen would send, and checks
 * the status it stores, the broadcast it sends and the playlist it leaves behind. A row of
 * MANAGERS gives one manager's prefix, preferences name and the names of its static getter and
 * setter. The test loop sets m and screen first, and every helper reads them. Each intent runs in
 * a newly built service, so the only state carried from one step to the next is the manager's
 * static playlist, its preferences and the files it writes.
 */
package com.raltelio.christmassongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Each PlaylistManager's LOAD, EXPAND, SAVE and CANCEL, as its screen sends
 * them, and the status it keeps in its preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /** Manager, its screen's prefix, its preferences, its static setter and getter. */
    private static final Object[][] MANAGERS = {
            {Audio218671_PlaylistManager.class, "com.example.", "com.example.christmassongsoffline.Audio218671.PlaylistManager",
                    "setLoadedPlaylist", "getLoadedPlaylist"},
            {Audio218680_PlaylistManager.class, "com.sampledev.", "com.sampledev.christmassongsoffline.Audio218680.PlaylistManager",
                    "setCurrentPlaylist", "getCurrentPlaylist"},
            {Audio218695_PlaylistManager.class, "com.exampledev.", "com.examplestudio.christmassongsoffline.Audio218695.PlaylistManager",
                    "setCurrentPlaylist", "getCurrentPlaylist"},
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The current row of MANAGERS; every helper below reads it, so it must be set before any
     * helper runs.
     */
    private Object[] m;
    /**
     * The first 11 characters of the manager's simple name, for example Audio218671; it forms the
     * action names and the resource array names.
     */
    private String screen;

    private Class<? extends IntentService> type() {
        // Index 0 of the row is the manager class; asSubclass throws ClassCastException if that
        // class is not an IntentService.
        return ((Class<?>) m[0]).asSubclass(IntentService.class);
    }

    private Intent intent(String action, String filename) {
        // Only the action carries the screen name; the FILENAME extra key does not. For the first
        // row with LOAD the action is
        // com.example.christmassongsoffline.Audio218671.PlaylistManager.action.LOAD.
        String p = m[1] + "christmassongsoffline.";
        return new Intent(p + screen + ".PlaylistManager.action." + action)
                .putExtra(p + "PlaylistManager.extra.FILENAME", filename);
    }

    private Intent expand(String filename, boolean save) {
        // EXPAND carries the four array resource ids in the order files, titles, descriptions,
        // types, followed by the save flag.
        String e = m[1] + "christmassongsoffline.PlaylistManager.extra.";
        int[] arrays = arrays();
        return intent("EXPAND", filename).putExtra(e + "FILES_RES_ID", arrays[0]).putExtra(e + "TITLES_RES_ID", arrays[1])
                .putExtra(e + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(e + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(e + "SAVE_AFTER_EXPANDING", save);
    }

    private int[] arrays() {
        String[] kinds = {"files", "titles", "descriptions", "types"};
        int[] ids = new int[4];
        for (int i = 0; i < 4; i++) {
            // Looks up arrays by name, for example Audio218680_track_files; getIdentifier returns
            // 0 when no such array exists.
            ids[i] = app.getResources().getIdentifier(screen + "_track_" + kinds[i], "array", app.getPackageName());
        }
        return ids;
    }

    /** Runs one intent in a new manager, as the system does. */
    private void handle(Intent intent) {
        // The service is built, created and handles the intent on the test thread, so each call
        // finishes before the next assertion.
        Robolectric.buildIntentService(type(), intent).create().handleIntent();
    }

    private Object call(String name) {
        // Reflection lets one helper call the same-named static method on whichever manager class
        // m holds, passing the application as a ContextWrapper.
        return ReflectionHelpers.callStaticMethod(type(), name, ClassParameter.from(android.content.ContextWrapper.class, app));
    }

    private PlaylistStatus status() {
        SharedPreferences prefs = app.getSharedPreferences((String) m[2], 0);
        // Ties the raw STATUS string in the preferences file named at index 2 to what readStatus
        // returns, so a status that is stored one way and read back another fails here.
        assertEquals(prefs.getString("STATUS", null), call("readStatus").toString());
        return (PlaylistStatus) call("readStatus");
    }

    private Playlist current() {
        return ReflectionHelpers.callStaticMethod(type(), (String) m[4]);
    }

    private void setCurrent(Playlist playlist) {
        // The parameter type is given explicitly, so the setter still resolves when the playlist
        // is null.
        ReflectionHelpers.callStaticMethod(type(), (String) m[3], ClassParameter.from(Playlist.class, playlist));
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        String action = sent.get(sent.size() - 1).getAction();
        // Keeps only the text after the last dot of the newest broadcast, so an action ending in
        // .PLAYLIST_SAVED gives PLAYLIST_SAVED; it throws if nothing was broadcast.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private String lastStatusExtra() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getStringExtra(m[1] + "christmassongsoffline.PlaylistManager.extra.STATUS");
    }

    @Test
    public void loadExpandSaveAndCancelKeepTheirStatus() throws Exception {
        for (Object[] manager : MANAGERS) {
            m = manager;
            // Audio218671_PlaylistManager gives Audio218671.
            screen = type().getSimpleName().substring(0, 11);
            String filename = screen + "_playlist.json";
            File file = new File(app.getFilesDir(), filename);
            // substring(5) drops Audio, so Audio218671 gives
            // Audio218671/playlist_696987_633959_218671.
            String id = screen + "/playlist_696987_633959_" + screen.substring(5);
            // Audio218680 expects one track more than its files array holds, because one entry of
            // that array expands into two tracks.
            int tracks = app.getResources().getStringArray(arrays()[0]).length + (screen.equals("Audio218680") ? 1 : 0);

            // EXPAND without saving: the placeholder becomes the playlist of the arrays
            Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
            placeholder.playlistId = id;
            // Gives the manager a playlist that has only an id, so the tracks can come only from
            // the arrays that EXPAND names.
            setCurrent(placeholder.build());
            handle(expand(filename, false));
            assertEquals(PlaylistStatus.EXPANDED, status());
            assertEquals("PLAYLIST_EXPANDED", lastBroadcast());
            assertEquals(tracks, current().size());
            assertFalse(file.exists());

            // SAVE, then LOAD reads back the same playlist
            Playlist expanded = current();
            expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // Changes the repeat mode and the index after expanding, so the round trip below
            // proves that SAVE and LOAD keep these settings as well as the tracks.
            expanded.setCurrentIndex(1);
            handle(intent("SAVE", filename));
            assertEquals(PlaylistStatus.SAVED, status());
            assertEquals("PLAYLIST_SAVED", lastBroadcast());
            // Clears the static slot, so the playlist checked after LOAD must come from the file.
            setCurrent(null);
            handle(intent("LOAD", filename));
            assertEquals(PlaylistStatus.FRESH, status());
            assertEquals("PLAYLIST_LOADED", lastBroadcast());
            Playlist loaded = current();
            assertTrue(loaded.isSamePlaylist(expanded) && loaded.hasSameTracks(expanded));
            assertEquals(id, loaded.folder);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(1, loaded.getCurrentIndex());

            // LOAD of an old file, of none, and without a file name
            Thread.sleep(5);
            // The sleep just before makes the file older than the one-millisecond maximum age, so
            // the load is refused as STALE.
            handle(intent("LOAD", filename).putExtra(m[1] + "christmassongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
            assertEquals(PlaylistStatus.STALE, status());
            assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
            assertEquals("STALE", lastStatusExtra());
            handle(intent("LOAD", "none.json"));
            assertEquals(PlaylistStatus.NOT_FOUND, status());
            assertEquals("NOT_FOUND", lastStatusExtra());
            // An empty file name sends the generic ERROR broadcast, not PLAYLIST_NOT_LOADED.
            handle(intent("LOAD", ""));
            assertEquals(PlaylistStatus.ERROR_LOADING, status());
            assertEquals("ERROR", lastBroadcast());

            // EXPAND with the save after it
            assertTrue(file.delete());
            // The file was deleted on the line before, so its existence afterwards can only come
            // from the save that follows EXPAND.
            handle(expand(filename, true));
            assertEquals(PlaylistStatus.SAVED, status());
            assertTrue(file.exists());

            // CANCEL reaches the manager at once; the load queued before it ends cancelled
            IntentService service = Robolectric.buildService(type()).create().get();
            // Both intents go to the same instance: CANCEL through onStartCommand, then the LOAD
            // straight into onHandleIntent, so the cancel is already delivered when the load runs.
            service.onStartCommand(intent("CANCEL", null), 0, 1);
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent("LOAD", filename)));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
            assertEquals("CANCELLED_LOADING", lastStatusExtra());
        }
    }

    // a file that is not a saved playlist ends the load in ERROR_LOADING
    @Test
    public void anUnreadableFileIsAnErrorLoading() throws IOException {
        m = MANAGERS[1];
        // Set by hand because the loop that derives screen does not run in this test.
        screen = "Audio218680";
        // openFileOutput writes into the files directory that LOAD file names resolve against;
        // mode 0 is MODE_PRIVATE.
        FileOutputStream out = app.openFileOutput("bad.json", 0);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        handle(intent("LOAD", "bad.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // A file that cannot be parsed broadcasts PLAYLIST_NOT_LOADED, unlike the empty file name
        // above, which broadcasts ERROR.
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
    }
}
