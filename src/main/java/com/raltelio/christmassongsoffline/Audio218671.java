/*
 * An Android screen that lists a playlist of audio tracks, drives a bound AudioService for
 * playback and reflects its state in a seek bar, a title line and play/pause, shuffle and repeat
 * controls. The playlist is built straight from string-array resources, or, when it is expandable,
 * requested from Audio218671_PlaylistManager through service intents whose answers arrive as
 * broadcasts to PlaylistManagerReceiver. Each new playlist is passed through syncPlaylist so the
 * service keeps its current track. Player events come back through AudioServiceReceiver, which
 * acts only while the service plays this screen's playlist. Shuffle and repeat choices are kept in
 * one shared preferences file and pushed to both the screen's and the service's playlist. onStart
 * binds the player and registers the receivers, and onStop undoes both, so broadcasts are handled
 * only between those two calls.
 */
package com.raltelio.christmassongsoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons and to row taps and row context menus from PlaylistAdapter.
 * For each row, the context menu item id carries the track index and the group id carries the
 * action.
 */
public class Audio218671 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener,
        PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Static, so its value is shared by every instance of this screen for the life of the process.
     */
    private static boolean firstLaunch = true;
    /**
     * Created with the activity, so it is tied to the thread that builds the activity.
     * showTrackInfo and the metadata callbacks post their dialog work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Static helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper =
            new AndromoActivity.NavigationHelper();

    /**
     * Name of the playlist file that is passed to the playlist manager by loadPlaylist,
     * expandPlaylist and savePlaylist.
     */
    private static final String FILENAME = "Audio218671_playlist.json";
    /**
     * File that the cache service is told to load as soon as cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "Audio218671_cache.dat";
    /**
     * Used as the playlistId of every playlist this screen builds. It is also the asset folder for
     * metadata lookups when no playlist is loaded yet.
     */
    private static final String FOLDER = "Audio218671/playlist_696987_633959_218671";

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and it
     * survives recreation through the saved-state bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll position of the track info text. It is saved only while the dialog shows,
     * and reapplied by a post once the dialog is laid out again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private String statusText;

    /**
     * -1 until onCreate fills in the default id from AppInfo. Share text falls back to the app
     * name looked up with it.
     */
    int appNameResId = -1;

    private int pendingRequestCode = -1;
    private int pendingTrackId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last toolbar color reported by onToolbarSwatchReady, which also paints the music controls
     * bar with it.
     */
    private int toolbarColor;

    /**
     * Compile-time true, so onCreateOptionsMenu always pins the share item to the action bar and
     * never removes it.
     */
    private static final boolean SHARE_IN_ACTION_BAR = true;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The value stored under REPEAT_MODE wins, with OFF as its default, and valueOf throws if the
     * stored text is not a RepeatMode name. The playlist, service and OFF fallbacks run only when
     * no preferences object comes back. setRepeatMode writes the same file and key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // use preferred mode
        SharedPreferences prefs = getSharedPreferences(
                "com.sampledev.christmassongsoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // otherwise use loaded playlist mode
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Mirrors getRepeatMode for the playlist order. The loaded playlist, then the service, then
     * SEQUENTIAL are used only when no preferences object is returned.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder mode = null;

        // use preferred mode
        SharedPreferences prefs = getSharedPreferences(
                "com.sampledev.christmassongsoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // The stored value must be a PlaylistOrder name, as written by setPlaylistMode. The
            // default is SEQUENTIAL.
            mode = Playlist.PlaylistOrder.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        // otherwise use loaded playlist mode
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores where the list is scrolled and what is playing, in this activity's own preferences
     * rather than the shared mode file. refreshPlaylistView scrolls back to listIndex after the
     * next load.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No row is fully visible, for example when the list is empty or a row is taller than
            // the screen, so the first row is stored instead.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // save player state and current track index
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or before refresh starts expanding.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The screen's copy of the playlist. It is replaced by each playlist the manager delivers, and
     * by the service's own instance when both describe the same playlist on connect.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheListener cacheListener;
    /**
     * Track whose info is being fetched for DIALOG_GETTING_TRACK_INFO. It is saved as a
     * parcelable, so a recreated screen reopens the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch. The progress dialog's cancel handler and onDestroy cancel it, and
     * the result callbacks clear it.
     */
    TrackInfoTask metadataTask;

    /**
     * Last stream URL whose status page failed, written by the Downloader error callback.
     * isDifferentHtml compares against it so that URL is not fetched again, and it is carried
     * across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist that must be expanded through the manager.
     * It gates the refresh menu item, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next refreshPlaylistView or player connection starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean needsReload;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in the next
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * The refresh item from the inflated menu, or null when the menu has no refresh action or is
     * not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that progress should be shown before refreshMenuItem existed. onCreateOptionsMenu
     * replays the request, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needsRefreshAction;

    /**
     * True only when the player is bound and its playlist is the same playlist as this screen's.
     * Receivers, seek bar updates and the prev/next buttons use this to decide whether to follow
     * the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Negative ids are ignored. Otherwise the tapped row starts playing through playTrackAt.
     */
    @Override
    public void onTrackSelected(int trackId) {
        if (trackId >= 0) {
            playTrackAt(trackId);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds one entry per enabled action, each with the track index as its item id and the action
     * as its group. onContextItemSelected decodes both. Track info is offered only when the item
     * exists, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu (ContextMenu menu, int trackId) {
        if (playlist != null && playlist.isValidIndex(trackId)) {
            AudioItem item = playlist.getItem(trackId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(MENU_GROUP_RINGTONE, trackId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, trackId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, trackId, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Builds share text from a playlist item. Artist, album and year go in parentheses, joined by
     * commas and skipping empty ones, and a remote item's uri is appended. For example, title
     * "Silent Night", artist "Choir", no album and year "1999" give "Silent Night (Choir, 1999)".
     * An item with no title contributes only its uri, and a null item an empty string. The result
     * is then formatted into the listening_to resource.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * The group id picks the action and the item id is the track index. An item id of -1 is not a
     * track row and goes straight to the superclass. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int trackId = item.getItemId();
        if (trackId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            // Ringtone, notification and alarm all share one permission chain. If the system
            // settings can already be written, the storage permission is asked for next. Otherwise
            // the settings screen is shown first, and onActivityResult resumes with the storage
            // step.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(MENU_ITEM_SET_RINGTONE, trackId);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_SET_RINGTONE, trackId);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(MENU_ITEM_SET_NOTIFICATION_SOUND, trackId);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_SET_NOTIFICATION_SOUND, trackId);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(MENU_ITEM_SET_ALARM_SOUND, trackId);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_SET_ALARM_SOUND, trackId);
                    }
                }
                break;

            // Shares a description of the chosen track as plain text. It falls back to "listening
            // to" plus the app name when the description is empty. Toasts report a missing
            // playlist or item.
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null) {
                            String currentInfo = describeTrack(audioItem);
                            if (currentInfo.length() == 0) {
                                currentInfo = getString(R.string.listening_to,
                                        AppInfo.getName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, currentInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only records the item and opens the progress dialog. onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO starts the actual fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Live streams and items that cannot be downloaded are skipped. A connected cache
            // service is called directly. Otherwise a DOWNLOAD intent is started with the same uri
            // and AUTOPLAY true, so the track plays once it is cached.
            case MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            intent = new Intent("com.sampledev.christmassongsoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampledev.christmassongsoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.sampledev.christmassongsoffline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as cache-and-play, but with autoplay false, both in the direct call and in the
            // intent.
            case MENU_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            intent = new Intent("com.sampledev.christmassongsoffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampledev.christmassongsoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.sampledev.christmassongsoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Needs a connected cache service, because there is no intent route for cancelling.
            case MENU_GROUP_CANCEL_CACHE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play groups behave the same: the chosen track starts through playTrackAt.
            case MENU_GROUP_PLAY:
                playTrackAt(trackId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PLAY_TRACK:
                playTrackAt(trackId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop only act when the service plays this playlist and the index is
                // playable. startOffset and autoplay are reset first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackId)) {
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Follows the same guard and resets as pause, then sends the stop action.
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackId)) {
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Reset rewinds the service only when it is playing this track's playlist. The cached
            // progress is zeroed whenever a cache service is bound, and the list refreshes only if
            // something was reset.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackId)) {
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(trackId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the cached file for the track, directly when the cache service is connected
            // and otherwise through a DELETE intent.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.sampledev.christmassongsoffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampledev.christmassongsoffline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups, such as those added by the superclass, are handled there.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Runs checks in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio when the type is a ringtone. Each failure shows its own toast.
     * When all pass, SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackId, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackId)) {
                    item = playlist.getItem(trackId);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sampledev.christmassongsoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sampledev.christmassongsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sampledev.christmassongsoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * pendingRequestCode and pendingTrackId carry the request across the asynchronous rationale
     * dialog and the permission prompt. Both use -1 to mean nothing is pending and are reset on
     * decline, cancel, or completion.
     */
    private void requestWriteStoragePermission(int requestCode, int trackId) {
        // Recorded before any prompt, because the dialog and permission callbacks arrive later and
        // need the action and track.
        pendingRequestCode = requestCode;
        pendingTrackId = trackId;
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button asks for the permission with pendingRequestCode as
            // the request code. onRequestPermissionsResult then maps that code back to a sound
            // type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio218671.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackId = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the prompt opens directly. The answer comes back to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Storage is already granted, so the action runs now and the pending pair is cleared.
            // Codes other than the three sound codes do nothing.
            switch (requestCode) {
                case MENU_ITEM_SET_RINGTONE:
                    setAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_ITEM_SET_NOTIFICATION_SOUND:
                    setAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ITEM_SET_ALARM_SOUND:
                    setAsSound(trackId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackId = -1;
        }
    }

    /**
     * Opens the system screen where the user can let this package change system settings. The
     * result returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which continues to the
     * storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackId) {
        pendingRequestCode = requestCode;
        pendingTrackId = trackId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                    }
                });
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ? Settings.System.canWrite(this)
            : true;
    }

    /**
     * The user's choice is read back with canWriteSettings, not from resultCode. Both pending
     * values must still be set, which a decline or cancel in the dialog would have undone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackId != -1) {
                    requestWriteStoragePermission(pendingRequestCode, pendingTrackId);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the MENU_ITEM values, and the track comes from pendingTrackId. Only a
     * first result of PERMISSION_GRANTED runs the action. The pending pair is cleared for every
     * code, including those passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_ITEM_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_ITEM_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ITEM_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackId = -1;
    }

    /**
     * Both buttons share one click listener, so callers switch on the button constant passed as
     * which. Dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressPending so onCreateOptionsMenu expands it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapsing also drops any progress still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's position. The
     * current track index is carried over only when the service's old playlist is not this
     * activity's playlist instance but is the same playlist as the new one. The new playlist then
     * takes over the service's playback state, and startOffset is reset to 0.
     */
    private static void syncPlaylist(Audio218671 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = activity.audioService.getPlaylist();
            if (oldPlaylist != null) {
                // The old playlist's index is trusted only if it still points at the service's
                // current item. Otherwise the new playlist is searched, first for the same item
                // and then for the same uri. For example, a service index of 3 whose row no longer
                // matches the current item falls back to indexOf, and -1 from both searches leaves
                // the new index unchanged.
                Playlist.ensureLoaded();
                if (!oldPlaylist.matches(activity.playlist)) {
                    // only carry over the current track if the service plays the same playlist
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(
                            oldPlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem item = activity.audioService.getCurrentItem();
                        if (item != null) {
                            // first search by item, then by uri only
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state whenever the service had a
                // playlist, even when the index was not carried over.
                newPlaylist.playbackState = activity.audioService.getPlaybackState();
            }
            // The service always gets the new playlist here. startOffset is zeroed so the next
            // play begins at the start of the track.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.startOffset = 0;
        }
    }

    /**
     * Fills the track info fields for a live stream. An empty result, compared by identity with
     * DownloadResult.empty(), leaves only the title and the description. Otherwise the genre goes
     * under the title after a blank line, and the status block lists online or offline state,
     * listeners, peak, maximum and bitrate on five lines. Artist, album and year are cleared so
     * onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem item, DownloadResult result) {
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getGenre().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getGenre();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(result.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Task and pending item are cleared at once. The dialog swap is posted to handler because the
     * Downloader and asset callbacks call this method.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(item.uri);
                }});
        }
    }

    /**
     * Resource name of a RingtoneManager sound type for messages. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Shuffle is shown in the accent color. Sequential or any other order shows the plain shuffle
     * icon in iconTint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder playlistMode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repaints both indicators from the effective modes, meaning stored preferences first.
     */
    private static void refreshModeIndicators(Audio218671 activity) {
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    /**
     * Applies the order to the screen's playlist, shuffling it when switching to SHUFFLE, and then
     * to the service's playlist. The new order is then stored under PLAYLIST_MODE, which
     * getPlaylistMode and onPrepareOptionsMenu read back. A null or empty toastText shows nothing,
     * which is how menu callers stay silent.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder playlistMode, String toastText) {
        if (playlist != null) {
            playlist.order = playlistMode;
            if (playlistMode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.order = playlistMode;
            if (playlistMode == Playlist.PlaylistOrder.SHUFFLE) {
                // only shuffle the service playlist if there is no view playlist
                // or the two have different tracks
                if (playlist == null || !audioPlaylist.hasSameTracks(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.sampledev.christmassongsoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconTint. ONE_TRACK switches to the repeat-one icon, and
     * ONE_TRACK and ALL_TRACKS are both tinted with the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this,
                            R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the screen's playlist, repaints the indicator and stores
     * it under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.sampledev.christmassongsoffline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Created on first use and then reused, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The index is set on the screen's playlist, and the item is looked up through the adapter.
     * Nothing is sent unless that item exists and the service is connected. The play intent
     * carries TRACK_INDEX. Clearing titleView makes applySeekBarState refresh the title. If the
     * player is not bound yet, it is bound with the same intent, and the seek bar waits for
     * onServiceConnected.
     */
    private void playTrackAt(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackId) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.sampledev.christmassongsoffline.extra.TRACK_INDEX", trackId);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most player code
     * null-checks it because it may not be connected yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Built once at construction, so onStart and onStop bind and unbind the same connection
     * object.
     */
    private ServiceConnection playerConnection = createPlayerConnection();
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = createCacheConnection();

    /**
     * Set while the cache service is connected and cleared when it disconnects.
     */
    private boolean cacheBound;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Play hands the screen's playlist to the service and plays its current index, or index 0 when
     * there is no playlist. Pause and stop only forward an action. Prev and next follow the
     * service when it plays this playlist. Shuffle toggles the order, and repeat steps OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackId = 0;
                    if (playlist != null) {
                        trackId = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.sampledev.christmassongsoffline.extra.TRACK_INDEX", trackId);
                    intent.putExtra("com.sampledev.christmassongsoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another playlist or none, only the screen's cursor moves
                // and the list redraws. Nothing is played.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as shuffled, so one tap always returns to
                // sequential.
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A null mode from getRepeatMode would throw here. getRepeatMode itself returns
                // OFF in place of null.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    //
    // seek to position and update UI
    //

    private SeekBar seekBar;

    /**
     * Looked up on first use by setCurrentTimeText and kept. It is also the view the blinker
     * toggles.
     */
    private TextView currentTimeView;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Visibility to apply on the next blink tick. Starting false means the first tick hides the
     * time.
     */
    private boolean blinkVisible = false;

    /**
     * Looks the view up lazily, so calls before the layout exists are silently dropped.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private TextView totalTimeView;

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is also read by the receiver to tell "no track" apart from a real title, and it
     * is saved across recreation.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Nulled in onStop and playTrackAt. applySeekBarState treats null as "title needs refreshing
     * from the service".
     */
    private TextView titleView;

    // toggles the visibility of the current time while paused
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick applies blinkVisible and then flips it, so the time alternates
                    // between visible and invisible on every call.
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }});

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the ticks and
     * leaves the time visible.
     */
    private static void stopBlinking(Audio218671 activity) {
        if (activity.blinker != null && activity.currentTimeView != null) {
            activity.blinker.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static void startBlinking(Audio218671 activity) {
        if (activity.blinker != null) {
            activity.blinker.start();
        }
    }

    /**
     * Looks the seek bar up if needed, moves it to 0 and shows 0:00.
     */
    private static void resetSeekBar(Audio218671 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }

        activity.setCurrentTimeText("0:00");
    }

    /**
     * Context menu group ids naming the row action. The row's track index travels separately as
     * the item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Permission request codes for the three sound types. They share the values 1 to 3 with the
     * menu groups but travel in a separate channel, through requestPermissions and
     * onRequestPermissionsResult.
     */
    private static final int MENU_ITEM_SET_RINGTONE = 1;
    private static final int MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_SET_ALARM_SOUND = 3;

    /**
     * Gate the matching context menu entries and their handlers. All four start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio218671_activity_title);
    }

    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once
     * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist. State changes
     * redraw the list after updating the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.sampledev.christmassongsoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr =
                            intent.getStringExtra("com.sampledev.christmassongsoffline.extra.STATE");
                    intent.getIntExtra("com.sampledev.christmassongsoffline.extra.PLAYER_TYPE", 0);
                    // The extra must be a PlaybackState name; a missing or unknown value makes
                    // valueOf throw.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateStr);
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the time. Playing refreshes the seek bar. Paused starts blinking the
                    // time, and every other state stops the blinking.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking(Audio218671.this);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // The title is blanked unless it already reads as "no track". A stopped
                        // player then shows either nothing or the no-track text.
                        case Stopped:
                            resetSeekBar(Audio218671.this);
                            updatePlayPauseButtons(false);
                            stopBlinking(Audio218671.this);
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking(Audio218671.this);
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking(Audio218671.this);
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sampledev.christmassongsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition =
                                intent.getIntExtra("com.sampledev.christmassongsoffline.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.sampledev.christmassongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleText =
                            intent.getStringExtra("com.sampledev.christmassongsoffline.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no-track string. For example, a text
                    // arriving while the service is stopped and the title is not "no track" is
                    // replaced by an empty title.
                    if (titleText != null && titleText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    } else {
                        titleText = getString(R.string.no_track);
                    }
                    setTrackTitle(titleText);
                } else if (!"com.sampledev.christmassongsoffline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.sampledev.christmassongsoffline.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.sampledev.christmassongsoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.sampledev.christmassongsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sampledev.christmassongsoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the delivered playlist,
     * NOT_LOADED asks for an expansion, and ERROR may stop the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the previous screen playlist. A service without a playlist also
                // counts as the same.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio218671_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The stored shuffle and repeat modes override those that came with the loaded
                    // playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    syncPlaylist(Audio218671.this, playlist);

                    refreshPlaylistView();

                    refreshModeIndicators(Audio218671.this);
                    // A freshly loaded playlist is written back through the manager. Expansion
                    // does not do this here because its request already asks to save afterwards.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updateSeekBar();
                    // A paused service would otherwise show a steady time until the next state
                    // broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking(Audio218671.this);
                    }
                }
            } else if ("com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the track resources.
                expandPlaylist();
            } else if ("com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio218671_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    syncPlaylist(Audio218671.this, playlist);

                    refreshPlaylistView();

                    refreshModeIndicators(Audio218671.this);

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // The progress started by expandPlaylist is hidden even when no playlist was
                // delivered.
                hideRefreshProgress();
            } else if (!"com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.example.christmassongsoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A status extra that is no PlaylistStatus name is ignored, as any app may send
                    // this broadcast. Only ERROR_EXPANDING hides the spinner; other errors leave it
                    // running.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load FILENAME with the given maximum age. onCreate passes 0 when a track
     * info dialog is about to be restored and a day otherwise, and onRestart always passes a day.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.christmassongsoffline.Audio218671.PlaylistManager.action.LOAD",
                null, this, Audio218671_PlaylistManager.class);
        intent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes a playlist built without track resources, carrying this screen's id, modes and
     * class name, through the manager's static slot. It then sends the resource array ids so the
     * manager can fill it in and save it. The result comes back as PLAYLIST_EXPANDED or an ERROR
     * with ERROR_EXPANDING, both of which hide the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.christmassongsoffline.Audio218671.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio218671_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = FOLDER;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio218671_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio218671_track_files);
        intent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio218671_track_titles);
        intent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio218671_track_descriptions);
        intent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio218671_track_types);
        intent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, which keeps the
     * RecyclerView's adapter instance. The list then scrolls to the row saved by
     * savePlaylistState, or to 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio218671));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (needsReload && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist. A service paused on this
                // same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                needsReload = false;
            }
        }
    }

    /**
     * Playing counts only when the service plays this screen's playlist, so exactly one of play
     * and pause is visible and a foreign playback shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
        playing = playing && isCurrentPlaylist;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not connected or the uri is null or empty. Otherwise it
     * checks whether the cache service's path for the uri exists on disk.
     */
    private static boolean isFileCached(Audio218671 activity, String uri) {
        boolean exists = false;
        if (activity.audioCacheService != null) {
            if (uri != null && uri.length() > 0) {
                File file = new File(activity.audioCacheService.getFilePath(uri));
                exists = file.exists();
            }
        }
        return exists;
    }

    /**
     * False for a null URL or for the URL that last failed. For example, after a stream URL is
     * recorded as failed, a second request for it shows the empty result without fetching.
     */
    private boolean isDifferentHtml(String html) {
        return (html != null && ! html.equals(lastBadHtml));
    }

    /**
     * The seek bar is enabled only while the service plays this playlist. With a track loaded, its
     * maximum becomes the duration and a position or duration of -1 shows 0:00. A playing track
     * schedules progressUpdater after one second. Otherwise the bar is disabled and the listener
     * below is not installed.
     */
    private static void applySeekBarState(final Audio218671 activity) {
        activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);

        if (activity.seekBar != null) {
            if (activity.audioService != null && activity.isPlayingCurrentPlaylist()) {
                activity.seekBar.setEnabled(true);
                if (activity.audioService.isTrackLoaded()) {
                    activity.seekBar.setMax(activity.audioService.getDuration());
                    if (activity.titleView == null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    int currentPosition = activity.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        activity.seekBar.setProgress(currentPosition);
                        activity.setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        activity.seekBar.setProgress(0);
                        activity.setCurrentTimeText("0:00");
                    }
                    int totalDuration = activity.audioService.getDuration();
                    if (totalDuration != -1) {
                        activity.setTotalTimeText(TimeFormat.format(totalDuration));
                    } else {
                        activity.setTotalTimeText("0:00");
                    }
                    if (activity.audioService.isPlaying()) {
                        activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
                    }
                } else {
                    activity.seekBar.setProgress(0);
                }

                // Only user drags seek. Programmatic setProgress calls from the receiver and the
                // updater report fromUser false and are ignored here.
                activity.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // only update if the user initiated this event
                        if (fromUser) {
                            if (activity.audioService != null) {
                                if (activity.isPlayingCurrentPlaylist()) {
                                    activity.audioService.seekTo(progress);
                                }
                                activity.setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                activity.updatePlayPauseButtons(activity.audioService.isPlaying());
            } else {
                activity.seekBar.setEnabled(false);
            }
        }
    }

    private void updateSeekBar() {
        applySeekBarState(this);
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so a pause or stop ends the loop. A later Playing broadcast restarts it
     * through updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connect it adopts the service, refreshes the seek bar, blinks if paused and reconciles
     * playlists. A non-empty service playlist that is the same playlist replaces the screen's, so
     * both share one instance. A missing or empty one is given the screen's playlist.
     */
    private ServiceConnection createPlayerConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
                serviceBound = true;
                updateSeekBar();
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking(Audio218671.this);
                }
                if (playlist != null && audioService != null) {
                    // ensures that a newly-created service gets a playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null &&
                            servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);
                    }
                    if (needsReload) {
                        playTrackAt(0);
                        needsReload = false;
                    }
                }
                // Modes are repainted last because the fallback in getRepeatMode and
                // getPlaylistMode may now read the service.
                refreshModeIndicators(Audio218671.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
    }

    /**
     * Once connected, the cache service is told to load CACHE_FILENAME.
     */
    private ServiceConnection createCacheConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
                cacheBound = true;

                audioCacheService.loadCache(CACHE_FILENAME);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheListener = null;
            }
        };
    }

    /**
     * The refresh item is kept only when needsRefreshAction is set. In that case a progress
     * request made before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (SHARE_IN_ACTION_BAR) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * the player's state. It returns true when any record changed, and onPostExecute then redraws
     * the list. Cancellation is checked between tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio218671 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, the current item is a placeholder from
                    // AudioItem.empty(). The current-track branch below also requires
                    // currentPlaylist.
                    AudioItem currentItem = currentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded is cleared when caching is off or its
                                // file is gone.
                                if (cacheItem.downloaded && !(cacheEnabled && isFileCached(activity, uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state =
                                        cacheItem.state;
                                // With auto-download on, queued entries are handed back to the
                                // download queue, except live streams and items that cannot be
                                // downloaded.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !currentTrack)) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged otherwise.
                            if (currentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are checked against the files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)
                                    && activity.audioCacheService.getCacheItem(uri).downloaded
                                    && !(cacheEnabled && isFileCached(activity, uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Skips the redraw when cancelled, when nothing changed or when the list is gone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Share prefers the service's loaded track: "listening to" plus its now-playing text, followed
     * by the uri for remote items. Without one, it describes the playlist's current item, and if
     * that is still empty it names the app. Refresh saves the scroll position and expands again.
     * Repeat items need a playlist, otherwise they fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String currentInfo = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        currentInfo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentInfo.length() > 0) {
                            currentInfo += " ";
                        }
                        currentInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentInfo = describeTrack(playlist.getCurrentItem());
                }
                if (currentInfo.length() == 0) {
                    currentInfo = getString(R.string.listening_to,
                            AppInfo.getName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentInfo);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                // allow super to update menu indicator
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                // allow super to update menu indicator
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Always only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Ticks the submenu entries that match the stored modes each time the menu opens. Any order
     * other than SEQUENTIAL ticks shuffle on, and an unmatched repeat mode ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                MenuItem modeMenuItem =
                        shuffleMenu.findItem(playlistMode == Playlist.PlaylistOrder.SEQUENTIAL ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId;
                switch (repeatMode) {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        resourceId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeMenuItem = repeatMenu.findItem(resourceId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position and player cursor whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * On return to the activity, a playlist still marked EXPANDED is expanded again, and a SAVED
     * one is reloaded if it is no more than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus status = Audio218671_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only records that the framework is retaining state across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate, including "LastBad7Html". The scroll offset is
     * stored only while the info dialog shows, and pendingItem only while a fetch is outstanding.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needsRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player with a START intent and BIND_AUTO_CREATE unless a bind is already done or
     * under way. The null checks on each receiver keep a repeated onStart from registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.sampledev.christmassongsoffline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.sampledev.christmassongsoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.sampledev.christmassongsoffline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.sampledev.christmassongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.sampledev.christmassongsoffline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.sampledev.christmassongsoffline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.sampledev.christmassongsoffline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.christmassongsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sampledev.christmassongsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.christmassongsoffline.Audio218671.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        boolean isExpandable = playlistExpandable;
        if (isExpandable && ! Audio218671_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The player is unbound once a bind was asked for, even if it has not connected yet; both
        // binding flags are cleared so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The blink starts again when the player connects after the next start.
        stopBlinking(this);
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next onStart looks the views up again rather than holding views from a
        // previous layout.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Start values that applyThemeColors replaces from onCreate. iconTint is always recomputed
     * there. accentColor keeps this value only when the hint is -1 and no toolbar theme resolves.
     */
    private int accentColor = -536870913;
    private int iconTint = -536870913;

    /**
     * A color of -1 leaves the controls bar unchanged. The accent hint goes to applyThemeColors
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentHint) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentHint);
    }

    /**
     * The accent comes from the hint, or with -1 from the toolbar theme's color. The icon tint
     * starts as the accent and is replaced by the toolbar theme's icon color when a theme is set.
     * Transport buttons and time and title text take the accent, and the two mode indicators take
     * the icon tint.
     */
    private void applyThemeColors(int accentHint) {
        if (accentHint == -1) {
            int resourceId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (resourceId != 0) {
                this.accentColor =
                        ThemeUtils.getToolbarColor(ThemeUtils.resolveToolbarTheme(this, resourceId));
            }
        } else {
            this.accentColor = accentHint;
        }
        this.iconTint = this.accentColor;
        int resourceId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (resourceId != 0) {
            Context toolbarContext = ThemeUtils.resolveToolbarTheme(this, resourceId);
            this.iconTint = ThemeUtils.getToolbarIconColor(toolbarContext, this.accentColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorShuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleView != null) {
            indicatorShuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null) {
            indicatorRepeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A device with no telephony manager counts as having a radio. Only PHONE_TYPE_NONE counts as
     * lacking one, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ids for the legacy managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the control buttons and the list, restores the saved fields and then obtains a
     * playlist. While the manager is idle, an expandable playlist is requested and a fixed one is
     * built here from resources. While it is busy, for example after a rotation, the screen waits
     * for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218671_activity_title);

        // The inflated controls keep the id from their own layout, because NO_ID stops the stub
        // from assigning one.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View v = controlsStub.inflate();
            if (v == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getDefaultId(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item or an open info dialog means a track info dialog will be
            // rebuilt, which affects the load age below.
            showTrackInfo = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsReload = false;

        if (!Audio218671_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio218671_track_types,
                    R.array.Audio218671_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // Age 0 is asked for when track info is being restored, and otherwise results up
                // to 86400000 ms old are accepted.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ?
                        86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = FOLDER;
                builder = builder.withResources(this,
                        R.array.Audio218671_track_files,
                        R.array.Audio218671_track_titles,
                        R.array.Audio218671_track_descriptions,
                        R.array.Audio218671_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.order = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                this.playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a manager job, expandability is computed here. After
            // recreation it keeps the saved value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio218671_track_types,
                        R.array.Audio218671_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Audio218671_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // switch volume controls to the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentLayout);

        // save device rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no accent hint, so colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it. OK
     * or cancel clears showingTrackInfo. The progress dialog's cancel stops the running fetch and
     * forgets the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        // store view so we can modify it later
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // show a progress dialog while fetching metadata
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing. For the info dialog, each of five sections shows its heading, line
     * and text only when its field is non-empty. For the progress dialog, it starts the fetch for
     * pendingItem, or posts a dismissal when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch a status page through Downloader, unless this URL failed
                // before, in which case the empty result is shown at once.
                if (item.source.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        this.pendingItem = item;
                        Downloader streamTask = new Downloader(new Downloader.Callback() {
                            @Override
                            public void onResult(DownloadResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // an error status or a page without status is not fetched again
                                if (code == Downloader.HTTP_ERROR || code == Downloader.UNUSABLE_PAGE) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    this.pendingItem = item;
                    // Fills the dialog fields from tag info and posts the dialog swap to handler.
                    // A null info keeps the item's title and empties album, artist and year.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // A null tag title falls back to the playlist
                                        // item's title.
                                        trackInfoTitle = info != null && info.title != null ? info.title : item.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened relative to the playlist folder. For example, uri
                    // "track.mp3" with folder FOLDER opens FOLDER + "/track.mp3", and an empty or
                    // null folder opens the uri as is.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            // A playlist still loading after a rotation has this screen's folder.
                            String folder = playlist != null ? playlist.folder : FOLDER;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items have their tags read from the uri by RemoteMetadataTask.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Cancels any metadata fetch so its callback does not open dialogs for a destroyed screen, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Publishes the current playlist through the manager's static slot before sending SAVE with
     * FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.christmassongsoffline.Audio218671.PlaylistManager.action.SAVE",
                null, this, Audio218671_PlaylistManager.class);
        intent.putExtra("com.example.christmassongsoffline.PlaylistManager.extra.FILENAME", FILENAME);
        Audio218671_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the possible parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static navigation helper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

}
