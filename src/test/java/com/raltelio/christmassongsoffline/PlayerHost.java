package com.raltelio.christmassongsoffline;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the player tests, what the system does on a device: every MediaPlayer data
 * source gets a duration, the one audio service the screens bind is created, and the start
 * commands the app sends reach that service or the playlist managers.
 */
final class PlayerHost {

    static final int DURATION = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    private final ServiceController<? extends AudioService> controller;

    PlayerHost(Class<? extends AudioService> type, final ShadowMediaPlayer.MediaInfo info) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> info);
        controller = Robolectric.buildService(type).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
    }

    PlayerHost() {
        this(AudioService.class, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /**
     * Ends the service, as the system does once no screen is bound and playback has stopped.
     */
    void destroy() {
        controller.destroy();
    }

    /**
     * Runs the main looper and delivers the started services' commands until none is left.
     */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type.isInstance(service)) {
                    service.onStartCommand(intent, 0, 0);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the given time pass, with the player running.
     */
    void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /**
     * Sends a start command to the service, as a screen or the notification does.
     */
    void send(String action, Intent extras) {
        app.startService(new Intent(extras).setAction(action).setClass(app, service.getClass()));
        run();
    }

    /**
     * The playlist the first screen builds from its arrays.
     */
    Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "Audio218671/playlist_696987_633959_218671";
        return expander.withResources(app, R.array.Audio218671_track_files, R.array.Audio218671_track_titles,
                R.array.Audio218671_track_descriptions, R.array.Audio218671_track_types).build();
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        run();
        return controller;
    }

    void tapRow(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
