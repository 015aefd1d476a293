/*
 * Makes a track the default ringtone, notification or alarm sound from a row's context menu on
 * each of the three screens. The flow goes from the write-settings dialog and the system settings
 * screen, through the storage rationale and the permission request, to SetRingtoneService, its
 * broadcast and the media store entry it leaves. Other tests cover refusing each permission step,
 * the checks that end in a toast, and a file the service cannot copy. The context menu appears as
 * an alert dialog listing MenuItems; the helpers long-press a row, read the group ids of its
 * entries and click an entry by group, then idle the main looper so the screen's posted work runs.
 */
package com.raltelio.christmassongsoffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Set as ringtone, notification or alarm sound from a row's context menu, on the three screens
 * and SetRingtoneService's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Package-visible so other tests can open the same screens by index.
     */
    static final Class<?>[] SCREENS = {Audio218671.class, Audio218680.class, Audio218695.class};
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();

    // the screen i uses menu group i + 1, so the three types are covered once each
    @Test
    public void aTrackBecomesTheDefaultSoundAfterTheSettingsAndStorageSteps() throws IOException {
        // The three arrays line up by index: entry i is the sound type, the folder and the media
        // store flag column that group i + 1 must produce.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < SCREENS.length; i++) {
            PlayerHost host = new PlayerHost();
            ActivityController<? extends Activity> controller = open(host, i);
            Activity screen = controller.get();
            // Write settings are refused and storage is mounted but denied with a rationale, so
            // the choice has to pass both dialogs before anything starts.
            setWriteSettings(false);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(app).denyPermissions(STORAGE);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            // Taken before the flow so the media store row and the copied bytes can be compared
            // with it at the end.
            AudioItem item = item(screen, 0);

            choose(screen, 0, i + 1);
            assertEquals(app.getString(R.string.write_settings_permission_request), dialogMessage());
            clickDialog(BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // The settings screen is opened for this package, with a data string of
            // package:<name>.
            assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

            // the user allows it on the system screen and comes back
            setWriteSettings(true);
            // The app op was switched to allowed just before, so the permission already holds when
            // the screen gets this result; idle lets the second dialog appear.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
            idle();
            assertEquals(app.getString(R.string.file_save_permission_request), dialogMessage());
            clickDialog(BUTTON_POSITIVE);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
            // Granted before the callback, so a permission check inside onRequestPermissionsResult
            // also passes.
            shadowOf(app).grantPermissions(STORAGE);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});

            // peek leaves the intent queued; host.run then builds SetRingtoneService as an
            // IntentService and handles it.
            assertEquals(SetRingtoneService.class.getName(),
                    shadowOf(app).peekNextStartedService().getComponent().getClassName());
            host.run();
            assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast());
            boolean heard = false;
            for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(
                    new Intent(SetRingtoneService.RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT))) {
                // The receiver counts only if its class is nested in this screen, so each screen
                // must register its own receiver for RINGTONE_SET with the default category.
                heard |= receiver.getClass().getEnclosingClass() == SCREENS[i];
            }
            assertTrue(heard);
            // Asset folder of the screen, for example Audio218680/playlist_696987_633959_218680.
            String asset = SCREENS[i].getSimpleName() + "/playlist_696987_633959_" + SCREENS[i].getSimpleName().substring(5);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default URI for the type must point at a media store row; try-with-resources
            // closes the cursor.
            try (Cursor entry = app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(entry.moveToFirst());
                assertEquals(item.uri, entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                // The trailing slash of RELATIVE_PATH is removed before comparing, so Alarms/
                // matches Environment.DIRECTORY_ALARMS.
                assertEquals(folders[i], entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                        .replaceAll("/$", ""));
                assertEquals(item.title, entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(flags[i])));
            }
            // The stored sound must hold the same bytes as the asset it was copied from.
            assertArrayEquals(app.getAssets().open(asset + "/" + item.uri).readAllBytes(),
                    app.getContentResolver().openInputStream(sound).readAllBytes());
            // Takes the screen through pause, stop and destroy before the next screen opens.
            controller.pause().stop().destroy();
        }
    }

    // refusing the settings step or the storage permission starts nothing
    @Test
    public void refusingAPermissionStepSetsNothing() {
        for (int i = 0; i < SCREENS.length; i++) {
            PlayerHost host = new PlayerHost();
            ActivityController<? extends Activity> controller = open(host, i);
            Activity screen = controller.get();
            // Cleared first, so the null below reflects only this choice.
            shadowOf(app).clearNextStartedActivities();
            setWriteSettings(false);
            choose(screen, 0, 3);
            // Declining the write-settings dialog must not open the settings screen.
            clickDialog(BUTTON_NEGATIVE);
            assertNull(shadowOf(screen).getNextStartedActivityForResult());

            setWriteSettings(true);
            shadowOf(app).denyPermissions(STORAGE);
            // Settings are allowed and no rationale is set in this test, so the storage request is
            // made right after the choice.
            choose(screen, 0, 2);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(2, request.requestCode);
            // Denying the storage permission must leave no started service.
            screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertNull(shadowOf(app).peekNextStartedService());
            controller.pause().stop().destroy();
        }
    }

    // a file the service cannot copy ends in ERROR and leaves the default sound alone
    @Test
    public void aTrackThatCannotBeCopiedBroadcastsError() {
        // A track whose file is not in that asset folder, so the service cannot copy it.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("Gone", "gone.ogg", "", StreamType.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio218671/playlist_696987_633959_218671")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        assertEquals(SetRingtoneService.ERROR, lastBroadcast());
        // ALARM_ALERT stays unset after the failed copy.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void theChecksBeforeSettingShowTheirToastAndStartNothing() {
        for (int i = 0; i < SCREENS.length; i++) {
            PlayerHost host = new PlayerHost();
            ActivityController<? extends Activity> controller = open(host, i);
            Activity screen = controller.get();
            // Granted up front so that each check below is reached and fails only on its own
            // condition.
            shadowOf(app).grantPermissions(STORAGE);

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            // Group 2 is the notification choice, so the toast names the notification sound.
            choose(screen, 0, 2);
            assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
                    app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // Changes the object the adapter returns, so the screen sees row 0 as a live stream.
            item(screen, 0).source = StreamType.STREAM;
            choose(screen, 0, 3);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());

            // the phone radio goes while the menu is open; a menu opened later has no ringtone entry
            assertTrue(openMenu(screen, 1).contains(1));
            // The phone type changes after the menu already listed group 1, so the check at click
            // time shows the wifi toast.
            shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            clickMenu(1);
            assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            // A menu built now leaves out group 1.
            assertFalse(openMenu(screen, 1).contains(1));
            shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

            // None of the checks above started SetRingtoneService.
            assertNull(shadowOf(app).peekNextStartedService());
            controller.pause().stop().destroy();
        }
    }

    static ActivityController<? extends Activity> open(PlayerHost host, int screen) {
        return host.open(SCREENS[screen].asSubclass(Activity.class));
    }

    static AudioItem item(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Reads the item straight from the screen's PlaylistAdapter.
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /**
     * Long-presses the row and returns the groups of the context menu it opens.
     */
    static List<Integer> openMenu(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // Layout gives the row a view holder to long-press.
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        return openMenuGroups();
    }

    /**
     * Taps the entry of the given group in the open context menu.
     */
    static void clickMenu(int group) {
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The entry is found by its group id, since its position depends on which entries the menu
        // holds.
        entries.performItemClick(null, openMenuGroups().indexOf(group), 0);
        idle();
    }

    private static List<Integer> openMenuGroups() {
        ListAdapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            // Each adapter item is a MenuItem; group ids are collected in display order.
            groups.add(((MenuItem) entries.getItem(i)).getGroupId());
        }
        return groups;
    }

    static void choose(Activity screen, int position, int group) {
        openMenu(screen, position);
        clickMenu(group);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The cast gives access to the dialog's buttons; the looper is idled after the click so the
     * next step runs.
     */
    private static void clickDialog(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private void setWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app op for this uid and package; refusal is MODE_ERRORED.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The action of the service's last broadcast. */
    private String lastBroadcast() {
        String action = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts from SetRingtoneService count; the last one wins, and the result is
            // null if there is none.
            if (sent.getAction().startsWith("com.sampledev.christmassongsoffline.SetRingtoneService.")) {
                action = sent.getAction();
            }
        }
        return action;
    }
}
