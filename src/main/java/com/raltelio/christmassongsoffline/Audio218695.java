/*
 * Shows one playlist of audio tracks in a list with a player bar (play, pause, previous, next,
 * shuffle, repeat, seek bar), while a bound AudioService does the playing. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded or expanded by
 * Audio218695_PlaylistManager, which reports back through broadcasts to PlaylistManagerReceiver.
 * onStart binds the audio service and registers three receivers, and onStop undoes both. The
 * service connection and setAdapterPosition keep the activity's playlist and the service's
 * playlist on the same track. Shuffle and repeat choices persist in SharedPreferences and go to
 * both playlists. A long press on a track opens a menu to set it as a ringtone, notification or
 * alarm sound through a permission chain, share it, or show track info that is fetched in the
 * background.
 */
package com.raltelio.christmassongsoffline;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.raltelio.christmassongsoffline.AudioService.PlaybackState;
import com.raltelio.christmassongsoffline.CacheItem.CacheState;
import com.raltelio.christmassongsoffline.Playlist.AdvanceMode;
import com.raltelio.christmassongsoffline.Playlist.LoadMode;
import com.raltelio.christmassongsoffline.Playlist.PlaylistOrder;
import com.raltelio.christmassongsoffline.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own selection and
 * context-menu listener for the playlist adapter, so all user input lands in onClick,
 * onTrackSelected, onCreateTrackContextMenu and onContextItemSelected.
 */
