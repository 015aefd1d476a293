/*
 * Runs the same checks on each of the three audio screens listed in SCREENS, each opened through a
 * PlayerHost that holds the AudioService and the simulated player clock. open switches to the
 * given host, destroying the previous one unless it is passed in again, and loads that screen's
 * track titles for the assertions; close takes the activity through pause, stop and destroy. Tests
 * tap rows and buttons, advance the clock with host.play, and then check the service state
 * together with the screen's views, the toasts and the saved preferences. Passing the same host
 * across a close and a reopen is how the tests check that a new screen attaches to a service that
 * is already playing.
 */
package com.raltelio.christmassongsoffline;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static com.raltelio.christmassongsoffline.AudioService.PlaybackState.Paused;
import static com.raltelio.christmassongsoffline.AudioService.PlaybackState.Playing;
import static com.raltelio.christmassongsoffline.AudioService.PlaybackState.Stopped;
import static com.raltelio.christmassongsoffline.PlayerHost.DURATION;
import static com.raltelio.christmassongsoffline.PlayerHost.shown;
import static com.raltelio.christmassongsoffline.PlayerHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music controls of the three screens against the audio service.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicControlsTest {

    /**
     * Each entry pairs a screen class with the string array of its track titles; the titles are
     * expected to match the screen's rows by index.
     */
    private static final Object[][] SCREENS = {
            {Audio218671.class, R.array.Audio218671_track_titles},
            {Audio218680.class, R.array.Audio218680_track_titles},
            {Audio218695.class, R.array.Audio218695_track_titles},
    };

    private PlayerHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private String[] titles;

    /**
     * Passing the current host again keeps its service; any other host replaces it, and the old
     * one is destroyed first.
     */
    @SuppressWarnings("unchecked")
    private void open(Object[] entry, PlayerHost playerHost) {
        if (host != null && host != playerHost) {
            host.destroy();
        }
        host = playerHost;
        // SCREENS puts a Class in slot 0 and an array resource id in slot 1 of each entry.
        controller = host.open((Class<? extends Activity>) entry[0]);
        screen = controller.get();
        titles = host.app.getResources().getStringArray((Integer) entry[1]);
    }

    /**
     * Tears down only the activity, so the host and its service stay for the caller to reuse or
     * replace.
     */
    private void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void tappingATrackPlaysItAndShowsItsTitleAndTimes() {
        for (Object[] entry : SCREENS) {
            open(entry, new PlayerHost());
            host.tapRow(screen, 1);

            assertEquals(Playing, host.service.getPlaybackState());
            assertEquals(titles[1], host.service.getCurrentItem().title);
            assertTrue(shown(screen, R.id.pause));
            assertFalse(shown(screen, R.id.play));
            assertEquals(titles[1], text(screen, R.id.track_title));
            SeekBar bar = screen.findViewById(R.id.seekbar);
            assertTrue(bar.isEnabled());
            // The bar's maximum is the track length in milliseconds, and the total time shows that
            // length as m:ss, here 0:10.
            assertEquals(DURATION, bar.getMax());
            assertEquals("0:00", text(screen, R.id.time_current));
            assertEquals("0:10", text(screen, R.id.time_total));
            close();
        }
    }

    @Test
    public void buttonsAndMenuDriveTheServiceOrMoveTheList() {
        for (Object[] entry : SCREENS) {
            open(entry, new PlayerHost());
            host.tapRow(screen, 0);
            // Pause and then play on the same track resumes it, so the now-playing text is still
            // the first title.
            host.tap(screen, R.id.pause);
            assertEquals(Paused, host.service.getPlaybackState());
            assertTrue(shown(screen, R.id.play));
            host.tap(screen, R.id.play);
            assertEquals(Playing, host.service.getPlaybackState());
            assertEquals(titles[0], host.service.getNowPlayingText());

            // Next moves to row 1, and the title view follows the service.
            host.tap(screen, R.id.next);
            assertEquals(titles[1], text(screen, R.id.track_title));
            host.tap(screen, R.id.prev);
            assertEquals(titles[0], host.service.getNowPlayingText());
            assertEquals(Playing, host.service.getPlaybackState());

            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            shadowOf(screen).clickMenuItem(R.id.stop);
            // The stop shows up only after host.run, which is called before the state is read.
            host.run();
            assertEquals(Stopped, host.service.getPlaybackState());
            assertTrue(shown(screen, R.id.play));

            // With the service on no playlist of this screen, next only moves the list's track.
            Playlist list = host.service.getPlaylist();
            host.service.setPlaylist(null);
            host.tap(screen, R.id.next);
            // The list's own index moves from 0 to 1, while the service, holding no playlist,
            // stays Stopped.
            assertEquals(1, list.getCurrentIndex());
            assertEquals(Stopped, host.service.getPlaybackState());
            close();
        }
    }

    @Test
    public void seekBarSeeksAndFollowsAndTheTimeBlinksWhilePaused() {
        for (Object[] entry : SCREENS) {
            open(entry, new PlayerHost());
            host.tapRow(screen, 0);
            SeekBar bar = screen.findViewById(R.id.seekbar);
            // Fires the listener as a user drag to 4000 ms: the label changes at once to 0:04,
            // while the seek reaches the service only after host.run.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
            assertEquals("0:04", text(screen, R.id.time_current));
            host.run();
            assertEquals(4000, host.service.getCurrentPosition());

            host.play(2000);
            // The bar follows playback: 4000 ms plus 2000 ms of play puts it at 5000 or more.
            assertTrue(bar.getProgress() >= 5000);

            // While paused the current time is expected to toggle: hidden after 600 ms, shown at
            // 1100 ms, hidden again at 1600 ms.
            host.tap(screen, R.id.pause);
            host.play(600);
            assertFalse(screen.getClass().getName(), shown(screen, R.id.time_current));
            host.play(500);
            assertTrue(shown(screen, R.id.time_current));
            host.play(500);
            assertFalse(shown(screen, R.id.time_current));

            // leaving the screen stops the blink, and coming back starts it again
            controller.pause().stop();
            // With the screen stopped, the time stays visible over two half-second steps, so it
            // does not toggle.
            host.play(500);
            assertTrue(shown(screen, R.id.time_current));
            host.play(500);
            assertTrue(shown(screen, R.id.time_current));
            controller.restart().resume();
            host.play(500);
            // The blink phase after resuming is not fixed, so only a change between two
            // half-second steps is checked.
            boolean blink = shown(screen, R.id.time_current);
            host.play(500);
            assertNotEquals(blink, shown(screen, R.id.time_current));

            // Playing again ends the blink: after 1200 ms the time is shown.
            host.tap(screen, R.id.play);
            host.play(1200);
            assertTrue(shown(screen, R.id.time_current));
            close();
        }
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuSetTheModes() {
        for (Object[] entry : SCREENS) {
            // The modes are saved in preferences under this name; clearing them first makes each
            // screen start from the default modes rather than the ones saved by the previous
            // round.
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                    "com.sampledev.christmassongsoffline.AudioActivity", 0);
            prefs.edit().clear().commit();
            open(entry, new PlayerHost());

            ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
            // The untinted filter is kept so the shuffle-off check below can compare against it.
            Object tint = shuffle.getColorFilter();
            // One tap on the indicator must turn shuffle on, change the tint, show a toast and
            // save SHUFFLE under PLAYLIST_MODE.
            host.tap(screen, R.id.indicator_shuffle);
            assertEquals(Playlist.PlaylistOrder.SHUFFLE, host.service.getPlaylistOrder());
            assertNotEquals(tint, shuffle.getColorFilter());
            assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

            ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
            // Starting from cleared preferences, one tap gives ONE_TRACK with the repeat-one icon,
            // a toast and the saved value.
            host.tap(screen, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service.getRepeatMode());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

            // The menu items set a mode directly, not by stepping through the modes, and save it
            // under the same keys as the indicators.
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service.getRepeatMode());
            assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, host.service.getPlaylistOrder());
            assertEquals(tint, shuffle.getColorFilter());
            assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
            close();
        }
    }

    @Test
    public void reopenedScreenFindsThePlayingService() {
        for (Object[] entry : SCREENS) {
            open(entry, new PlayerHost());
            host.tapRow(screen, 1);
            // Three seconds into the track when the screen closes; the service keeps playing
            // without it.
            host.play(3000);
            close();

            // The same host is passed, so its service survives the close and the new screen must
            // take its state from that service.
            open(entry, host);
            assertEquals(Playing, host.service.getPlaybackState());
            assertTrue(shown(screen, R.id.pause));
            assertEquals(titles[1], text(screen, R.id.track_title));
            SeekBar bar = screen.findViewById(R.id.seekbar);
            assertTrue(bar.isEnabled());
            assertEquals(DURATION, bar.getMax());
            // A progress of at least 3000 and a time of 0:03 show that the new screen picked up
            // the playing position.
            assertTrue(bar.getProgress() >= 3000);
            assertEquals("0:03", text(screen, R.id.time_current));
            close();
        }
    }

    @Test
    public void trackThatCannotBePlayedShowsTheServiceErrorAsTitle() {
        // Media info of DURATION length with no preparation delay, with an error scheduled 1 ms
        // into playback.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        for (Object[] entry : SCREENS) {
            // This form of the host takes the service class and the media info its player uses.
            open(entry, new PlayerHost(AudioService.class, broken));
            host.tapRow(screen, 0);
            // 10 ms of play passes the 1 ms error offset, so the error has fired.
            host.play(10);
            assertEquals(Stopped, host.service.getPlaybackState());
            assertTrue(shown(screen, R.id.play));
            // The title view shows the service's error text in place of the track title.
            assertEquals(screen.getString(R.string.audio_unable_to_play, titles[0]), text(screen, R.id.track_title));
            close();
        }
    }
}
