/*
 * Tests the "Track info" lookup on each of three screens. A test builds a row's context menu,
 * picks the item, and polls until a dialog other than the progress dialog is showing, then reads
 * its fields. Tags of bundled files come from ShadowMediaMetadataRetriever under the
 * "asset@offset" key that setUp makes the data source produce. Remote songs and stream status
 * pages come from a local HttpServer. The test thread and the server's handler thread share
 * statusPage, gate and statusRequests, which let a test swap the page, hold status replies and
 * count them. The ShadowManagedDialogs shadow lets the info dialog be prepared again and brought
 * back after a recreate.
 */
package com.raltelio.christmassongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * On the three screens: a row's "Track info" lookup, its progress dialog
 * and the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
// The package list (no such package) gives these tests a Robolectric sandbox of their own. In one
// shared with other tests, the support library's Activity subclasses keep the ShadowActivity those
// tests bound them to (Robolectric renews only Activity's own binding), and showDialog then fails
// with a ClassCastException.
@Config(shadows = ShadowManagedDialogs.class, instrumentedPackages = "com.raltelio.christmassongsoffline.trackinfo")
public class TrackInfoTest {

    /**
     * Every test repeats its checks on each of these screens in turn.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(Audio218671.class, Audio218680.class, Audio218695.class);
    /**
     * The expected stream title and status text are joined with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    /** A Shoutcast server's status page, as far as it matters here. */
    private static final String STATUS_PAGE = "<html><body><table>"
            + "<tr><td>Server Status: </td><td><b>Server is currently up and public.</b></td></tr>"
            + "<tr><td>Stream Status: </td><td><b>Stream is up at 128 kbps with <B>5 of 100 listeners (3 unique)</b></b></td></tr>"
            + "<tr><td>Listener Peak: </td><td><b>9</b></td></tr>"
            + "<tr><td>Stream Genre: </td><td><b>Carols</b></td></tr>"
            + "</table></body></html>";

