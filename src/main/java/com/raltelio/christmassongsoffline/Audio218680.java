/*
 * Shows one screen's playlist of audio tracks with transport controls, a seek bar and per-track
 * context actions, while playback itself runs in AudioService. A playlist is either built at once
 * from resource arrays or requested from Audio218680_PlaylistManager, which loads a saved JSON
 * file or expands the arrays and reports back through broadcasts that PlaylistManagerReceiver
 * handles. The result is shared with the service, drawn by a PlaylistAdapter, and kept in step
 * with the service through the ServiceConnection and AudioServiceReceiver. onStart binds the
 * service and registers three receivers, and onStop undoes each of these. Shuffle and repeat
 * choices live in shared preferences and are copied to both the local and the service playlists.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

public class Audio218680 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Created with the activity on the main thread, so runnables posted from track-info callbacks
     * and from onPrepareDialog run on the UI thread, where dialogs may be removed and shown.
     */
    private final Handler handler = new Handler();
    /**
     * The next three codes serve twice: as runtime-permission request codes and as the value kept
     * in pendingPermissionRequestCode. onRequestPermissionsResult and applyRingtoneWithPermission
     * each map 1, 2 and 3 to the ringtone, notification and alarm types of RingtoneManager.
     */
    private final int RINGTONE_REQUEST_CODE = 1;
    private final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private final int ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Passed to startActivityForResult when opening the system screen that grants permission to
     * change system settings. onActivityResult matches on it to resume the ringtone flow.
     */
    private final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static boolean isFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper. It is used only to answer
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    /**
     * Together with pendingPermissionItemId, this holds the ringtone action and list position
     * while the user answers a permission prompt. -1 means nothing is pending, and both are always
     * set and cleared as a pair. onActivityResult resumes only when both differ from -1.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 until onCreate fills in the app name's string id.
     */
    int appNameResId = -1;
    /**
     * The activity's own playlist. It can be replaced by the service's instance in
     * onServiceConnected when both name the same playlist, or by the manager's result in
     * PlaylistManagerReceiver, so other code must not keep its own reference to it.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Both colours start at a fixed default that applyToolbarColors overwrites at the end of
     * onCreate and again when the toolbar swatch arrives. accentColor tints the transport controls
     * and text; shuffleRepeatColor tints the shuffle and repeat indicators while they are off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int shuffleRepeatColor = 0xDFFFFFFF;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast is built lazily and reused by showToast, so a new message replaces the text of the
     * toast already on screen instead of queuing a second one.
     */
    private Toast toast = null;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding turns true when
     * bindService is called and is cleared in onStop. Between them they keep onStart from binding
     * a second time while an earlier bind has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private int lastRotation = -1;
    private CacheListener cacheListener;
    /**
     * Whether the options menu keeps its refresh item. It is set whenever the playlist is
     * expandable and is saved in the instance state, so the item survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation asked for before the menu item existed. onCreateOptionsMenu
     * replays it, and stopRefreshAnimation clears it.
     */
    private boolean refreshAnimationPending;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Null while the menu is not built yet or when the refresh item was removed. The animation
     * methods treat null as "not yet shown".
     */
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheCheckTask cacheCheckTask;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Blink phase for the current-time label. It is flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Drives the blinking time label while playback is paused. It is started on a Paused state or
     * a paused service at connect, and stopped on Preparing, Playing, Stopped and in onStop, where
     * the label is also forced back to visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Skips the tick until setCurrentTimeText has looked the label up. Otherwise it shows
            // the label when blinkVisible is set, hides it when not, and flips the flag, so
            // visibility alternates on each tick.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Cleared in onCreate. When true, refreshPlaylistView or onServiceConnected starts track 0 and
     * clears it again, so that start happens at most once.
     */
    private boolean pendingExpand;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in
     * the instance state so onCreate can put the title back, and compared with the no_track string
     * by the receivers.
     */
    private String statusText;


    /**
     * Refreshes the seek bar and the elapsed-time label, then posts itself again after 1000 ms for
     * as long as the service reports playing. The chain ends once playback stops or pauses, or
     * once onStop has set seekBar to null.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 from the service means there is no position. The bar is given -1, which
                    // SeekBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The next tick is posted on the seek bar itself, so it runs on the UI thread.
                    if (audioService.isPlaying()) {
                        // Update once a second
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };
    /**
     * The fields from here to trackInfoDescription hold what the track-info dialog (id 2) shows.
     * onPrepareDialog reads them, showTrackInfo fills them, and onSaveInstanceState stores them so
     * the dialog's content survives recreation. showingTrackInfo is cleared when the dialog is
     * dismissed or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured in onSaveInstanceState while the
     * dialog is showing and applied again in onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata task, which is a Downloader, an AssetMetadataTask or a
     * RemoteMetadataTask. It is kept so that cancelling the progress dialog can cancel it, and it
     * is cleared when a result arrives or opening fails.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Item whose info is being fetched. Setting it before showDialog(3) is what tells
     * onPrepareDialog what to load. It is saved across recreation, and onCreate treats its
     * presence as "info was loading".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared with an item's uri in hasNewErrorHtml to choose between a fresh download and an
     * empty result. It is saved and restored with the instance state.
     */
    volatile String lastErrorHtml;

    /**
     * Builds the lowercase event name, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, passing "material" as the style key.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218680_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes treated as this screen's parents, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order. The controls stub is inflated before any button is
     * looked up, the list and its layout manager exist before a playlist is drawn, saved state is
     * read before the playlist path is chosen, and toolbar colours are applied last, once every
     * tinted view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218680_activity_title);

        // The transport controls sit in a ViewStub, so they are inflated here before the play and
        // pause lookups below could find anything.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            //set the ViewStub's layout
            stub.setLayoutResource(R.layout.music_controls);

            //set inflated view's id
            stub.setInflatedId(View.NO_ID);

            //inflate the ViewStub
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control is optional: a view missing from the layout is skipped, and onClick simply
        // never sees its id.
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

        // The recycler view is required; the calls below and several later methods use it without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // setHasFixedSize tells the RecyclerView that adapter changes never alter its own size, so
        // redraws after notifyDataSetChanged need no layout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1, so a value set earlier is kept.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getDefaultId(this);
        }

        // True when the activity is recreated while a track-info fetch was under way. It forces
        // the playlist load below to use a maximum age of 0.
        boolean trackInfoWasLoading = false;
        // The keys read here must match the ones written in onSaveInstanceState. A key that is
        // absent reads as false, null or the default given.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoWasLoading = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the restored status text back right away shows the previous title even
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingExpand = false;
        // Starts a playlist request only when the manager is idle. If a load or expansion from
        // before recreation is still running, its broadcast will deliver the playlist, and a
        // second request would compete with it.
        if (!Audio218680_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the tracks must be expanded through the manager is judged from the track
            // types and files arrays together.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218680_track_types, R.array.Audio218680_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 1 * 24 * 3600 * 1000 = 86,400,000 ms, which is passed as the saved
                // file's maximum age. When the track-info dialog was showing or loading, 0 is
                // passed instead.
                long maxAgeMillis = (!trackInfoWasLoading && !showingTrackInfo) ? 1 * 24 * 3600 * 1000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays. It takes the stored shuffle and repeat modes and records this class's
                // name and a fixed playlist id, which isSamePlaylist comparisons later rely on.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio218680/playlist_696987_633959_218680";
                expander = expander.withResources(this,
                        R.array.Audio218680_track_files,
                        R.array.Audio218680_track_titles,
                        R.array.Audio218680_track_descriptions,
                        R.array.Audio218680_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.order = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();

                // The first call creates the adapter and wires this activity as its selection and
                // context-menu listener.
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch with the manager busy, the expandable flag and refresh flag are
            // worked out here. On recreation both already came from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218680_track_types, R.array.Audio218680_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Before the menu exists this only sets refreshAnimationPending, which
            // onCreateOptionsMenu replays.
            if (Audio218680_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no text colour is known yet, so applyToolbarColors takes the accent colour from
        // the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * A playlist represents the list of songs represented by this activity. It may be saved.
     */
    private void savePlaylist() {
        // Asks the manager service to write the playlist to the JSON file named below.
        Intent intent = new Intent("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.action.SAVE",
                null, this, Audio218680_PlaylistManager.class);
        intent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.FILENAME", "Audio218680_playlist.json");

        // The playlist travels to the manager through its static holder rather than inside the
        // intent, so the holder is set before the service is started.
        Audio218680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A request recorded in refreshAnimationPending before the menu existed is replayed
            // here; startRefreshAnimation clears the flag once the item is animating.
            if (refreshAnimationPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistOrder mode = getShuffleMode();
                // Any order other than SEQUENTIAL checks the "on" entry.
                int modeId = (mode == Playlist.PlaylistOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                // Maps each repeat mode to its radio item. An unexpected value falls back to the
                // "off" item.
                switch (mode) {
                    case OFF: {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                }

                menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
            // Builds the shared text in three tiers. The first is the service's now-playing text,
            // with the stream uri appended for a remote item. The second is the playlist's current
            // item. The third is the app name. For example, a loaded remote track with text
            // "Title" yields the listening_to phrase for "Title", a space, then its uri.
            case R.id.share: {
                String currentTrack = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // Empty text and the no_track placeholder are not worth sharing, so they leave
                    // currentTrack empty.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (currentTrack.length() > 0) {
                                currentTrack += " ";
                            }
                            currentTrack += currentItem.uri;
                        }
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrack = getTrackDisplayName(playlist.getCurrentItem());
                }
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrack);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Sent as an intent to the service's own class, so the stop is handled by the
            // service's normal command path.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The scroll position is saved first, so that refreshPlaylistView can scroll back to
            // it when the expanded playlist arrives.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;  // Do not want to finish() the activity
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;  // Do not want to finish() the activity
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Always answers with the no-current-track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus status = Audio218680_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1 * 24 * 3600 * 1000L;
                loadPlaylist(maxAgeMillis);
            }
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No save is requested while the manager is already saving or expanding; an expansion
        // started by expandPlaylist already asks the manager to save afterwards.
        if (playlistExpandable && !Audio218680_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true allows the running worker to be interrupted; the task's loops also
        // stop once isCancelled reports true.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // A bind not yet connected is released too; serviceBinding is cleared, so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The blink starts again when the player connects after the next start.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping seekBar ends the progress ticker's chain at its next run. setTrackTitle looks
        // the title view up again when it is next needed.
        trackTitleView = null;
        seekBar = null;

        // This also clears refreshAnimationPending, so no stale animation is replayed when the
        // menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequestCode = -1;
        pendingPermissionItemId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionItemId != -1) {
                    applyRingtoneWithPermission(pendingPermissionRequestCode, pendingPermissionItemId);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when a fetch is under way, because onCreate takes the key's presence to mean
        // "info was loading".
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so that onPrepareDialog and
                // onSaveInstanceState can reach its child views later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so the saved state stops
                            // reporting the dialog as open.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one that starts a new load. Nothing happens if
                // no loader is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The views are filled only while the dialog is marked as showing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section (artist, album, year, status block, description)
                    // follows one rule. Heading, divider line and text are all VISIBLE with the
                    // value when it is non-empty, and all GONE otherwise, so no empty heading is
                    // left behind.
                    View artistHeadingView, artistLineView;
                    TextView artistTextView;
                    artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView, albumLineView;
                    TextView albumTextView;
                    albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    albumLineView = trackInfoView.findViewById(R.id.album_line);
                    albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView, yearLineView;
                    TextView yearTextView;
                    yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    yearLineView = trackInfoView.findViewById(R.id.year_line);
                    yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Holds the listener-status block that showTrackInfo assembles for live
                    // streams. For other items it is empty and hidden.
                    View shoutcastHeadingView, shoutcastLine;
                    TextView shoutcastTextView;
                    shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView, descriptionLine;
                    TextView descriptionTextView;
                    descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is restored by a posted runnable because it must wait for
                            // the new description text to be laid out. The offset is read when the
                            // runnable runs.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Starts the fetch for the item set by the caller. Live streams go to a
                // Downloader, asset files to an AssetMetadataTask on an opened descriptor, and
                // other items to a RemoteMetadataTask on their uri. Each result comes back through
                // the listener objects built here.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        // A live stream is downloaded only when its uri differs from
                        // lastErrorHtml. Otherwise the dialog opens at once with an empty result.
                        if (hasNewErrorHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            Downloader.Callback listener = new Audio218680_DownloadCallback(this, audioItem);

                            Downloader downloader = new Downloader(listener);
                            trackInfoLoader = downloader;
                            downloader.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener listener = new Audio218680_TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoLoader = assetTask;
                            AssetManager assetManager = getAssets();
                            try {
                                String filename = audioItem.uri;
                                // A non-empty playlist folder is prefixed: folder "music" and uri
                                // "a.mp3" open "music/a.mp3". A playlist still loading after a
                                // rotation has this screen's folder.
                                String assetFolder = playlist != null ? playlist.folder : "Audio218680/playlist_696987_633959_218680";
                                if (assetFolder != null) {
                                    if (!"".equals(assetFolder)) {
                                        filename = assetFolder + '/' + filename;
                                    }
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor. The catch below then clears the loader state
                                // and posts the error runnable instead of starting the task.
                                AssetFileDescriptor assetFd = assetManager.openFd(filename);
                                assetTask.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio218680_TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            trackInfoLoader = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no item to load, the progress dialog is removed by a posted runnable,
                    // so that removal happens after the current show call has finished.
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

            break;
        }
    }

    /**
     * Receives a metadata result and switches from the progress dialog to the info dialog. The
     * loader fields are cleared at once; the dialog swap and field updates run through the
     * handler. Artist, album and year are always blanked here, and the description comes from the
     * item.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");

                    // A null result, or one equal by reference to DownloadResult.empty(), gives
                    // just the title and an empty status block, which onPrepareDialog then hides.
                    if (result != null && result != DownloadResult.empty()) {
                        if (result.getGenre().length() > 0) {
                            // The genre goes below the item title with a blank line
                            // between: "Title", blank line, "Genre".
                            trackInfoTitle = audioItem.title + newline + newline + result.getGenre();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // An online value of 0 counts as offline. The status block lists current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = ((result.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play hands this playlist to the service and starts from the current index, or index 0
        // with no playlist. The zero startOffset makes the track begin at its start.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.sampledev.christmassongsoffline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.sampledev.christmassongsoffline.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist it moves the track itself. Otherwise only the
            // local cursor moves and the list redraws, with no playback started.
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
        } else if (viewId == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new state.
            Playlist.PlaylistOrder mode = getShuffleMode();
            if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing each new
            // mode.
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.sampledev.christmassongsoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sampledev.christmassongsoffline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if it is not running yet; the result is
            // delivered to playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.christmassongsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sampledev.christmassongsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        setupSeekBar();
    }

    /**
     * Looks the seek bar up again, since onStop drops it. It is enabled only while the service
     * holds this playlist. With a track loaded the bar's maximum is the duration, the labels are
     * filled and the ticker starts if playing; without one the bar rests at 0. Otherwise the bar
     * is disabled.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // Fills the title from the service only when the title view has not been
                    // looked up yet, as after onStop or playTrackAt dropped it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update once a second
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist. The
                        // elapsed label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Records the text first, so it is kept for saving and restoring even when no title view
     * exists yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing and while the
     * service holds this playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingOurPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it on later calls. It then
     * scrolls to the "listIndex" saved by savePlaylistPosition, which defaults to 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218680));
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

            if (pendingExpand && playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. A service paused on this same playlist is left paused; a stopped one
                // starts track 0.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
                pendingExpand = false;
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the index locally, then asks the service to play the adapter's item at that index,
     * with no start offset and autoplay off. Nothing is sent when the item or the service is
     * missing.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sampledev.christmassongsoffline.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the title view makes the next setupSeekBar fill the title from the
            // service's now-playing text.
            trackTitleView = null;

            // If the service is not bound, the play intent doubles as the bind intent and
            // onServiceConnected does the rest. Otherwise the seek bar is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // The three sound actions first need permission to write system settings, which
                // canWriteSettings reports. Without it, requestWriteSettingsPermission asks first;
                // otherwise applyRingtoneWithPermission continues with the storage permission.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(RINGTONE_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(NOTIFICATION_SOUND_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(ALARM_SOUND_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, position);
                        }
                    }
                    break;
                }
                // Shares the item's display name as plain text. An empty name falls back to the
                // app name.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackText = getTrackDisplayName(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Only records the item and opens the progress dialog; its onPrepareDialog then
                // starts the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download an item, 11 with autoplay and 12 without. The bound
                // cache service is used when present; otherwise an intent starts
                // AudioCacheService. Live streams and items that are not downloadable are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.sampledev.christmassongsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sampledev.christmassongsoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.sampledev.christmassongsoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.sampledev.christmassongsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sampledev.christmassongsoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.sampledev.christmassongsoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling works only through a bound cache service.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }
                case 15: {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }
                // Groups 16 and 17 pause or stop playback, and only when the service holds this
                // playlist and the position is playable, so a menu from another playlist cannot
                // stop the service's track.
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Acts only when the service holds this playlist and position is a
                        // playable track.
                        boolean serviceHoldsTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isPlayable(position));
                        if (serviceHoldsTrack) {
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean serviceHoldsTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isPlayable(position));
                        if (serviceHoldsTrack) {
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets a track to its start. When the service holds it, the service seeks to 0
                // and the cache progress is zeroed. Otherwise only the cache progress is zeroed,
                // if the cache service exists. The list redraws only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean serviceHoldsTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isPlayable(position));
                        if (serviceHoldsTrack) {
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound cache service, or through an intent to
                // AudioCacheService when none is bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.sampledev.christmassongsoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sampledev.christmassongsoffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Returns the base class's answer directly, skipping handled = true below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and telephony hardware when setting a ringtone. Each failed check shows its own
     * toast; success hands the item, playlist folder and type to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(final int position, final int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            } else {
                audioItem = null;
            }

            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sampledev.christmassongsoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.sampledev.christmassongsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sampledev.christmassongsoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeLabel;
    }

    /**
     * True only when the service is known, a local playlist exists, and isSamePlaylist says the
     * service holds it. Most control paths gate on this.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the manager to read the saved playlist file no older than maxAgeMillis. The answer
     * comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.action.LOAD",
                null, this, Audio218680_PlaylistManager.class);
        intent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.FILENAME", "Audio218680_playlist.json");
        intent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays passed as extras and to
     * save it afterwards. The holder gets an expander built without any resource arrays, carrying
     * only the id, load mode, stored modes and class name. PLAYLIST_EXPANDED later delivers the
     * result. The application context ties the request to no single activity.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio218680_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio218680/playlist_696987_633959_218680";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio218680_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218680_track_files);
        intent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218680_track_titles);
        intent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218680_track_descriptions);
        intent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218680_track_types);

        intent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.FILENAME", "Audio218680_playlist.json");
        intent.putExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Without a menu item yet, the request is only remembered in refreshAnimationPending, which
     * onCreateOptionsMenu replays.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Clearing the flag once the item is animating keeps onCreateOptionsMenu from starting
            // it a second time.
            refreshAnimationPending = false;
        } else {
            refreshAnimationPending = true;
        }
    }

    /**
     * Collapses the item if it exists and always clears the pending flag, so a later menu rebuild
     * does not restart the animation.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimationPending = false;
    }

    /**
     * Stores the action and position, then checks the storage permission. If missing, it shows a
     * rationale dialog whose OK button requests it, or requests it directly;
     * onRequestPermissionsResult continues. If already granted, it acts now and clears the pair.
     */
    private void applyRingtoneWithPermission(int requestCode, int position) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItemId = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pending code, which still holds requestCode
                                // unless the dialog was cancelled in between.
                                ActivityCompat.requestPermissions(Audio218680.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionItemId = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionItemId = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemId = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio218680.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE: {
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_SOUND_REQUEST_CODE: {
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_SOUND_REQUEST_CODE: {
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionItemId = -1;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playback state and current
     * index when a playlist exists. commit writes synchronously, so onPause finishes with the
     * values on disk.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Applies a repeat mode everywhere at once: the service, the local playlist, the indicator and
     * the shared preferences file that getRepeatMode reads. A toast follows only when a non-empty
     * message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.sampledev.christmassongsoffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF when none is stored. The stored text must be a
     * RepeatMode name, as valueOf throws IllegalArgumentException otherwise. The playlist and
     * service fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.sampledev.christmassongsoffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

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
     * OFF shows the plain repeat icon in the muted colour. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both finally tinted with accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        switch (mode) {
            case OFF: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the order on the local playlist and shuffles it for SHUFFLE. The service's playlist
     * gets the same order; it is shuffled separately only when no local playlist exists or
     * hasSameTracks says it differs from the local one. The mode is then stored and shown.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMessage) {
        if (playlist != null) {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;

            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.sampledev.christmassongsoffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Works like getRepeatMode: the stored name, SEQUENTIAL by default, must be a PlaylistOrder
     * name or valueOf throws.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences prefs = getSharedPreferences("com.sampledev.christmassongsoffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
            mode = Playlist.PlaylistOrder.valueOf(modeString);
        }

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
     * SHUFFLE only changes the tint and keeps whatever icon is showing; the other branches also
     * reset the icon.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Decides the two tints, then applies them. With textColor -1 the accent comes from the
     * toolbar theme when one is set; otherwise textColor is the accent. shuffleRepeatColor starts
     * equal to the accent and is replaced by the theme's icon colour when a toolbar theme exists.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getToolbarColor(ThemeUtils.resolveToolbarTheme(this, toolbarTheme));
            }
        } else {
            accentColor = textColor;
        }

        shuffleRepeatColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            shuffleRepeatColor = ThemeUtils.getToolbarIconColor(ThemeUtils.resolveToolbarTheme(this, toolbarTheme), accentColor);
        }

        ImageView imageView;

        // Transport buttons and time and title text get the accent; the shuffle and repeat
        // indicators get shuffleRepeatColor.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only with a cache service present and a non-empty uri whose cache path exists on disk.
     * It takes the activity as a parameter so CacheCheckTask can call it.
     */
    private boolean isCachedFile(Audio218680 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so this
     * always returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone. A missing TelephonyManager is treated as having
     * one.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // If the service's playlist does not match the local one and isSamePlaylist says
                // it is another playlist entirely, nothing is handed over. Otherwise the service's
                // current index is kept when it still points at the service's current item, and is
                // searched for in the loaded playlist otherwise.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // For example, a service index of 3 whose item now sits at 5 in the loaded
                    // playlist gives 5. The search is by item first, then by uri. If nothing is
                    // found, the loaded playlist's own index stays as it is.
                    if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = loadedPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = loadedPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(newIndex)) {
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied so the list rows show what the service is
                // really doing.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service always ends up with the loaded playlist and a zero start offset. With no
            // service playlist this happens without any index search.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startOffset = 0;
        }
    }

    private String getTrackDisplayName(AudioItem track) {
        String trackText = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackText = trackTitle;

                String trackAlbum = track.album;
                String trackArtistName = track.artist;
                String trackYear = track.year;

                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtistName = (trackArtistName != null && trackArtistName.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasAlbum || hasArtistName || hasYear) {
                    String albumArtist = "";
                    if (hasArtistName) {
                        albumArtist = trackArtistName;
                        if (hasAlbum) {
                            albumArtist += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            albumArtist += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        albumArtist = trackAlbum;
                        if (hasYear) {
                            albumArtist += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        albumArtist = trackYear;
                    }

                    trackText += " (" + albumArtist + ")";
                }

                if (track.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += track.uri;
                }
            } else {
                if (track.uri != null && track.uri.length() > 0) {
                    trackText = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    private boolean hasNewErrorHtml(String html) {
        return (html != null && !html.equals(lastErrorHtml));
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionItemId = itemId;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemId = -1;
                        break;
                    }
                    default: {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionItemId = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingPermissionItemId = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service is taken from the reference held by the local binder.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // The seek bar is set up first, so the pause state and labels match the service right
            // away.
            setupSeekBar();

            // A paused service makes the time label blink.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // A service with no playlist, or an empty one, is given the local playlist with
            // autoplay off. When both name the same playlist the activity adopts the service's
            // instance and hands it to the adapter, so both share one cursor and state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                if (pendingExpand) {
                    playTrackAt(0);
                    pendingExpand = false;
                }
            }

            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared, which lets playTrackAt and onStart bind again;
            // audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.requestCache("Audio218680_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Reacts to the manager's broadcasts: LOADED and EXPANDED adopt the new playlist, NOT_LOADED
     * triggers an expansion, ERROR may stop the refresh animation, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist;

                // samePlaylist is decided before playlist is replaced. A service with no playlist,
                // or one still holding the old local playlist, counts as the same. Without a
                // service it is false, which also keeps the audioService calls below from running
                // on null.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                } else {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();

                // The manager leaves its result in its static holder. The stored shuffle and
                // repeat modes override whatever the loaded playlist carried.
                Playlist loadedPlaylist = Audio218680_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    // The seek bar and blink are brought back, since the service may already be
                    // paused on this playlist.
                    setupSeekBar();
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                }
            } else if ("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                } else {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();

                Playlist loadedPlaylist = Audio218680_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // The animation stops even when the holder was empty.
                stopRefreshAnimation();
            } else if (!"com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.sampledev.christmassongsoffline.Audio218680.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.sampledev.christmassongsoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // An unknown status name is ignored, as any app may send this broadcast.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Only a failed expansion stops the refresh animation; other statuses are left
                    // alone.
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // another screen's playback cannot change these controls.
            if (isPlayingOurPlaylist()) {
                if ("com.sampledev.christmassongsoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.sampledev.christmassongsoffline.extra.STATE");
                    intent.getIntExtra("com.sampledev.christmassongsoffline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name, as valueOf throws otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the pause button, stops the blink and rewinds the bar
                        // and label to zero before the new track starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // setupSeekBar re-reads the duration and position and starts the
                            // ticker.
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }
                        // The time label starts blinking while paused.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        // Resets the bar and label to zero and shows play. A title other than the
                        // no_track text is blanked.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            // Only Paused makes the time label blink.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // The list redraws after any state change, so the rows show the current state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sampledev.christmassongsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int seekPosition = intent.getIntExtra("com.sampledev.christmassongsoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.sampledev.christmassongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.sampledev.christmassongsoffline.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no_track string. A real text is blanked
                    // when the service is stopped while a title other than no_track is on show.
                    // For example, a stopped service announcing "Title" over a showing title
                    // leaves the title blank.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.sampledev.christmassongsoffline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.sampledev.christmassongsoffline.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a broadcast with no message leaves the
                    // title unchanged.
                    String errorMessage = intent.getStringExtra("com.sampledev.christmassongsoffline.extra.ERROR_MESSAGE");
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

    /**
     * Background pass that brings the cache records for every playlist item in line with the disk
     * and with playback. The result tells onPostExecute whether any record changed and the list
     * needs a redraw.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio218680 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with an empty
                    // item instead of the service's current one.
                    AudioItem currentAudioItem = isPlayingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every item, so cancelling the task stops the
                    // scan early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSameAudioItem = audioItem.isSameTrack(currentAudioItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // The downloaded flag survives only when cacheEnabled is on
                                    // and the file is still on disk. With cacheEnabled off, every
                                    // downloaded entry is reset to not downloaded.
                                    boolean hasFile = cacheEnabled && isCachedFile(activity, uri);
                                    if (!hasFile) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With autoDownloadEnabled on, QUEUED items that are cacheable and
                                // not live are queued again without autoplay.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.source.isLiveStream()) {
                                            activity.audioCacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!(isPlayingOurPlaylist && isSameAudioItem)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            // Any other state leaves the record as it is.
                            if (isPlayingOurPlaylist && isSameAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked, using the same rule
                    // as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = cacheEnabled && isCachedFile(activity, uri);
                                    if (!hasFile) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            boolean changed = ((Boolean) result).booleanValue();
            // The list is redrawn only when a record actually changed and the task was not
            // cancelled.
            if (!isCancelled() && changed) {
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
