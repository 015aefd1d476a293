/*
 * Drives AudioService through a PlayerHost with no screen open. Each test sends play, pause and
 * other actions as intents carrying a track index, advances the simulated player clock with
 * host.play, and then checks the playback state, the current index, the foreground notification,
 * the audio focus request or the error broadcast. setUp builds a fresh host and gives the host's
 * playlist to the service, so every test starts with that playlist set and its tracks indexed from
 * zero. The tests rely on host.play(DURATION) running a whole track to its end, which is what
 * starts the track-completion path.
 */
package com.raltelio.christmassongsoffline;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.List;

import static com.raltelio.christmassongsoffline.AudioService.PlaybackState.Paused;
import static com.raltelio.christmassongsoffline.AudioService.PlaybackState.Playing;
import static com.raltelio.christmassongsoffline.AudioService.PlaybackState.Stopped;
import static com.raltelio.christmassongsoffline.PlayerHost.DURATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService on a screen's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * A new host is built for each test; it holds the service, the application context and the
     * simulated clock used below.
     */
    private PlayerHost host;
    private Playlist playlist;

    @Before
    public void setUp() {
        host = new PlayerHost();
        playlist = host.playlist();
        // The play action indexes into this playlist, so without it there would be no tracks 0 to
        // 2 to pick.
        host.service.setPlaylist(playlist);
    }

    /**
     * Sends the service's own play action, the same action string a screen or notification uses,
     * with the index extra choosing the track.
     */
    private void play(int index) {
        host.send(host.service.getPlayAction(), new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    @Test
    public void atATracksEndPlaybackGoesOnByOrderAndRepeatMode() {
        // Sequential order with no repeat: the end of track 1 moves on to track 2, and the end of
        // track 2 leaves the service Stopped.
        play(1);
        host.play(DURATION);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Playing, host.service.getPlaybackState());
        host.play(DURATION);
        assertEquals(Stopped, host.service.getPlaybackState());

        // The mode is set on the playlist field directly, not through the service, so the service
        // must read it from the playlist when a track ends.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(2);
        host.play(DURATION);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Playing, host.service.getPlaybackState());

        // This time the mode is set through the service; with ALL_TRACKS, the end of index 2 wraps
        // to index 0 and playback goes on.
        host.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        host.play(DURATION);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Playing, host.service.getPlaybackState());
        // The now-playing text is the track's title, so it shows that the wrap really loaded track
        // 0.
        assertEquals(playlist.getItem(0).title, host.service.getNowPlayingText());
    }

    @Test
    public void notificationShowsNowPlayingWithControlsAndFocusIsAsked() {
        play(0);
        // Robolectric keeps the notification passed to the most recent startForeground call.
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals(playlist.getItem(0).title, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first four actions are expected in this order, so index 1 is the play/pause control.
        String[] controls = {"Previous", "Pause", "Next", "Stop"};
        for (int i = 0; i < controls.length; i++) {
            assertEquals(controls[i], notification.actions[i].title.toString());
        }
        AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The shadow records the last focus request with its listener, which is called directly
        // further down to simulate a focus loss.
        ShadowAudioManager.AudioFocusRequest request = shadowOf(audioManager).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);

        // The notification's pause control reaches the service, which then offers play.
        host.send(shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction(), new Intent());
        assertEquals(Paused, host.service.getPlaybackState());
        // Read again, because after the state change the service posts a new foreground
        // notification and the old reference still shows Pause.
        notification = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("Play", notification.actions[1].title.toString());

        // Losing focus pauses the playing track.
        play(1);
        // Calls the service's own focus listener as the system would on a lasting loss of focus.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Paused, host.service.getPlaybackState());
    }

    @Test
    public void notificationOfAnExpandedPlaylistOpensItsScreen() {
        // Opening a real screen and tapping row 3 makes that screen hand its own playlist to the
        // service, replacing the one set in setUp.
        Activity screen = host.open(Audio218680.class).get();
        host.tapRow(screen, 3);
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        // The content intent must start the screen class whose playlist is playing.
        assertEquals(Audio218680.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void playingTheLoadedTrackAgainResumesItInsteadOfRestarting() {
        // Pausing at 2000 ms and then playing the same index must keep position 2000 rather than
        // start the track again from 0.
        play(1);
        host.play(2000);
        host.send(host.service.getPauseAction(), new Intent());
        play(1);
        assertEquals(Playing, host.service.getPlaybackState());
        assertEquals(2000, host.service.getCurrentPosition());
    }

    @Test
    public void missingTrackFileStopsWithAnErrorBroadcastAndNotification() {
        // The test expects this uri to fail to load, so playback of track 2 cannot start.
        playlist.getItem(2).uri = "missing.ogg";
        play(2);
        assertEquals(Stopped, host.service.getPlaybackState());
        String message = host.app.getString(R.string.audio_unable_to_play, playlist.getItem(2).title);
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The error is the most recent broadcast, so the last entry of the recorded list is taken.
        Intent error = sent.get(sent.size() - 1);
        assertEquals("com.sampledev.christmassongsoffline.broadcast.ERROR", error.getAction());
        assertEquals(message, error.getStringExtra("com.sampledev.christmassongsoffline.extra.ERROR_MESSAGE"));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The error notification is expected under id 2, with the same message as the broadcast.
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