    /**
     * Created only by serve and stopped in tearDown.
     */
    private HttpServer server;
    /**
     * The test thread writes it and the server's handler thread reads it, hence volatile.
     */
    private volatile String statusPage = STATUS_PAGE;
    /**
     * While null, status replies go out at once. Once set, each status request waits for its
     * countDown, up to 10 s.
     */
    private volatile CountDownLatch gate;
    /**
     * Counts requests for every path except /song.mp3, that is, status page fetches.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp() {
        // the host's part: the retriever knows a bundled file by where it starts in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        // Tests that never call serve leave the server null.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoShowsTheBundledFilesTagsAndTheDescription() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            PlayerHost host = new PlayerHost();
            Activity screen = host.open(type).get();
            // The screen's playlist is read from its private field by name.
            Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
            // Only row 0 gets tags; row 1 stays untagged to check the fallback to the playlist's
            // own data.
            tag(screen, playlist, 0);

            pickTrackInfo(screen, 0);
            // Just after the pick, before the host runs anything, the latest dialog is a showing
            // ProgressDialog.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            Dialog info = awaitInfo(host);
            assertEquals("Jingle Bells", text(info, R.id.title_text));
            assertEquals("The Carollers", text(info, R.id.artist_text));
            assertEquals("Winter Songs", text(info, R.id.album_text));
            assertEquals("1999", text(info, R.id.year_text));
            assertEquals(playlist.getItem(0).description, text(info, R.id.description_text));
            assertFalse(shown(info, R.id.shoutcast_heading));
            close(info);

            // a file without tags
            pickTrackInfo(screen, 1);
            info = awaitInfo(host);
            // An untagged file shows the playlist title. The screen's name labels the failure
            // message.
            assertEquals(type.getSimpleName(), playlist.getItem(1).title, text(info, R.id.title_text));
            for (int id : new int[]{R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_text,
                    R.id.year_text, R.id.shoutcast_text}) {
                assertFalse(shown(info, id));
            }
            assertEquals(playlist.getItem(1).description, text(info, R.id.description_text));
        }
    }

    @Test
    public void aLookupCanFailOrBeCancelledAndItsDialogSurvivesRotation() throws Exception {
        // One server serves all three screens' lookups.
        String address = serve();
        for (Class<? extends Activity> type : SCREENS) {
            PlayerHost host = new PlayerHost();
            ActivityController<? extends Activity> controller = host.open(type);
            Activity screen = controller.get();
            tag(screen, ReflectionHelpers.<Playlist>getField(screen, "playlist"), 0);

            pickTrackInfo(screen, 0);
            awaitInfo(host);
            // Recreating the activity after the info appears must bring the dialog back with the
            // same content. host.run lets the new screen finish binding.
            controller.recreate();
            host.run();
            screen = controller.get();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("Jingle Bells", text(info, R.id.title_text));
            assertEquals("The Carollers", text(info, R.id.artist_text));
            assertEquals(ReflectionHelpers.<Playlist>getField(screen, "playlist").getItem(0).description,
                    text(info, R.id.description_text));
            close(info);

            // a rotation while the lookup runs, before the second screen has loaded its playlist again
            pickTrackInfo(screen, 0);
            controller.recreate();
            screen = controller.get();
            info = awaitInfo(host);
            assertEquals(screen, info.getOwnerActivity());
            assertEquals("Jingle Bells", text(info, R.id.title_text));
            close(info);

            // the track's file cannot be opened: the first screen shows the info without tags, the others a toast
            ReflectionHelpers.<Playlist>getField(screen, "playlist").folder = "missing";
            pickTrackInfo(screen, 0);
            host.run();
            if (type == Audio218671.class) {
                info = ShadowDialog.getLatestDialog();
                assertTrue(info.isShowing());
                assertEquals(ReflectionHelpers.<Playlist>getField(screen, "playlist").getItem(0).title,
                        text(info, R.id.title_text));
                assertFalse(shown(info, R.id.artist_text));
                close(info);
            } else {
                assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            }

            // a stream whose page comes only after the lookup was cancelled
            gate = new CountDownLatch(1);
            use(screen, new Playlist("test", "Test", Arrays.asList(
                    new AudioItem("Xmas radio", address + "/stream", "", StreamType.STREAM))));
            pickTrackInfo(screen, 0);
            // Cancelling the progress dialog must cancel the task and clear the screen's task
            // field.
            TrackInfoTask<?, ?> task = runningTask(screen);
            ShadowDialog.getLatestDialog().cancel();
            host.run();
            assertTrue(task.isCancelled());
            assertNull(runningTask(screen));
            // Releases the reply, then polls every 10 ms, running the host so the task's
            // completion steps run. The late result must not open a dialog.
            gate.countDown();
            while (task.getStatus() != AsyncTask.Status.FINISHED) {
                host.run();
                Thread.sleep(10);
            }
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void aRemoteItemsTagsAndAStreamsStatusFillTheDialogAndABadPageIsNotFetchedAgain() throws Exception {
        String address = serve();
        for (Class<? extends Activity> type : SCREENS) {
            PlayerHost host = new PlayerHost();
            Activity screen = host.open(type).get();
            // Both rows point at the local server: a tagged song and a stream status page.
            use(screen, new Playlist("test", "Test", Arrays.asList(
                    new AudioItem("Remote song", address + "/song.mp3", "From the web.", StreamType.REMOTE),
                    new AudioItem("Xmas radio", address + "/stream", "Carols all day.", StreamType.STREAM))));

            pickTrackInfo(screen, 0);
            Dialog info = awaitInfo(host);
            // These values come from the ID3 frames that taggedSong writes.
            assertEquals("Silent Night", text(info, R.id.title_text));
            assertEquals("Choir", text(info, R.id.artist_text));
            assertEquals("Carols", text(info, R.id.album_text));
            assertEquals("1998", text(info, R.id.year_text));
            assertEquals("From the web.", text(info, R.id.description_text));
            close(info);

            // The counter is reset so the final count covers only the status lookups below.
            statusPage = STATUS_PAGE;
            statusRequests.set(0);
            pickTrackInfo(screen, 1);
            info = awaitInfo(host);
            // The stream's genre follows its title after a blank line.
            assertEquals("Xmas radio" + NL + NL + "Carols", text(info, R.id.title_text));
            // Numbers from STATUS_PAGE: 5 current listeners, 3 unique, a peak of 9, a maximum of
            // 100 and 128 kbps.
            assertEquals(screen.getString(R.string.metadata_status_online) + NL
                    + screen.getString(R.string.metadata_current_listeners, 5, 3) + NL
                    + screen.getString(R.string.metadata_peak_listeners, 9) + NL
                    + screen.getString(R.string.metadata_max_listeners, 100) + NL
                    + screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
            assertEquals("Carols all day.", text(info, R.id.description_text));
            close(info);

            // a page without a status: only the title, and the page is not asked for again
            statusPage = "<html><body>It works!</body></html>";
            for (int i = 0; i < 2; i++) {
                pickTrackInfo(screen, 1);
                info = awaitInfo(host);
                assertEquals("Xmas radio", text(info, R.id.title_text));
                assertFalse(shown(info, R.id.shoutcast_heading));
                close(info);
            }
            // 2 = one fetch for the good page plus one for the first pick of the bad page. The
            // second pick of the bad page fetches nothing.
            assertEquals(type.getSimpleName(), 2, statusRequests.get());
        }
    }

    // a status page of a stream that is down reads as offline
    @Test
    public void aStreamThatIsDownIsOffline() {
        // A "currently down" page still parses: online is 0 and the peak of 3 is kept.
        DownloadResult down = DownloadResult.parse("<b>Stream is currently down.</b> Listener Peak: <b>3</b>");
        assertNotNull(down);
        assertEquals(0, down.online);
        assertEquals(3, down.peakListeners);
    }

    /** Gives the screen's first row's bundled file its tags. */
    private static void tag(Activity screen, Playlist playlist, int position) throws Exception {
        // The key must match setUp's transform, so it is built from where the asset starts in the
        // package. The descriptor is closed once the offset is read.
        AssetFileDescriptor file = screen.getAssets().openFd(playlist.folder + "/" + playlist.getItem(position).uri);
        String source = "asset@" + file.getStartOffset();
        file.close();
        // Registers the four tags under that key, so the retriever reports them for this file.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Jingle Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Carollers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Winter Songs");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /** Long-presses the row, as far as building its context menu, and picks "Track info". */
    private static void pickTrackInfo(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // measure(0, 0) is an UNSPECIFIED spec for both sides. Without the layout no view holders
        // exist and findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // The row builds its context menu into this builder as a long press would, but nothing is
        // shown.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The item is found by its title text, and the selection goes straight to the screen's
            // onContextItemSelected.
            if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no Track info item");
    }

    /** Waits for the lookup and returns the info dialog it opens. */
    private static Dialog awaitInfo(PlayerHost host) throws InterruptedException {
        // Up to 1000 tries 10 ms apart, about 10 s. Each try runs the host so posted results are
        // delivered.
        for (int i = 0; i < 1000; i++) {
            host.run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing progress dialog, or a closed dialog, means the lookup is not done yet.
            if (!(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    private static TrackInfoTask<?, ?> runningTask(Activity screen) throws IllegalAccessException {
        // Takes the first declared field whose type is exactly TrackInfoTask, whatever its name.
        for (Field field : screen.getClass().getDeclaredFields()) {
            if (field.getType() == TrackInfoTask.class) {
                field.setAccessible(true);
                return (TrackInfoTask<?, ?>) field.get(screen);
            }
        }
        throw new AssertionError("no task field");
    }

    private static void use(Activity screen, Playlist playlist) {
        // The screen's field and the list adapter both get the playlist, so the rows and the
        // lookup see the same items.
        ReflectionHelpers.setField(screen, "playlist", playlist);
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).setPlaylist(playlist);
    }

    private static void close(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Serves a tagged song at /song.mp3 and the status page at the server's root. */
    private String serve() throws Exception {
        final byte[] song = taggedSong();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = song;
            // Any other path is treated as the status page: counted, held at the gate, then sent.
            if (!exchange.getRequestURI().getPath().equals("/song.mp3")) {
                statusRequests.incrementAndGet();
                awaitGate();
                body = statusPage.getBytes(StandardCharsets.ISO_8859_1);
            }
            // A fixed-length reply with the body's exact size.
            exchange.sendResponseHeaders(200, body.length);
            try {
                exchange.getResponseBody().write(body);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void awaitGate() {
        try {
            // After the 10 s timeout await returns and the page is sent anyway.
            if (gate != null) {
                gate.await(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** An ID3v2.3 tag (title, artist, album, year), then a few bytes standing for the audio. */
    private static byte[] taggedSong() {
        // Each ID3v2.3 frame is a 4-byte id, a 4-byte size and 2 flag bytes, then an encoding byte
        // of 0 and the text. The size counts that encoding byte, so "Choir" gives a size of 6.
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TIT2", "Silent Night"}, {"TPE1", "Choir"}, {"TALB", "Carols"}, {"TYER", "1998"}};
        for (String[] tag : tags) {
            byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
            frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
            frames.write(new byte[]{0, 0, 0, (byte) (text.length + 1), 0, 0, 0}, 0, 7);
            frames.write(text, 0, text.length);
        }
        // Twenty zero bytes of padding after the frames, counted in the tag size.
        frames.write(new byte[20], 0, 20);
        int size = frames.size();
        ByteArrayOutputStream song = new ByteArrayOutputStream();
        // The header is "ID3", version 3.0, no flags and a four-byte size with 7 bits per byte.
        // The frames here total 23 + 16 + 17 + 15 + 20 = 91, so the last two bytes are 0 and 91.
        song.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)}, 0, 10);
        song.write(frames.toByteArray(), 0, size);
        // Zero bytes after the tag play the part of the audio.
        song.write(new byte[256], 0, 256);
        return song.toByteArray();
    }
}
