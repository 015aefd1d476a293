/*
 * Runs playlist jobs one at a time on a background worker: loading a saved playlist file if it is
 * recent enough, expanding the current playlist with tracks from string-array resources, and
 * saving the current playlist to a file. Each job records its progress as a PlaylistStatus, both
 * in a field and in private shared preferences, so other components can poll it through the static
 * helpers. Each job reports its outcome with a broadcast carrying the filename or playlist id. The
 * single active playlist is a static field: successful loads and expansions replace it, and saves
 * read it. Cancel requests skip the queue; onStartCommand catches them on the main thread, flags
 * the running loader or expander, and stops the service.
 */
package com.raltelio.christmassongsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218695_PlaylistManager extends IntentService {
    // Actions this service can perform
    private static final String ACTION_LOAD =
            "com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.action.SAVE";

    /**
     * Handled in onStartCommand instead of on the worker queue, so it can reach a job that is
     * already running.
     */
    private static final String ACTION_CANCEL =
            "com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.action.CANCEL";

    /**
     * Sent after a successful load, with EXTRA_FILENAME.
     */
    private static final String PLAYLIST_LOADED =
            "com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load was not cancelled but produced no playlist; EXTRA_STATUS carries the
     * recorded reason, such as STALE or NOT_FOUND.
     */
    private static final String PLAYLIST_NOT_LOADED =
            "com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            "com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            "com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent for failures and cancellations of every action; it always carries EXTRA_STATUS and,
     * when known, the filename or playlist id.
     */
    private static final String ERROR =
            "com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.ERROR";

    // Shared preferences holding the current status
    private static final String PREFERENCES_ID =
            "com.examplestudio.christmassongsoffline.Audio218695.PlaylistManager";
    /**
     * Holds a PlaylistStatus constant name, written by setStatus and parsed by readStatus.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    // Parameters (extras) associated with service actions
    private static final String EXTRA_FILENAME =
            "com.exampledev.christmassongsoffline.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS =
            "com.exampledev.christmassongsoffline.PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.exampledev.christmassongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 3,600,000 ms per hour times 24 gives 86,400,000 ms; used when a load request has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 3600000 * 24; // 24 hrs in millisecs.

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.exampledev.christmassongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.exampledev.christmassongsoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.exampledev.christmassongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.exampledev.christmassongsoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.exampledev.christmassongsoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only when the expand request also carries a filename to save to.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.exampledev.christmassongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so other components read and replace it through getCurrentPlaylist and
     * setCurrentPlaylist without binding to the service.
     */
    private static Playlist currentPlaylist; // There is only one playlist at any time.
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request on the main thread; the worker checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    public Audio218695_PlaylistManager() {
        super("Audio218695_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file opens and is young enough; each other path returns
     * null after recording the reason in the status. A cancelled loader returns null without a new
     * status, and the caller detects that case. The loader is kept in a field so a cancel request
     * can mark it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before opening, so file age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;

                long fileAgeMillis = now - loader.timestampMillis;
                // A max age of zero or less turns the check off. Otherwise the age must fall in
                // 0..max: with the 24-hour default, a file written 25 hours ago (90,000,000 ms) is
                // STALE. A timestamp in the future gives a negative age, which is also STALE.
                if ((maxAgeMillis <= 0) || ((0 <= fileAgeMillis) && (fileAgeMillis <= maxAgeMillis))) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so a caller does not need a reference to the running service;
     * returns UNKNOWN when nothing has been stored yet. The stored string must name a
     * PlaylistStatus constant, because valueOf rejects any other.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFERENCES_ID, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {

            status = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_KEY_STATUS, status.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio218695_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename. On success it ends in SAVED
     * and a PLAYLIST_SAVED broadcast; an invalid argument or an IOException falls through to
     * ERROR_SAVING and an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(savedIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus callers see the new value before the worker goes
     * on to its next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFERENCES_ID, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_KEY_STATUS,
                        status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reports the status field as it is now, so callers must call setStatus before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, so pollers see a busy state during expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as saving, because an expansion may end by saving the result.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; a load or pending loader is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();
            // Status goes to LOADING before the filename is checked, so even an invalid request is
            // seen as a load that then fails.
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a load that finished after a
                    // cancel request is reported as cancelled and does not replace
                    // currentPlaylist.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(PLAYLIST_LOADED);
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only here, on a successful load, before
                            // listeners are told.
                            currentPlaylist = playlist;
                            notificationIntent.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(notificationIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here was set by loadPlaylist, e.g. STALE or NOT_FOUND.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the shared playlist, so id and metadata come from one object for
                // the whole expansion.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    // The four array ids default to 0 when the extra is missing, and each is
                    // passed straight to getStringArray.
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    String saveAfterExpandingPlaylistFilename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(saveAfterExpandingPlaylistFilename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // An earlier cancel stops the job before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the old playlist's id and title and copies
                            // its description, cover art, artist, genre and class name, so only
                            // the tracks differ.
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] files = res.getStringArray(filesResId);
                                expander.description = oldPlaylist.description;
                                expander.coverArt = oldPlaylist.coverArt;
                                expander.artist = oldPlaylist.artist;
                                expander.genre = oldPlaylist.genre;
                                expander.className = oldPlaylist.className;
                                playlist = expander.expand(
                                        this, files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a finished result, matching the load path.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(PLAYLIST_EXPANDED);
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.sendBroadcast(notificationIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners see the new
                        // playlist first; savePlaylist then moves the status to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, saveAfterExpandingPlaylistFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are valid; setting it
                // here makes pollers see saving either way.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while the worker is busy, which is why cancel flags are set
        // here and not in onHandleIntent.
        if( (intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service triggers onDestroy, which also cancels any pending expander.
            stopSelf();
        }
        // Every intent, cancel included, is still passed on to the queue; onHandleIntent ignores
        // the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
