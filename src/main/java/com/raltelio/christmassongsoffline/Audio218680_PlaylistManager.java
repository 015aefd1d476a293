/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, handling one
 * intent at a time. It keeps the last loaded or expanded playlist in a static field that other
 * code reads through getCurrentPlaylist. Each step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so the static readStatus helpers can check progress from any
 * ContextWrapper. Results go out as broadcasts (loaded, not loaded, expanded, saved or error) with
 * the status, filename or playlist id as extras. EXPAND and SAVE work on currentPlaylist, so they
 * need an earlier LOAD, EXPAND or setCurrentPlaylist call.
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

public class Audio218680_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that updateStatus writes and readStatus reads; both must use
     * the same name for the status to be visible.
     */
    private static final String PLAYLIST_MANAGER_PREFS =
            "com.sampledev.christmassongsoffline.Audio218680.PlaylistManager";
    private static final String PREF_STATUS =
            "STATUS";
    
    /**
     * Static, so it outlives any one service instance. A successful LOAD or EXPAND sets it, as
     * does setCurrentPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }
    
    /**
     * Volatile because they are shared between the main thread (onStartCommand, onDestroy) and
     * the worker thread running onHandleIntent.
     */
    private volatile boolean                 cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile     playlistFile;
    /**
     * This field is what broadcastError and the not-loaded broadcast put in their STATUS extra, so
     * it must be updated before they are sent.
     */
    private volatile PlaylistStatus          status = PlaylistStatus.UNKNOWN;
    
    public Audio218680_PlaylistManager () {
        super("Audio218680_PlaylistManager");
    }
    
    /**
     * Returns the playlist only when the saved file is fresh enough; otherwise returns null with
     * the status set to NOT_FOUND, STALE or ERROR_LOADING, or left at LOADING after a cancel.
     * Example: with the default maximum of 86400000 ms, a file saved 3600000 ms ago is read and
     * marked FRESH, while one saved 90000000 ms ago is marked STALE and not read.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before opening so onStartCommand and onDestroy can mark it CANCELLED
        // while the open is running.
        playlistFile = new Playlist.PlaylistFile();
        try {
            if (playlistFile != null) {
                // The time is taken before the open, so the open's own duration does not add to
                // the file's age.
                long nowMillisecs = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // A cancelled open leaves the status at LOADING and returns null; a failed one
                // is ERROR_LOADING.
                if (playlistFile.hasFailed()) {
                    updateStatus (PlaylistStatus.ERROR_LOADING);
                }
                if (! (playlistFile.isCancelled () || playlistFile.hasFailed())) {
                    // A negative age means the timestamp lies in the future, and such a file
                    // counts as stale unless the maximum age is non-positive.
                    long ageMillisecs = (nowMillisecs - playlistFile.timestampMillis);
                    // A non-positive maximum age accepts a saved playlist of any age.
                    if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = playlistFile.readPlaylist(this);
                        updateStatus (PlaylistStatus.FRESH);
                    } else {
                        updateStatus (PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // This catch comes before the IOException one because FileNotFoundException extends
            // IOException; that order makes a missing file report NOT_FOUND rather than
            // ERROR_LOADING.
            updateStatus (PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus (PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Reads the status last written by any instance of the service, and returns UNKNOWN when
     * nothing has been stored yet. valueOf throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((playlistManagerPrefs != null) && playlistManagerPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name ()));
        }
        return status;
    }
    
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips the save and goes straight to
     * ERROR_SAVING plus an error broadcast. A failed save prints the exception and ends the same
     * way, with the filename sent as given.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && ! "".equals (filename)) {
            updateStatus (PlaylistStatus.SAVING);
            // Stored in the field while the status is SAVING; onDestroy checks that status and
            // leaves a save in progress uncancelled.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                updateStatus (PlaylistStatus.SAVED);
                Intent savedIntent = new Intent ();
                savedIntent.setAction("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);
                // Returning here keeps a successful save from also reaching the ERROR_SAVING lines
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is set first so broadcasts sent right after use the new value. commit writes
     * synchronously, so a readStatus that follows on any thread sees the new status.
     */
    private void updateStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences playlistManagerPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor prefsEditor = playlistManagerPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the current field, so callers set the error status before
     * calling this; the filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent errorIntent = new Intent ();
        errorIntent.setAction("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.STATUS", status.name ());
        if (filename != null) {
            errorIntent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
    
    static boolean isExpanding (ContextWrapper contextWrapper) {
        return (readStatus (contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * These helpers read only the stored status, so a component with no reference to the service
     * instance can still check what it is doing.
     */
    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus (contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus (contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate () {
        super.onCreate();
    }
    
    @Override
    public void onDestroy () {
        // A save in progress is left to finish, while a pending or running load is stopped by
        // setting its file state to CANCELLED directly.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isPending () || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if ((playlistExpander.isPending () || playlistExpander.isRunning())) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent (Intent intent) {
        // Runs on the service's worker thread, one queued intent at a time, so LOAD, EXPAND and
        // SAVE never overlap within an instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole read.
                updateStatus (PlaylistStatus.LOADING);
                final String filename      = intent.getStringExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age defaults to 86400000 ms, which is one day.
                final long   maxAgeMillisecs = intent.getLongExtra(
                        "com.sampledev.christmassongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename == null) || "".equals (filename)) {
                    updateStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel takes precedence over the result, so a playlist read before the
                    // cancel is dropped and currentPlaylist stays unchanged.
                    if (cancelled 
                            || ((playlistFile != null) && playlistFile.isCancelled ()) 
                            || ((playlistExpander != null) && playlistExpander.isCancelled ())) {
                        updateStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent ();
                        notLoadedIntent.setAction("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.STATUS", status.name ());
                        notLoadedIntent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent ();
                        loadedIntent.setAction("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                }
                
            } else if ("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus (PlaylistStatus.EXPANDING);
                // Works on a local copy of the static field, so a setCurrentPlaylist call made
                // during the expansion does not change the input.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    updateStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String  playlistId            = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing, and 0 is not an id
                    // that getStringArray can resolve.
                    final int     filesResId            = intent.getIntExtra(         "com.sampledev.christmassongsoffline.PlaylistManager.extra.FILES_RES_ID",         0 );
                    final int     titlesResId           = intent.getIntExtra(         "com.sampledev.christmassongsoffline.PlaylistManager.extra.TITLES_RES_ID",        0 );
                    final int     descriptionsResId     = intent.getIntExtra(         "com.sampledev.christmassongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  0 );
                    final int     trackTypesResId       = intent.getIntExtra(         "com.sampledev.christmassongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",   0 );
                    final String  filename              = intent.getStringExtra(      "com.sampledev.christmassongsoffline.PlaylistManager.extra.FILENAME" );
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding    = ! "".equals(filename)
                            && intent.getBooleanExtra(    "com.sampledev.christmassongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    Playlist expandedPlaylist = null;
                    
                    // Checked before any resources are read, so a cancel that has already arrived
                    // skips the expansion entirely.
                    if (cancelled) {
                        updateStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.language = playlist.language;
                                playlistExpander.className = playlist.className;
                                // The four arrays are passed to expand side by side, and build
                                // turns the expander into the new playlist.
                                expandedPlaylist = playlistExpander.expand(this, files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // As with loading, a cancel outranks a result that was built, so
                    // currentPlaylist keeps the unexpanded playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled ()) {
                        updateStatus (PlaylistStatus.CANCELLED_EXPANDING); 
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        updateStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        updateStatus (PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent ();
                            expandedIntent.setAction("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs on the same worker thread after the expansion succeeds, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if ("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus (PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.FILENAME"));
            } else if ("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread, so this takes effect while the worker is
                // still busy with an earlier intent. Nothing resets the flag, so any later LOAD or
                // EXPAND on this instance ends as cancelled.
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
        // super still queues the intent for onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
