/*
 * Runs background audio playback as an AudioService subclass, driven by intents whose actions
 * onStartCommand maps to play, pause, skip, stop, rewind, URL and conditional pause or resume
 * calls. When the player is prepared, the playback state becomes Playing, the notification is
 * refreshed and playback starts. Repeating a play request while a sound is playing restarts it
 * from the beginning. Audio focus is requested for the music stream whenever the audio state is
 * updated.
 */
package com.raltelio.christmassongsoffline;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Service for playing music in the background
 */
public class SoundboardService extends AudioService {


    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // The state is set to Playing before the notification text is built and the player is
        // started.
        setPlaybackState(AudioService.PlaybackState.Playing);
        // For a now-playing text "Carol", the notification reads "Carol (" plus the
        // audio_notification_playing string plus ")".
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    protected final void onTrackProgress(String title, long durationMillis) {
    }

    @Override
    final int getNotificationId() {
        // Playback and error notifications use different ids, 1 and 2, so posting one does not
        // replace the other.
        return 1;
    }

    @Override
    final int getErrorNotificationId() { return 2; }

    @Override
    final void updateAudioState() {
        // Focus is requested only when it is not already held and a helper exists; if the request
        // fails, audioFocus keeps its previous value.
        if (audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioService.AudioFocus.Focused;
        }
    }

    @Override
    protected final void onTrackChanged(String title) {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    public final String getPlayAction() {
        return "com.raltelio.christmassongsoffline.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.raltelio.christmassongsoffline.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.raltelio.christmassongsoffline.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.raltelio.christmassongsoffline.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.raltelio.christmassongsoffline.soundboard.action.REWIND";
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent, or an action matching none of the branches, does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            } else if ("com.raltelio.christmassongsoffline.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.raltelio.christmassongsoffline.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.raltelio.christmassongsoffline.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    final void handlePlay(final Intent intent) {
        // Restart the current sound from the beginning when it is already playing
        if (playbackState == AudioService.PlaybackState.Playing && player != null
                && player.supports(PlayerActions.Action.SEEK_TO)) {
            player.seekTo(0);
        }

        super.handlePlay(intent);
    }


}
