/*
 * Drives SoundboardService through PlayerHost with intents whose action is the ACTION prefix plus
 * a name. After each one it checks the playback state, position or now-playing text. The steps run
 * in order on one service, so each step starts from the state the previous one left behind.
 */
package com.raltelio.christmassongsoffline;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.raltelio.christmassongsoffline.AudioService.PlaybackState.Paused;
import static com.raltelio.christmassongsoffline.AudioService.PlaybackState.Playing;
import static com.raltelio.christmassongsoffline.AudioService.PlaybackState.Stopped;
import static com.raltelio.christmassongsoffline.PlayerHost.DURATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * SoundboardService started with its own actions.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Prefix of every soundboard action; send adds the name, such as PLAY or SKIP.
     */
    private static final String ACTION = "com.raltelio.christmassongsoffline.soundboard.action.";

    /**
     * The fake media player reports a length of DURATION and prepares with no delay, so a started
     * track plays at once.
     */
    private final PlayerHost host = new PlayerHost(SoundboardService.class,
            new ShadowMediaPlayer.MediaInfo(DURATION, 0));

    private void send(String action) {
        host.send(ACTION + action, new Intent());
    }

    @Test
    public void soundboardActionsDoWhatTheySay() {
        // The URL action carries the file in the intent's data. The notification shows the last
        // path segment followed by "(playing)".
        host.send(ACTION + "URL", new Intent().setData(Uri.parse("file:///sdcard/sounds/bell.ogg")));
        assertEquals(Playing, host.service.getPlaybackState());
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("bell.ogg (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // After moving to 3000 ms, PLAY restarts the track from 0 instead of resuming where it
        // was.
        host.play(3000);
        assertEquals(3000, host.service.getCurrentPosition());
        send("PLAY");
        assertEquals(0, host.service.getCurrentPosition());
        assertEquals(Playing, host.service.getPlaybackState());

        send("PAUSE");
        assertEquals(Paused, host.service.getPlaybackState());
        // The conditional actions only act in their stated state. PAUSE_IF_PLAYING leaves a paused
        // service paused. The second PLAY_IF_PAUSED finds it playing and does nothing, so the
        // following PAUSE_IF_PLAYING pauses it.
        send("PAUSE_IF_PLAYING");
        assertEquals(Paused, host.service.getPlaybackState());
        send("PLAY_IF_PAUSED");
        assertEquals(Playing, host.service.getPlaybackState());
        send("PLAY_IF_PAUSED");
        send("PAUSE_IF_PLAYING");
        assertEquals(Paused, host.service.getPlaybackState());

        Playlist playlist = host.playlist();
        host.service.setPlaylist(playlist);
        // Two skips from the paused URL track end on the playlist's item 1 with playback running
        // again. REWIND then goes back to item 0.
        send("SKIP");
        send("SKIP");
        assertEquals(playlist.getItem(1).title, host.service.getNowPlayingText());
        assertEquals(Playing, host.service.getPlaybackState());
        send("REWIND");
        assertEquals(playlist.getItem(0).title, host.service.getNowPlayingText());
        send("STOP");
        assertEquals(Stopped, host.service.getPlaybackState());
    }
}
