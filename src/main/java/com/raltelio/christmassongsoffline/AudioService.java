package com.raltelio.christmassongsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the current track of a Playlist in the background. Screens bind it to read its state and
 * send it start commands (the actions getPlayAction() and the like return); it tells them about
 * every change by broadcast. While a track is loaded it runs in the foreground with a
 * notification that shows the now-playing text and the controls. SoundboardService extends it and
 * overrides the hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public enum AudioFocus {
        NoFocus, Focused
    }

    static final String ACTION_PLAY = "com.sampledev.christmassongsoffline.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.sampledev.christmassongsoffline.audio.action.PAUSE";
    static final String ACTION_STOP = "com.sampledev.christmassongsoffline.audio.action.STOP";
    static final String ACTION_NEXT = "com.sampledev.christmassongsoffline.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.sampledev.christmassongsoffline.audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = "com.sampledev.christmassongsoffline.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.sampledev.christmassongsoffline.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.sampledev.christmassongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.sampledev.christmassongsoffline.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.sampledev.christmassongsoffline.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.sampledev.christmassongsoffline.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.sampledev.christmassongsoffline.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.sampledev.christmassongsoffline.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.sampledev.christmassongsoffline.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.sampledev.christmassongsoffline.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.sampledev.christmassongsoffline.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.sampledev.christmassongsoffline.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "playback";

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    AudioPlayer player;

    /**
     * Where the next prepared track starts, in ms. It is used once.
     */
    public int startOffset;

    /**
     * When set, a playlist handed to the stopped service starts playing at once.
     */
    private boolean autoPlay;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        player = new AudioPlayer(this);
    }

    @Override
    public void onDestroy() {
        player.release();
        audioFocusHelper.abandonFocus();
        audioFocus = AudioFocus.NoFocus;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    int getNotificationId() {
        return 1;
    }

    int getErrorNotificationId() {
        return 2;
    }

    // Hooks for subclasses, called as playback goes on.

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onTrackChanged(String title) {
    }

    protected void onTrackProgress(String title, long durationMillis) {
    }

    /**
     * Plays the track TRACK_INDEX names. Without one (-1), a paused track resumes and a stopped
     * service starts at the playlist's current track, or its first one. The track already loaded
     * only resumes when paused.
     */
    void handlePlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlist != null && playlist.isValidIndex(index)
                && (playbackState == PlaybackState.Stopped || !AudioItem.isSameTrack(playlist.getItem(index), currentItem))) {
            playTrack(index);
        } else if (playbackState == PlaybackState.Paused) {
            resume();
        } else if (playbackState == PlaybackState.Stopped && hasTrackToPlay()) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /**
     * Plays the sound the intent's data names: an address, a file or content uri.
     */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            load(new AudioItem(uri.getLastPathSegment(), uri.toString(), "", StreamType.REMOTE), null);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            handlePlay(intent);
        }
    }

    /**
     * @param abandonFocus true when the user pauses, so other apps may play; false when the
     *                     pause follows a loss of focus
     */
    void pause(boolean abandonFocus) {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            updateNotification(nowPlayingText);
            onPlaybackPaused();
            if (abandonFocus) {
                audioFocusHelper.abandonFocus();
                audioFocus = AudioFocus.NoFocus;
            }
        }
    }

    void stop() {
        if (playbackState != PlaybackState.Stopped) {
            player.reset();
            setPlaybackState(PlaybackState.Stopped);
            onPlaybackStopped();
        }
        stopForeground(true);
        audioFocusHelper.abandonFocus();
        audioFocus = AudioFocus.NoFocus;
        stopSelf();
    }

    /**
     * Plays the next track in the playlist's order; after the last one with repeat off it stops.
     */
    void skip() {
        if (playlist != null) {
            if (playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    /**
     * Plays the previous track in the playlist's order; at the first one with repeat off the
     * current track starts again.
     */
    void rewind() {
        if (playlist != null) {
            playlist.previous();
            if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                playTrack(playlist.getCurrentIndex());
            }
        }
    }

    /**
     * True when the playlist has a current track, or has now moved to its first one.
     */
    private boolean hasTrackToPlay() {
        return playlist != null
                && (playlist.isValidIndex(playlist.getCurrentIndex()) || playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
    }

    private void resume() {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(nowPlayingText);
        startPlayer();
    }

    private void playTrack(int index) {
        playlist.setCurrentIndex(index);
        load(playlist.getItem(index), playlist.getAssetPath(index));
    }

    /**
     * Loads a track and starts preparing it; onPrepared plays it.
     *
     * @param assetPath the track's path in the assets, for an asset
     */
    private void load(AudioItem item, String assetPath) {
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        onTrackChanged(nowPlayingText);
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setPlaybackState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        updateNotification(nowPlayingText);
        try {
            if (item.isAsset()) {
                player.load(getAssets().openFd(assetPath));
            } else {
                player.load(this, Uri.parse(item.uri));
            }
        } catch (IOException e) {
            failPlayback();
        }
    }

    /**
     * Seeks to the start offset, if any, and plays the prepared track.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startOffset > 0 && player.supports(PlayerActions.Action.SEEK_TO)) {
            player.seekTo(startOffset);
        }
        startOffset = 0;
        setPlaybackState(PlaybackState.Playing);
        onTrackProgress(nowPlayingText, player.getDuration());
        updateNotification(nowPlayingText);
        startPlayer();
    }

    /**
     * At a track's end the playlist moves on by its order and repeat mode; after the last track
     * with repeat off the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failPlayback();
        return true;
    }

    /**
     * The current track cannot be played: playback stops, then the message goes out as ERROR and
     * as a notification.
     */
    private void failPlayback() {
        String message = getString(R.string.audio_unable_to_play, nowPlayingText);
        stop();
        sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(getErrorNotificationId(), newNotificationBuilder(message).build());
    }

    void startPlayer() {
        updateAudioState();
        player.start();
        onPlaybackStarted();
    }

    /**
     * Asks for audio focus unless it is held already; a refused request is asked again next time.
     */
    void updateAudioState() {
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Losing focus pauses playback; it resumes only when asked to.
     */
    void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AudioFocus.Focused;
        } else {
            audioFocus = AudioFocus.NoFocus;
            pause(false);
        }
    }

    /**
     * Sets the state, also on the playlist, and broadcasts STATE_CHANGED with the current item.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    private Intent newBroadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }

    /**
     * Shows the playback notification, with the service in the foreground.
     */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = newNotificationBuilder(text)
                .setOngoing(true)
                .addAction(R.drawable.ic_prev_black_24dp, getString(R.string.controls_prev),
                        newServiceIntent(getPreviousAction()));
        if (playbackState == PlaybackState.Paused) {
            builder.addAction(R.drawable.ic_play_black_24dp, getString(R.string.controls_play),
                    newServiceIntent(getPlayAction()));
        } else {
            builder.addAction(R.drawable.ic_pause_black_24dp, getString(R.string.controls_pause),
                    newServiceIntent(getPauseAction()));
        }
        builder.addAction(R.drawable.ic_next_black_24dp, getString(R.string.controls_next),
                newServiceIntent(getNextAction()))
                .addAction(0, getString(R.string.audio_menu_stop), newServiceIntent(getStopAction()));
        startForeground(getNotificationId(), builder.build());
    }

    /**
     * A notification with the app's name and the text; a tap opens the playlist's screen.
     */
    private NotificationCompat.Builder newNotificationBuilder(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.className != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent().setClassName(this, playlist.className),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }

    private PendingIntent newServiceIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playbackState == PlaybackState.Stopped && hasTrackToPlay()) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True while the track comes from a web address.
     */
    public boolean isStreaming() {
        return player.isStreaming();
    }

    /**
     * True while a prepared track is held, playing or paused.
     */
    public boolean isTrackLoaded() {
        return player.isPrepared();
    }

    /**
     * @return the track's length in ms, or -1 when none is loaded
     */
    public int getDuration() {
        return player.getDuration();
    }

    /**
     * @return the play position in ms, or -1 when no track is loaded
     */
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * Seeks the loaded track and broadcasts the new position.
     */
    public void seekTo(int millis) {
        if (player.supports(PlayerActions.Action.SEEK_TO)) {
            player.seekTo(millis);
            sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }
}
