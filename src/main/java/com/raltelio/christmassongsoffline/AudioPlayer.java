package com.raltelio.christmassongsoffline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The audio service's player: one MediaPlayer, reused for each track, and what is known about the
 * track it holds. Prepared, completed and failed tracks are reported to the service.
 */
class AudioPlayer implements PlayerActions {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;
    private boolean streaming;

    AudioPlayer(final AudioService service) {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                service.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /**
     * Starts preparing a file from the assets; the descriptor is closed here.
     */
    void load(AssetFileDescriptor descriptor) throws IOException {
        reset();
        try {
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        } finally {
            descriptor.close();
        }
        mediaPlayer.prepareAsync();
    }

    /**
     * Starts preparing a file or web address; a web address counts as streaming.
     */
    void load(Context context, Uri uri) throws IOException {
        reset();
        mediaPlayer.setDataSource(context, uri);
        streaming = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
        mediaPlayer.prepareAsync();
    }

    /**
     * Seeking needs a prepared track with a known length; a live stream has none.
     */
    @Override
    public boolean supports(Action action) {
        return action == Action.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isStreaming() {
        return streaming;
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }

    /**
     * @return the track's length in ms, or -1 before it is prepared
     */
    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /**
     * @return the play position in ms, or -1 before the track is prepared
     */
    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Drops the track; the player can load another one.
     */
    void reset() {
        prepared = false;
        streaming = false;
        mediaPlayer.reset();
    }

    void release() {
        prepared = false;
        mediaPlayer.release();
    }
}
