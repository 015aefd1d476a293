package com.raltelio.christmassongsoffline;

import static com.raltelio.christmassongsoffline.Playlist.AdvanceMode.AUTOMATIC;
import static com.raltelio.christmassongsoffline.Playlist.AdvanceMode.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules the screens and the audio service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The playlist the second screen builds: two tracks and a playlist file of two more. */
    private Playlist build(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = id;
        return expander.withResources(app, R.array.Audio218680_track_files, R.array.Audio218680_track_titles,
                R.array.Audio218680_track_descriptions, R.array.Audio218680_track_types).build();
    }

    @Test
    public void indexesMoveByOrderAndRepeatAndPlaylistsCompare() {
        String id = "Audio218680/playlist_696987_633959_218680";
        Playlist playlist = build(id);
        assertEquals(4, playlist.size());
        assertEquals("Tone D5", playlist.getItem(2).title);
        assertEquals(id + "/tone_f5.ogg", playlist.getAssetPath(3));
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertTrue(playlist.isValidIndex(3) && playlist.isPlayable(3));
        assertFalse(playlist.isValidIndex(4) || playlist.isPlayable(4) || playlist.isPlayable(-1));

        // sequential: from no track to the first, on to the last, then the end with repeat off
        assertTrue(playlist.advance(MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(3);
        assertFalse(playlist.advance(AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        // repeat one: the end of a track keeps it, the user moves on and wraps
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.advance(MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // repeat all: previous wraps to the last track
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        // shuffle: the current track leads, every track comes once, then the end
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        assertFalse(playlist.previous());
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(4, played.size());

        playlist.blockTracks = true;
        assertFalse(playlist.isPlayable(0));

        // the same playlist is the same id; matches is this very instance
        Playlist again = build(id);
        assertTrue(playlist.isSamePlaylist(again) && playlist.hasSameTracks(again));
        assertEquals(1, again.indexOf(playlist.getItem(1)));
        assertEquals(2, again.indexOf("tone_d5.ogg"));
        assertFalse(playlist.matches(again));
        assertTrue(playlist.matches(playlist));
        again.id = "other";
        assertFalse(playlist.isSamePlaylist(null) || playlist.isSamePlaylist(again));
        assertFalse(AudioItem.isSameTrack(AudioItem.empty(), AudioItem.empty()));
    }

    // a playlist file that is not in the playlist's folder fails the build
    @Test
    public void aMissingPlaylistFileFailsTheBuild() {
        assertNull(build("Audio218671/playlist_696987_633959_218671"));
    }
}