@SuppressWarnings("All")
public class Audio218695 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener,
        PlaylistAdapter.OnItemContextMenuListener {
    private static boolean firstLaunch = true;

    /**
     * Shared by every instance; isParentReachable asks it, with the "material" argument, whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Builds the share text for one track and always passes it through the listening_to format
     * string. With title "Carol", artist "Choir" and album "Hymns" the track part is "Carol
     * (Choir, Hymns)". With only album "Hymns" it is "Carol (Hymns)", and with no artist, album or
     * year it is just "Carol". A null item formats an empty track part.
     */
    private String listeningToText(final AudioItem item) {
        String trackText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Each field counts only when it is non-null and non-empty, so an empty string
                // behaves the same as a missing value.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one extra field exists, which avoids an
                // empty "()" after the title.
                if (hasArtist || hasAlbum || hasYear) {
                    trackText = title + " (";
                    // Artist comes first, then album, then year, each joined by ", ". The else-if
                    // chain picks the first present field as the opening one, so no leading comma
                    // appears.
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                } else {
                    trackText += title;
                }

                // A remote track also gets its URI after a space, so whoever receives the shared
                // text can open the stream. For a local track only the title part is used.
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                trackText = item.uri;
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Registered in onStart and unregistered in onStop for the result and error broadcasts of
     * SetRingtoneService, which setAsRingtoneOrSound starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.christmassongsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sampledev.christmassongsoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Second step of the ringtone chain, reached once system settings may be written. It makes
     * sure WRITE_EXTERNAL_STORAGE is granted before the file is handled. If it is already granted,
     * the sound is set at once. If the system wants a rationale, a dialog comes first. Otherwise
     * the system prompt opens directly and its answer arrives in onRequestPermissionsResult under
     * the same code.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        // requestCode is the context-menu group (1 to 3). It and the position are kept across the
        // dialog, the permission prompt and the settings screen, and reset to -1 once handled or
        // refused.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItemId = position;
        // Only an explicit grant skips the prompt. A denial or a first-time request both go
        // through the branch below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // True after the user has refused once without choosing never to be asked again. That
            // is when the explanation dialog is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                                // The stored code is passed on as the permission request code, so
                                // onRequestPermissionsResult can map it back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio218695.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequestCode);
                        break;
                                    }
                    // Cancel, a dismissal or any other button forgets the pending request, so a
                    // later grant does not act on an old menu choice.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemId = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEUTRAL:
                    default: {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemId = -1;
                        break;
                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemId = -1;
                    }
                });
            } else {
                // The context-menu group doubles as the permission request code. The pending
                // fields stay set, because onRequestPermissionsResult reads the position from
                // pendingPermissionItemId.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Permission already granted.
            switch (requestCode) {
                // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any
                // other code does nothing, and the pending state is still cleared below.
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default: {
                    break;
                }
            }
            // Once the action has run, the pending pair is reset to -1 so onActivityResult will
            // not repeat it.
            pendingPermissionRequestCode = -1;
            pendingPermissionItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist file, passing ageMillis as
     * the limit on the file's age. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, never as a return value.
     */
    private void startPlaylistLoad(long ageMillis) {
        Intent playlistIntent = new Intent("com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.action.LOAD",
                null, this, Audio218695_PlaylistManager.class);
        playlistIntent.putExtra("com.exampledev.christmassongsoffline.PlaylistManager.extra.FILENAME",
                "Audio218695_playlist.json");
        playlistIntent.putExtra("com.exampledev.christmassongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(playlistIntent);
    }

    /**
     * Receives the playlist manager's broadcasts. It installs a loaded or expanded playlist, falls
     * back to expanding when no saved list could be loaded, and hides the refresh spinner when an
     * expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean matchingPlaylist;
            String action = intent.getAction();
            if ("com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because after the swap isSamePlaylist
                // would compare against the freshly loaded list instead of the one the service was
                // playing.
                matchingPlaylist = (audioService != null &&
                    ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));
                // The shuffle and repeat modes are read from preferences and applied to the new
                // list, so the user's saved choice wins over whatever the file or the expansion
                // held.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static getter, not through the
                // intent. A null result leaves the current list and adapter untouched.
                Playlist loadedPlaylist = Audio218695_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    // Moves the service's current track and playback state onto the new list
                    // before the adapter shows it, so the highlighted row matches what is playing.
                    setAdapterPosition(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Sends the freshly loaded list, with the modes just applied, back to the
                    // manager to be written to the same file.
                    savePlaylistToFile();

                    // If we were already playing the previous playlist,
                    // switch playback to the newly created list without stopping.
                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    // The seek bar is bound again, because isPlayingPlaylist now compares against
                    // the new object.
                    bindSeekBarToService();
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        // A paused track resumes the blinking time display that a running service
                        // would otherwise have no broadcast to start.
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (progressBlinker != null ) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be used, the list is rebuilt from resources. That later
                // arrives here as PLAYLIST_EXPANDED.
                startPlaylistExpand();
            } else if ("com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, except nothing is saved here, because
                // startPlaylistExpand already asks the manager to save after expanding.
                matchingPlaylist = (audioService != null &&
                    ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio218695_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    setAdapterPosition(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (matchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // The spinner is hidden even when getCurrentPlaylist returned null, since the
                // expansion has finished either way.
                hideRefreshSpinner();
            } else if ("com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status extra that names no PlaylistStatus constant is ignored, as any app may
                // send this broadcast. Only an expansion error needs the spinner hidden.
                String statusName = intent.getStringExtra("com.exampledev.christmassongsoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Resource id of the app name, used as share-text fallback. -1 means not yet resolved, and
     * onCreate replaces it with AppInfo.getDefaultId.
     */
    int appNameResId = -1;

    /**
     * Context-menu group (1 to 3) and track position of a ringtone request that is waiting for a
     * permission, kept across dialogs and system screens. -1 in both means nothing is pending.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionItemId = -1;

    /**
     * Kept so savePlaylistPosition can read the first fully visible row and refreshPlaylistAdapter
     * can scroll back to it.
     */
    private LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;
    /**
     * The list shown by the adapter. After the service connects it may be the very same object the
     * service plays, so changing its index or modes also changes the service's state.
     */
    private Playlist playlist;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background color of the player bar, set only when onToolbarSwatchReady gets a color other
     * than -1.
     */
    private int toolbarSwatch;
    /**
     * Single Toast that showToast reuses.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls and time texts. applyToolbarColors replaces this starting value
     * with the theme's or the toolbar's color.
     */
    private int iconColor = -536870913;
    /**
     * Tint for the shuffle and repeat buttons while they are off, so an active mode stands out in
     * iconColor.
     */
    private int shuffleRepeatColor = -536870913;

    /**
     * Display rotation read in onCreate. It stays -1 if there is no default display.
     */
    private int rotation = -1;

    /**
     * A color of -1 means none was given, so the icon color is read from the toolbar theme.
     * Shuffle and repeat, when off, use shuffleRepeatColor, the theme's icon color at rest, with
     * iconColor as its fallback.
     */
    private void applyToolbarColors(int color) {
        // The theme style is looked up twice, because the first lookup only happens when no color
        // was passed.
        int style;
        if (color == -1) {
            style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (style != 0) {
                this.iconColor = ThemeUtils.getToolbarColor(ThemeUtils.resolveToolbarTheme(this, style));
            }
        } else {
            this.iconColor = color;
        }
        // Defaults to iconColor, so a theme without a toolbar style leaves the off and on states
        // looking the same.
        this.shuffleRepeatColor = this.iconColor;
        style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (style != 0) {
            this.shuffleRepeatColor = ThemeUtils.getToolbarIconColor(ThemeUtils.resolveToolbarTheme(this, style), this.iconColor);
        }

        // Each control is tinted only if the layout has it. A missing view id is skipped rather
        // than failing, so the method also works before the player stub is inflated.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }
        TextView tv2 = (TextView) findViewById(R.id.time_current);
        if (tv2 != null) {
            tv2.setTextColor(this.iconColor);
        }
        ImageView iv2 = (ImageView) findViewById(R.id.prev);
        if (iv2 != null) {
            iv2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv2 = (ImageView) findViewById(R.id.next);
        if (iv2 != null) {
            iv2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv2 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv2 != null) {
            iv2.setColorFilter(this.shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
        }
        iv2 = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv2 != null) {
            iv2.setColorFilter(this.shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv3 = (TextView) findViewById(R.id.time_total);
        if (tv3 != null) {
            tv3.setTextColor(this.iconColor);
        }
    }

    /**
     * Bound is set in onServiceConnected and binding is set when bindService is called. onStop
     * unbinds when either is true, so a bind still in progress is also released.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Connects the activity to AudioService and makes the two playlists agree. An empty service
     * adopts the activity's list without auto-play. A service on the same list lends its object to
     * the activity, so both share the current index. A service on another list is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the reference held by the LocalBinder, not through
            // IPC, so the service runs in this process.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            bindSeekBarToService();
            // A track paused before the activity came to the front starts the blinking time right
            // away, since no new state broadcast will arrive to start it.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (progressBlinker != null ) {
                    progressBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this list. Auto-play is switched off, so the list
                // is only loaded and nothing starts to sound.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio218695.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A waiting request starts track 0 once the service exists, then clears the flag
                // so it runs only once.
                if (pendingPlaylistScroll) {
                    playTrackAt(0);
                    pendingPlaylistScroll = false;
                }
            }
            // Refreshed here because the indicators should show the modes once the service is
            // available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes. audioService keeps its reference, so calls after a
            // crash still reach the old object.
            audioServiceBound = false;
        }
    };

    /**
     * True only when the service is playing this activity's list. The broadcast receiver, the seek
     * bar and the previous and next buttons use it, so another list's playback never drives this
     * screen's controls.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * These flags gate both the context-menu entries and the actions behind them. All four are
     * true here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    private boolean shareMenuVisible = true;

    /**
     * Sets one playlist track as a system sound of the given RingtoneManager type by starting
     * SetRingtoneService with the track, the playlist folder and the type. The result returns as a
     * broadcast to SetRingtoneReceiver. Each failed check shows a long toast instead: storage not
     * mounted, no playlist, a position the playlist rejects, a live stream, or a ringtone on a
     * device without telephony.
     */
    private void setAsRingtoneOrSound(final int position, final int type) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other state, such as removed or
        // read-only, is refused.
        if ("mounted".equals(state)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        selectedItem = audioItem;
                    }
                }
                if (selectedItem != null) {
                    // A live stream has no fixed file to copy, so it cannot become a sound. The
                    // toast names the type through getSoundTypeName.
                    if (selectedItem.source.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if ((!isPhoneCapable()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneCopyIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneCopyIntent.putExtra("com.sampledev.christmassongsoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        // The folder goes along with the item, so the service can resolve paths
                        // that are relative to the playlist folder.
                        ringtoneCopyIntent.putExtra("com.sampledev.christmassongsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneCopyIntent.putExtra("com.sampledev.christmassongsoffline.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(ringtoneCopyIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid, and anything else throws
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
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * State of the track-info dialog. These fields are saved in onSaveInstanceState and read back
     * in onCreate, so the dialog and any fetch in progress survive a rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the description inside the info dialog, captured on save and restored in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null while the progress dialog is open, and after a
     * restore it forces an immediate playlist reload.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Saved under the key "LastBad7Html". A live stream whose URI equals it skips the download and
     * shows info with an empty result.
     */
    volatile String lastBadHtml;

    /**
     * False for a null URI or one equal to lastBadHtml, so onPrepareDialog only starts a new
     * download for a different, non-null stream URI.
     */
    private boolean isDifferentFromLastHtml(String htmlUrl) {
        return (htmlUrl != null) && (! htmlUrl.equals(lastBadHtml));
    }

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private String statusText;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Follows the audio service's broadcasts for the player bar: state changes, position ticks,
     * now-playing text and errors. Nothing happens unless the service is playing this activity's
     * playlist, so another screen's playback cannot move this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.sampledev.christmassongsoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName = intent.getStringExtra("com.sampledev.christmassongsoffline.extra.STATE");
                    @SuppressWarnings("unused")
                    int playerType = intent.getIntExtra("com.sampledev.christmassongsoffline.extra.PLAYER_TYPE",
                            0);
                    PlaybackState playbackState = PlaybackState.valueOf(playbackStateName);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button and stops the blink.
                        // It also resets the position, since no time is known yet.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((progressBlinker != null) && (currentTimeView != null)) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // The seek bar is bound again on Playing, which sets its maximum to
                            // the new duration and starts the one-second progressUpdater.
                            bindSeekBarToService();
                            updatePlayPauseButtons(true);
                            if ((progressBlinker != null) && (currentTimeView != null)) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            // Paused shows the play button and blinks the current time until
                            // playback resumes or stops.
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        }
                        case Stopped: {
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before it is reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((progressBlinker != null) && (currentTimeView != null)) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the "no track"
                            // text, which stays as it is.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitleText("");
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Rows show per-track playing state, so every state change redraws the whole
                    // list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sampledev.christmassongsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves the bar and the time text to the position in the broadcast, in
                    // milliseconds, which TimeFormat turns into text such as "0:00". Without a
                    // bound seek bar the tick is ignored.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.sampledev.christmassongsoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.sampledev.christmassongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.sampledev.christmassongsoffline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" string. Real text is blanked while stopped
                    // with a real status showing, which matches the Stopped branch that cleared
                    // the title.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped) &&
                                (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                } else if (!"com.sampledev.christmassongsoffline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.sampledev.christmassongsoffline.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title line. A broadcast without a message
                    // leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.sampledev.christmassongsoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Connection to AudioCacheService. On connect it asks the service to load the cache file
     * "Audio218695_cache.dat". On disconnect it clears the bound flag and the listener.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestCache("Audio218695_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    private CacheListener cacheListener;

    /**
     * Fills the info fields from a background download result and swaps progress dialog 3 for info
     * dialog 2. The task and item are cleared first, so the progress dialog's cancel listener
     * cannot cancel a task that has already finished. The dialog work is posted to the handler,
     * which runs it on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
            trackInfoTask = null;
            trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null or empty result gives only the title, with no statistics.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A genre is put under the title after a blank line. Title "Carol" with
                        // genre "Holiday" becomes "Carol", an empty line, then "Holiday".
                        if (result.getGenre().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getGenre();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Listener statistics: the online or offline state, current and unique
                        // listeners, peak, maximum and bitrate, one per line, each from its own
                        // format string.
                        trackInfoShoutcast = ((result.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                            + lineSeparator + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + lineSeparator + getString(R.string.metadata_max_listeners,
                                result.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path has no artist, album or year, so those values are cleared and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top. Only a restored dialog keeps its saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private boolean cacheServiceBound;

    /**
     * Created while the activity is constructed, so posted runnables run on that thread, the main
     * thread.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Static and given the activity explicitly, so CacheSyncTask can call it. True only with a
     * bound cache service, a non-empty URL, and a file that exists at the service's path for that
     * URL.
     */
    private static boolean isCachedFileOf(Audio218695 activity, String url) {
        return (activity.cacheService != null) && (url != null) && (url.length() > 0) &&
            new File(activity.cacheService.getFilePath(url)).exists();
    }

    /**
     * Background task that brings the cache entries of this playlist in line with reality. It
     * clears the downloaded flag of missing or disabled files, queues auto-downloads, and sets
     * each entry's playing, streaming, paused or stopped state from the audio service. The
     * activity field must be set before execute, because doInBackground reads everything through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio218695 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean cacheChanges;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                cacheChanges = false;

                // The cache policy is read once per run, so one pass acts on a single consistent
                // setting.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as now-playing,
                    // so no track in this list counts as current.
                    AudioItem nowPlaying = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    // The loop checks isCancelled on each track, so onStop's cancel ends a long
                    // pass early.
                    for (int index = 0; ((index < length) && (! isCancelled())); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            boolean matchesNowPlaying = audioItem.isSameTrack(nowPlaying);
                            if (activity.cacheService.containsItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                // An item keeps its downloaded flag only while the cache is enabled
                                // and its cached file exists. Otherwise the flag is cleared.
                                if ((cacheItem.downloaded) && (!(cacheEnabled &&
                                    isCachedFileOf(activity, audioUrl)))) {
                                    activity.cacheService.setDownloaded(audioUrl, false);
                                    cacheChanges = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued entries start downloading only while auto-download is on,
                                // and never for live streams or tracks that are not downloadable.
                                // The two false flags mean no auto-play.
                                if ((autoDownloadEnabled) && (state == CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                    if (!sameList || !matchesNowPlaying) {
                                        activity.cacheService.setStatus(audioUrl, CacheState.STOPPED);
                                        cacheChanges = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING from the service, or
                            // PAUSED. A stopped service leaves its state unchanged.
                            if (sameList && matchesNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioUrl, CacheState.STREAMING);
                                        cacheChanges = true;
                                    } else {
                                        activity.cacheService.setStatus(audioUrl, CacheState.PLAYING);
                                        cacheChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioUrl, CacheState.PAUSED);
                                    cacheChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service there is no playback state to copy, so only the
                    // downloaded flags are checked against the files.
                    int length = activity.playlist.size();
                    for (int index = 0; ((index < length) && (! isCancelled())); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            if ((activity.cacheService.containsItem(audioUrl)) &&
                                    (activity.cacheService.getCacheItem(audioUrl).downloaded)) {
                                if (! (cacheEnabled && isCachedFileOf(activity, audioUrl))) {
                                    activity.cacheService.setDownloaded(audioUrl, false);
                                    cacheChanges = true;
                                }
                            }
                        }
                    }
                }
            } else {
                cacheChanges = false;
            }
            // The boolean is boxed into the Object result, and onPostExecute casts it back to
            // Boolean.
            return cacheChanges;
        }

        @Override
        protected final void onPostExecute(Object results) {
            Boolean cacheChanges = (Boolean) results;
            if (! isCancelled()) {
                if (cacheChanges) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Refresh menu item whose action view is the spinner. It is null until the options menu exists
     * or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
     * the flag is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the menu. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Expands the refresh action view to show the spinner. Without a menu item yet, it only sets
     * progressWhenReady so the spinner appears once the menu is built.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and always clears the deferred request, so a later
     * menu build does not show it again.
     */
    void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * True when the track resources can be expanded by the playlist manager. It picks the
     * load-or-expand path in onCreate, re-syncs in onRestart and saves in onStop.
     */
    private boolean playlistExpandable;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio218695_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed to the shared helper, which decides whether the parent
        // screen can be reached.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequestCode != -1) && (pendingPermissionItemId != -1)) {
                        requestRingtonePermission(pendingPermissionRequestCode, pendingPermissionItemId);
                    }
                } else {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionItemId = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar's buttons. Play, pause and stop go to the service as start intents.
     * Previous and next go to the service only while it plays this list, and otherwise just move
     * the local selection. Shuffle toggles, and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this list to the service first, so play starts this
                    // screen's list even when the service held another one.
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                           null, this, audioService.getClass());
                    // Plays the list's current index, or track 0 without a playlist. The player
                    // type extra is fixed at 0.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.sampledev.christmassongsoffline.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.sampledev.christmassongsoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    Audio218695.getEventName();
                    Audio218695.this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, moving is its job. Otherwise only the
                // highlighted row moves and nothing starts to play.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                           null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // MANUAL marks a user step, as opposed to an automatic advance at the end of a
                    // track.
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than
                // SEQUENTIAL counts as on.
                PlaylistOrder order = getShuffleMode();
                if (order == PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast that
                // names the new mode.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem)
    {
        boolean result;
        int groupId;
        int itemId;
        AudioItem audioItem;

        itemId = contextMenuItem.getItemId();
        if (itemId != -1) {
            groupId = contextMenuItem.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set a sound. Writing system settings is checked first. If it is
                // not allowed, the settings screen is requested and the storage step follows in
                // onActivityResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    result = true;
                    break;
                // Sharing builds the listening_to text for the long-pressed track and falls back
                // to the app name if the text comes out empty.
                case 4: {
                    Intent shareIntent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = listeningToText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    result = true;
                    break;
                }
                // Track info stores the item and opens progress dialog 3. onPrepareDialog then
                // starts the fetch that ends in showTrackInfo.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                // Download with auto-play (group 11) or without it (group 12), only for
                // downloadable tracks that are not live streams. A bound cache service is called
                // directly. Otherwise an intent starts the service with the URI and the auto-play
                // flag.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (! audioItem.source.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent cacheIntent = new Intent("com.sampledev.christmassongsoffline.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.sampledev.christmassongsoffline.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.sampledev.christmassongsoffline.extra.AUTOPLAY", true);
                                        startService(cacheIntent);
                                    }
                                    Audio218695.getEventName();
                                    Audio218695.this.getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (! audioItem.source.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent cacheIntent = new Intent("com.sampledev.christmassongsoffline.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.sampledev.christmassongsoffline.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.sampledev.christmassongsoffline.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancel works only through a bound cache service, because there is no intent
                // fallback here.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                // Groups 14 and 15 both start the track at the item position.
                case 14:
                    playTrackAt(itemId);
                    Audio218695.getEventName();
                    Audio218695.this.getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 15:
                    playTrackAt(itemId);
                    Audio218695.getEventName();
                    Audio218695.this.getActivityTitleForAnalytics();
                    result = true;
                    break;
                // Pause and stop act only when the service plays this list and the position is
                // playable. Both switch auto-play off first.
                case 16:
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isPlayable(itemId))) {
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    result = true;
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isPlayable(itemId))) {
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    result = true;
                    break;
                // Rewind: on the playing list the service seeks to 0 and the cache's saved
                // progress is cleared. On another list only the saved progress is cleared, which
                // needs the cache service. Rows are redrawn only if one of these happened.
                case 18: {
                    boolean changed = false;
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isPlayable(itemId))) {
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            changed = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                }
                // Deleting the cached file uses the bound cache service, or a DELETE intent
                // carrying the URI when it is not bound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.sampledev.christmassongsoffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.sampledev.christmassongsoffline.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(contextMenuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(contextMenuItem);
        }
        return result;
    }

    /**
     * Sets up views and listeners, restores dialog and menu state, and chooses how the playlist
     * arrives. An expandable list is loaded through the manager. Otherwise it is built at once
     * from resource arrays. While the manager is already loading, the activity waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218695_activity_title);

        // The player controls are inflated into their stub. NO_ID keeps the ids from the inflated
        // layout, so findViewById(R.id.play) and the others find the buttons.
        ViewStub playerContainer = (ViewStub) findViewById(R.id.music_controls);
        if (playerContainer != null) {
            playerContainer.setLayoutResource(R.layout.music_controls);
            playerContainer.setInflatedId(View.NO_ID);
            View inflatedControls = playerContainer.inflate();
            if (inflatedControls != null) {
            } else {
                playerContainer.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not cached, and each one found is wired to onClick.
        // Missing buttons are skipped.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, as it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getDefaultId(this);
        }

        boolean needExpand = false;
        // Restores the state saved by onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch running at save time means the playlist must be usable soon, so the reload
            // below asks for an age of 0.
            if (trackInfoItem != null) {
                needExpand = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistScroll = false;

        // While the manager is not loading, this start decides the path: expand through the
        // manager, or build from resources here.
        if (! Audio218695_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio218695_track_types,
                    R.array.Audio218695_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A restored info dialog or fetch asks for age 0 instead.
                long defaultAgeMillis = 86400000L;
                long ageMillis = (showingTrackInfo || needExpand) ? 0L : defaultAgeMillis;
                startPlaylistLoad(ageMillis);
            } else {
                // A playlist that cannot be expanded is built here from the files, titles,
                // descriptions and types arrays, with the saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio218695/playlist_696987_633959_218695";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio218695_track_files,
                        R.array.Audio218695_track_titles, R.array.Audio218695_track_descriptions,
                        R.array.Audio218695_track_types);
                resourceExpander.loadMode = LoadMode.AUTOMATIC;
                resourceExpander.order = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A manager load already runs, for example after a rotation, so its broadcast will
            // deliver the list. A fresh start recomputes the flags, which a restart already
            // restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio218695_track_types,
                        R.array.Audio218695_track_files);
            }
            if (Audio218695_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no color was given, so the controls take the toolbar theme's colors until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2: {
		        LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                result = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A running fetch is cancelled and the service reference dropped, so a late callback finds no
     * item to show.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.refresh: {
                savePlaylistPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.share: {
                String listeningToText = "";
                // A loaded track in the service wins. Its text is used unless it is empty or the
                // "no track" string.
                if ((audioService != null) && (audioService.isTrackLoaded())) {
                    String trackText = audioService.getNowPlayingText();
                    if ((trackText != null) && (trackText.length() > 0) &&
                            (!trackText.equals(getString(R.string.no_track)))) {
                        listeningToText = getString(R.string.listening_to, trackText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += currentItem.uri;
                    }
                } else {
                    // Without a loaded service track, the share text comes from the playlist's
                    // current item, if one is selected.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        listeningToText = listeningToText(playlist.getCurrentItem());
                    }
                }
                // When both sources give nothing, the share text names the app instead.
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(PlaylistOrder.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            default: {
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the order on the local list and, when shuffling, reshuffles it. The service's list gets
     * the same order, and is shuffled separately only when its tracks differ from the local list,
     * so a list shared by both is not shuffled twice. The choice is saved under PLAYLIST_MODE_KEY
     * before the optional toast.
     */
    private void setShuffleMode(PlaylistOrder order, String toast) {
        if (playlist != null) {
            playlist.order = order;
            if (order == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            if (order == PlaylistOrder.SHUFFLE) {
                boolean changedPlaylist = (playlist == null) || (! servicePlaylist.hasSameTracks(playlist));
                if (changedPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);

        SharedPreferences savedData = getSharedPreferences("com.sampledev.christmassongsoffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (savedData != null) {
            SharedPreferences.Editor dataEditor = savedData.edit();
            if (dataEditor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                dataEditor.putString(PLAYLIST_MODE_KEY, order.name());
                dataEditor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The stored name is turned back into a PlaylistOrder with valueOf, defaulting to SEQUENTIAL.
     * The playlist and service fallbacks apply only when no preferences object is returned.
     */
    private PlaylistOrder getShuffleMode() {
        PlaylistOrder order = null;
        SharedPreferences savedData = getSharedPreferences("com.sampledev.christmassongsoffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (savedData != null) {
            order = PlaylistOrder.valueOf(savedData.
                getString(PLAYLIST_MODE_KEY, PlaylistOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * SHUFFLE tints the button with iconColor, and SEQUENTIAL or any other order restores the
     * shuffle icon in the resting color.
     */
    private void updateShuffleIndicator(PlaylistOrder shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ALL_TRACKS shows the repeat icon and ONE_TRACK the repeat-one icon, both in iconColor. OFF
     * shows the repeat icon in the resting color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imgv = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgv != null) {
            switch (mode) {
                case ALL_TRACKS: {
                    imgv.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imgv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imgv.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default: {
                    imgv.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgv.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same pattern as getShuffleMode: the stored name under REPEAT_MODE_KEY, default OFF, with the
     * playlist and then the service as fallbacks only when no preferences object exists.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences savedData = getSharedPreferences("com.sampledev.christmassongsoffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (savedData != null) {
            mode = RepeatMode.valueOf(savedData.
                getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The service gets the mode first so the track now playing obeys it at once. Then the local
     * list, the indicator and the saved preference are updated, then the optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences savedData = getSharedPreferences("com.sampledev.christmassongsoffline.AudioActivity",
                Context.MODE_PRIVATE);
        if (savedData != null) {
            SharedPreferences.Editor dataEditor = savedData.edit();
            if (dataEditor != null) {
                dataEditor.putString(REPEAT_MODE_KEY, mode.name());
                dataEditor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored, so a tap during a
     * list change does nothing.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position >= 0) {
            playTrackAt(position);
            Audio218695.getEventName();
            Audio218695.this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            String trackTitle;
            if (item != null) {
                trackTitle = item.title;
                menu.setHeaderTitle(trackTitle);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * One listener serves OK and Cancel, and the button argument tells them apart. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okCancelListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okCancelListener).setNegativeButton(android.R.string.cancel, okCancelListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Saves the scroll position and current track every time the activity leaves the front.
     * retainingInstance is reset here, after onRetainCustomNonConfigurationInstance set it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the view from the trackInfo fields and hides any section whose value
     * is empty, with its heading and divider. For dialog 3 it starts the background fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows a placeholder text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading, artistLine;
                TextView artistText;
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                View albumHeading, albumLine;
                TextView albumText;
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                View yearHeading, yearLine;
                TextView yearText;
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                View shoutcastHeading, shoutcastLine;
                TextView shoutcastText;
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                View descriptionHeading, descriptionLine;
                TextView descriptionText;
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
                            // The scroll is posted so it runs after the new text is laid out.
                            // Scrolling before layout would be limited by the old content height.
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
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream is fetched with Downloader unless its URI is lastBadHtml, in which
                // case the empty result goes to showTrackInfo at once.
                if (item.source.isLiveStream()) {
                    if (! isDifferentFromLastHtml(item.uri)) {
                        showTrackInfo(item, DownloadResult.empty());
                    } else {
                        trackInfoItem = item;
                        Downloader.Callback callback = new Audio218695_DownloadCallback(this, item);
                        Downloader task = new Downloader(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoListener callback = new Audio218695_TrackInfoListener(this, item);
                    // An asset track's metadata is read from an asset file descriptor. Any other
                    // track is read by RemoteMetadataTask from its URI. Either task reports to the
                    // track-info listener.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder: folder "songs" and
                            // URL "a.mp3" open "songs/a.mp3". An empty or null folder uses the URL
                            // as is. A playlist still loading after a rotation has this screen's
                            // folder.
                            String assetFolder = (playlist != null) ? playlist.folder : "Audio218695/playlist_696987_633959_218695";
                            if ((assetFolder != null) && (! "".equals(assetFolder))) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio218695_TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch. Removal is posted because the
                // dialog is still being prepared here.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    private SeekBar seekBar;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle menu.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleMenu;
        if (shuffleItem != null) {
            shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int orderItemId = (getShuffleMode() == PlaylistOrder.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(orderItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // Repeat menu.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatMenu;
        if (repeatItem != null) {
            repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        repeatItemId = R.id.repeat_mode_off;
                    }
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Below API 23 (M) there is no separate grant for system settings, so writing is always
     * allowed. From M on, the system is asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (!canWrite) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the group and position, then explains the need in a dialog. OK opens the system's
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     * Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionRequestCode = -1;
                            pendingPermissionItemId = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_NEUTRAL:
                        default: {
                            pendingPermissionRequestCode = -1;
                            pendingPermissionItemId = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionItemId = -1;
                }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request codes 1 to 3 are the context-menu groups: ringtone, notification
                    // and alarm.
                    setAsRingtoneOrSound(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionItemId = -1;
    }

    /**
     * After coming back from the background, an expandable playlist is synced with the manager:
     * EXPANDED starts another expansion, SAVED reloads the file with the 24-hour limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus status = Audio218695_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with BIND_AUTO_CREATE unless bound or already binding, so a repeated
     * onStart does not bind twice. Each receiver is registered only while its field is null, and
     * onStop nulls it after unregistering, which keeps registrations paired. The seek bar is then
     * bound to whatever service is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! audioServiceBound) {
            if (! audioServiceBinding) {
                audioServiceBinding = true;
                Intent audioIntent = new Intent("com.exampledev.christmassongsoffline.audio.action.START",
                    null, this, AudioService.class);
                audioIntent.putExtra("com.exampledev.christmassongsoffline.extra.PLAYER_TYPE", 0);
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.christmassongsoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.sampledev.christmassongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sampledev.christmassongsoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.sampledev.christmassongsoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.sampledev.christmassongsoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.sampledev.christmassongsoffline.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.sampledev.christmassongsoffline.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        bindSeekBarToService();
    }

    /**
     * When set, the first track is started once the service and list are ready. onCreate clears
     * it, and refreshPlaylistAdapter and onServiceConnected reset it after use.
     */
    private boolean pendingPlaylistScroll;

    /**
     * Creates the adapter the first time and later only swaps its list. It then scrolls to the row
     * saved under "listIndex" in this activity's private preferences, a different file from the
     * one that holds the shuffle and repeat modes.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio218695));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingPlaylistScroll && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A waiting start plays track 0 only when the service is stopped, or paused on
                // another list, so it never interrupts this list's own paused track.
                if (audioService.isStopped() || (audioService.isPaused() && (! samePlaylist))) {
                    playTrackAt(0);
                }

                pendingPlaylistScroll = false;
            }
        }
    }

    /**
     * Makes position the current index, then plays it only when the adapter has an item there. The
     * service gets this list with auto-play off and a play intent for that index. The cached title
     * view is cleared so the next bind reads the now-playing text again. If the service is not
     * bound yet, the play intent is also used to bind it.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                playIntent.putExtra("com.sampledev.christmassongsoffline.extra.TRACK_INDEX", position);
                startService(playIntent);
                trackTitleView = null;
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindSeekBarToService();
                }
            }
        }
    }

    /**
     * Runs while a track is paused and flips the current-time view between visible and invisible
     * on each tick. Stopping it does not restore visibility, so every caller also sets the view
     * VISIBLE.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the bar and the time once, then schedules itself again after 1000 ms only while the
     * service plays, so it ends on its own at pause or stop. A position of -1 shows "0:00".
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, and, with a playlist,
     * its playback state and current index. commit writes synchronously, so the values are stored
     * before the activity can be killed.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through a static setter before the SAVE intent starts, so
     * the service finds it when it runs. The order of these two steps matters.
     */
    private void savePlaylistToFile() {
        Intent playlistIntent = new Intent("com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.action.SAVE",
                null, this, Audio218695_PlaylistManager.class);
        playlistIntent.putExtra("com.exampledev.christmassongsoffline.PlaylistManager.extra.FILENAME",
                "Audio218695_playlist.json");
        Audio218695_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Builds a seed playlist carrying the id, load mode, saved modes and class name, hands it to
     * the manager statically, and sends the resource array ids plus the file name.
     * SAVE_AFTER_EXPANDING asks the manager to write the result to that file. The spinner stays
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.exampledev.christmassongsoffline.Audio218695.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio218695_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio218695/playlist_696987_633959_218695";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio218695_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.exampledev.christmassongsoffline.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audio218695_track_files);
        intent.putExtra("com.exampledev.christmassongsoffline.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Audio218695_track_titles);
        intent.putExtra("com.exampledev.christmassongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio218695_track_descriptions);
        intent.putExtra("com.exampledev.christmassongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audio218695_track_types);
        intent.putExtra("com.exampledev.christmassongsoffline.PlaylistManager.extra.FILENAME",
          "Audio218695_playlist.json");
        intent.putExtra("com.exampledev.christmassongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void setAdapterPosition(final Playlist playlist) {
        // Carries the service's current track and playback state over to the given playlist.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's list already matches the field, only the playback state is
                // copied. A service on an unrelated list is left alone, and the method returns
                // before handing it the new list.
                if (! servicePlaylist.matches(this.playlist)) {
                    if (! servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the track now playing.
                    // Otherwise the track is searched in the new list, first as an item and then
                    // by URI. If it is not found the index stays -1 and the list's current index
                    // is left as it was.
                    if ((index == -1) ||
                            (! AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            // The service then plays from the new object, with startOffset 0.
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Enables the seek bar only while the service plays this list. Its maximum is set to the
     * duration, the position and both times are shown, and the one-second updater starts if the
     * service is playing. Drags move playback only for this list. In any other case the bar is
     * disabled.
     */
    private void bindSeekBarToService() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled (true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when no title view is cached. playTrackAt and onStop
                    // clear the cache so a new track's text gets through.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
                        // Only user drags seek, so progress set by the updater or by broadcasts
                        // never loops back into the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar v) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar v) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Visibility the next blink tick will apply, flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Also stores the text in statusText, which is saved with the instance state and compared with
     * "no track" when deciding whether to blank the title.
     */
    private void setTrackTitleText(final String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(final String currentTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(final String totalTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this list, so playback of another list still offers play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingOurPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingOurPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Keys in the "AudioActivity" preferences file holding the enum names of the shuffle order and
     * repeat mode.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Reuses one Toast, so quick mode changes replace the text shown rather than queueing a toast
     * for each change. Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * PHONE_TYPE_NONE means no telephony, so ringtone entries are hidden and refused. If the
     * telephony service is unavailable the device is treated as phone-capable.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync, and
     * unbinds the audio service even if the bind is not yet complete. It also unregisters all
     * three receivers, drops the cached title view and seek bar so onStart looks them up again,
     * and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Audio218695_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The blink starts again when the player connects after the next start.
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarSwatch = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(textColor);
    }
}
