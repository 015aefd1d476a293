/*
 * Runs playlist jobs (load from a file, expand with string-array resources, save to a file) one
 * intent at a time on the IntentService worker thread. It reports outcomes through broadcasts.
 * Each step also writes a status to shared preferences, so other components can poll it with
 * readStatus and the is... helpers. The static loadedPlaylist links the actions: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it, so they need a prior load or setLoadedPlaylist. CANCEL
 * is handled on the main thread in onStartCommand, which is why the fields it touches are
 * volatile.
 */
package com.raltelio.christmassongsoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218671_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the last status written by setStatus. broadcastError reads it for the
     * STATUS extra, so callers must set the status before broadcasting an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file being opened or saved, so onStartCommand and onDestroy can mark it cancelled
     * from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent, then checked by the worker around LOAD and EXPAND.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with other components through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audio218671_PlaylistManager() {
        super("Audio218671_PlaylistManager");
    }

    /**
     * @return The playlist last loaded or expanded by this service, or set with
     * setLoadedPlaylist. If there is none this method returns null.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, with the status saying which. On
     * a cancelled open the status is left as the caller set it; a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before opening, so the age is measured from when the open began rather
                // than after the file has been read.
                long now = System.currentTimeMillis();

                // Throws FileNotFoundException or IOException
                playlistFile.open(this, filename);

                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // A cancelled open reads nothing and leaves the status unchanged, so the caller
                // can detect the cancel.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAgeMillisecs = now - playlistFile.timestampMillis;

                    // A maxAge of zero or less turns off the age check. A negative age (timestamp
                    // in the future) counts as stale. For example, with the one-day default of
                    // 86400000 ms, a file written 25 hours ago has an age of 90000000, which
                    // exceeds the limit, so the result is STALE and null is returned.
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = playlistFile.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a loading error, so
                // receivers can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component even when the service is not
     * running. It returns UNKNOWN if no status was ever written. valueOf throws
     * IllegalArgumentException if the stored text is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.example.christmassongsoffline.Audio218671.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent i;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) {
                return;
            }

            try {
                // Throws IOException
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast intent: playlist saved
                i = new Intent();
                i.setAction("com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);

                // Returns early so the error status and error broadcast below are skipped after a
                // successful save.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid arguments or when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit, which writes synchronously, so a readStatus call from another component sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.example.christmassongsoffline.Audio218671.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist-id extras are added only when they are non-null. The status extra
     * always comes from the current status field.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast intent: error
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) errorIntent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) errorIntent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file being saved is left alone, so destroying the service does not mark an in-progress
        // save as cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            Intent broadcastIntent;
            Resources resources;
            String[] resTitles;
            String[] resDescriptions;
            String[] resTrackTypes;
            String[] resFilenames;

            if ("com.example.christmassongsoffline.Audio218671.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.example.christmassongsoffline.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours. Passing 0 or a negative value
                // disables the staleness check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra("com.example.christmassongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation takes precedence over the result, so a playlist that was read
                    // before the cancel arrived is discarded and not stored.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist == null) {
                        // Broadcast intent: playlist not loaded
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);

                    } else if (playlist != null) {
                        // Broadcast intent: playlist loaded
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getLoadedPlaylist
                        // see the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.example.christmassongsoffline.Audio218671.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local snapshot so this expansion keeps working on one playlist even if
                // setLoadedPlaylist replaces the static meanwhile.
                Playlist sourcePlaylist = loadedPlaylist;

                // A loaded playlist is required before expansion
                if (sourcePlaylist != null) {
                    String loadedPlaylistId = sourcePlaylist.id;

                    boolean saveAfterExpanding = false;
                    // Each resource id defaults to 0. Zero is not a valid resource id, so
                    // getStringArray throws NotFoundException unless the caller supplies all four
                    // ids.
                    int filesResourceId = intent.getIntExtra("com.example.christmassongsoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.example.christmassongsoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.example.christmassongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.example.christmassongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.example.christmassongsoffline.PlaylistManager.extra.FILENAME");

                    // A null filename passes this test. savePlaylist then rejects it, so the
                    // expansion still succeeds but is followed by ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.example.christmassongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }

                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;

                    } else {
                        if (sourcePlaylist != null &&
                                (resources = getResources()) != null &&
                                (playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title)) != null)
                        {
                            resFilenames = resources.getStringArray(filesResourceId);
                            resTitles = resources.getStringArray(titlesResourceId);
                            resDescriptions = resources.getStringArray(descriptionsResourceId);
                            resTrackTypes = resources.getStringArray(trackTypesResourceId);

                            // Copies the source playlist's settings onto the expander so the
                            // expanded playlist keeps them.
                            playlistExpander.timestamp = sourcePlaylist.timestamp;

                            playlistExpander.hideTracks = sourcePlaylist.hideTracks;

                            playlistExpander.hideDescriptions = sourcePlaylist.hideDescriptions;

                            playlistExpander.blockTracks = sourcePlaylist.blockTracks;

                            playlistExpander.className = sourcePlaylist.className;

                            playlist = playlistExpander.expand(this, resFilenames, resTitles, resDescriptions, resTrackTypes).build();
                        }
                    }

                    // Checked before the null-result test, so a cancelled expansion reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);

                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);

                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // Broadcast intent: playlist expanded
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist, so a later SAVE or EXPAND works on the
                            // expanded version.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The status then moves from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.example.christmassongsoffline.Audio218671.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever loadedPlaylist holds. If nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.example.christmassongsoffline.PlaylistManager.extra.FILENAME");

                savePlaylist(loadedPlaylist, filename);

            } else if ("com.example.christmassongsoffline.Audio218671.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread when the intent arrives, ahead of any intents still queued.
            // It flags the worker's current file and expander, and stopSelf then ends the service
            // once the queue is done.
            if ("com.example.christmassongsoffline.Audio218671.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The superclass queues every intent, including CANCEL, which onHandleIntent receives
        // later and ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
