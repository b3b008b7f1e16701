/*
 * Checks the "Track info" entry of the Audio44158 and Audio44160 playlist screens against a local
 * HttpServer that serves a status page at /7.html and counts its requests. The tests change page
 * and status mid-test to provoke failures. Each test saves a playlist, opens the screen, and
 * builds a row's context menu as a long-press would. It then reads the visible texts of the latest
 * dialog, joined by '|'. The failure codes -1, -2 and -3 are checked both on ShoutcastStatusTask
 * directly and through the screens, as are skipping a stream whose lookup failed, cancelling the
 * progress dialog, and rotation. ManagedDialogs hands the dialog calls back to Activity so that
 * dialogs are saved and restored on recreate.
 */
package fr.norvivan.satan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {

    /**
     * The host's part: Android's own managed dialogs (prepared on every showDialog, saved and
     * restored with the activity), which Robolectric's ShadowActivity replaces with a simpler map.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The shadowed activity, on which the Direct reflector calls Activity's own methods.
         */
        @RealObject Activity real;

        /**
         * Each override forwards to the framework body instead of the simpler map ShadowActivity
         * keeps; the last test's check that both dialogs survive recreate depends on this.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, real).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Direct.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, real).removeDialog(id);
        }
    }

    /**
     * direct = true makes the reflector run the real method bodies past any shadow, so the
     * forwarding does not loop back into ManagedDialogs.
     */
    @ForType(value = Activity.class, direct = true)
    interface Direct {
        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }

    /**
     * Read as current listeners, online flag, peak, max, unique, bitrate, then the song (commas
     * kept): 3, 1, 12, 100, 5 and 128 give ONLINE, and "Night, Song, Live" becomes the title's
     * second line.
     */
    private static final String PAGE = "<html><body>3,1,12,100,5,128,Night, Song, Live</body></html>";
    private static final String ONLINE = "Stream is online\nListeners: 3 (unique: 5)\nPeak listeners: 12\n"
            + "Max listeners: 100\nBitrate: 128 kbps";

    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread reads page and status and writes hits, while
     * the test thread changes and checks them.
     */
    private volatile int hits, status = 200;
    private volatile String page = PAGE;

    @Before
    public void serveStatusPage() throws Exception {
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Only status-page requests are counted; the stream and file addresses are never
            // served here.
            hits++;
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            // The page body is sent even with a 404, so the -3 case depends on the status code
            // alone.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Opens a screen on a saved playlist of these items (the screen loads it, fresh). */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen, AudioItem... items) throws Exception {
        Host.start();
        String name = screen.getSimpleName();
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(items)));
        playlist.id = screen.getName();
        // substring(5) keeps what follows "Audio", e.g. Audio44160 gives
        // "Audio44160/playlist_370793_266178_44160".
        playlist.name = playlist.folder = name + "/playlist_370793_266178_" + name.substring(5);
        // The playlist is saved before the activity is built, because the screen loads it on
        // creation.
        new Playlist.PlaylistFile(playlist).save(RuntimeEnvironment.getApplication(), name + "_playlist.json");
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        Host.pump();
        return controller;
    }

    /** Long-presses a row and chooses "Track info". */
    private static void trackInfo(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        Host.row(screen, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only an item in group 6 with this exact title is chosen; the test fails if the row's
            // menu has none.
            if (item.getGroupId() == 6 && "Track info".equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                // Pumping after the selection lets the progress dialog, info dialog or toast
                // appear before the caller looks.
                Host.pump();
                return;
            }
        }
        fail("no Track info entry");
    }

    /** The visible texts of the dialog shown last, or "" when it is not showing. */
    private static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? shown(dialog.getWindow().getDecorView()) : "";
    }

    /**
     * Each visible TextView, buttons included, adds its text and a '|', in depth-first order; e.g.
     * "Track info|Bell|Description|A bell|OK|".
     */
    private static String shown(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('|');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.append(shown(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    /**
     * Assumes the latest dialog is an AlertDialog; pumping lets it close before the next lookup.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
    }

    /**
     * Binds a free port and closes it again, giving an address to which the no-connection case
     * (-2) can be driven.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void audio44160ShowsAStreamsStatusAndAFilesTags() throws Exception {
        // tone.wav and broken.wav are never served; their tags and their failure come only from
        // ShadowMediaMetadataRetriever.
        String file = base + "/tone.wav", broken = base + "/broken.wav", refused = "http://127.0.0.1:" + closedPort() + "/s";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));
        Audio44160 screen = open(Audio44160.class,
                new AudioItem("Radio", "On air", base + "/stream", AudioItem.SourceType.LIVE_STREAM),
                new AudioItem("Tone", "A tone", file, AudioItem.SourceType.REMOTE_FILE),
                new AudioItem("Gone", "Not shipped", "missing.wav", AudioItem.SourceType.ASSET),
                new AudioItem("Broken", "Bad file", broken, AudioItem.SourceType.REMOTE_FILE),
                new AudioItem("Silent", "Offline radio", refused, AudioItem.SourceType.LIVE_STREAM)).get();

        trackInfo(screen, 0);
        // A stream's title gains the song after a blank line, and a "Stream" section holds the
        // ONLINE text.
        assertEquals("Track info|Radio\n\nNight, Song, Live|Stream|" + ONLINE + "|Description|On air|OK|", shown());
        ok();
        trackInfo(screen, 1);
        assertEquals("Track info|Tone|Artist|The Band|Album|First Album|Year|1999|Description|A tone|OK|", shown());
        ok();
        // An asset that cannot be opened: the track's own data.
        trackInfo(screen, 2);
        assertEquals("Track info|Gone|Description|Not shipped|OK|", shown());
        ok();
        // A file whose lookup fails: no dialog, a toast.
        trackInfo(screen, 3);
        assertEquals("", shown());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // No connection (-2): the dialog opens with the track's own data and the uri is not kept.
        trackInfo(screen, 4);
        assertEquals("Track info|Silent|Description|Offline radio|OK|", shown());
        assertNull(screen.lastFailedUri);
        ok();
        // The status page gone (-3): the track's own data, and the next request skips the lookup.
        status = 404;
        trackInfo(screen, 0);
        assertEquals("Track info|Radio|Description|On air|OK|", shown());
        ok();
        status = 200;
        trackInfo(screen, 0);
        assertEquals("Track info|Radio|Description|On air|OK|", shown());
        assertEquals(2, hits);
    }

    @Test
    public void audio44158ShowsAStreamsStatusThenSkipsAStreamWhosePageIsUnreadable() throws Exception {
        String stream = base + "/stream", file = base + "/tone.wav";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        // The bitrate tag 192000 is shown as "Bitrate: 192 kbps", divided by 1000.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        Audio44158 screen = open(Audio44158.class,
                new AudioItem("Bell", "A bell", "bell_tone.wav", AudioItem.SourceType.ASSET),
                new AudioItem("Radio", "On air", stream, AudioItem.SourceType.LIVE_STREAM),
                new AudioItem("Tone", "A tone", file, AudioItem.SourceType.REMOTE_FILE)).get();
        trackInfo(screen, 1);
        assertEquals("Track info|Radio\n\nNight, Song, Live|Stream|" + ONLINE + "|Description|On air|OK|", shown());
        ok();
        // A file without tags: its own title and description; a file's title and bitrate tags.
        trackInfo(screen, 0);
        assertEquals("Track info|Bell|Description|A bell|OK|", shown());
        ok();
        trackInfo(screen, 2);
        // Only the start and end are pinned; the lines between, built from the file's tags, are
        // not checked.
        assertTrue(shown(), shown().startsWith("Track info|Tone\n\nTagged Tone|Stream|")
                && shown().endsWith("Bitrate: 192 kbps|Description|A tone|OK|"));
        ok();

        // An unreadable status page (-1): the track's own data, and the next request skips the lookup.
        page = "Server busy";
        trackInfo(screen, 1);
        assertEquals("Track info|Radio|Description|On air|OK|", shown());
        assertEquals(stream, screen.lastFailedUri);
        ok();
        page = PAGE;
        trackInfo(screen, 1);
        assertEquals("Track info|Radio|Description|On air|OK|", shown());
        // Two hits, from 302 and 316; the request at 321 skips the lookup for the kept uri.
        assertEquals(2, hits);
    }

    @Test
    public void statusPageRules() throws Exception {
        Host.start();
        List<String> answers = new ArrayList<>();
        StreamInfoTask.ResultCallback callback = new StreamInfoTask.ResultCallback() {
            @Override
            public void onResult(MetadataResult result) {
                // empty() is compared by identity, so only that shared instance is printed as
                // "empty"; any other result prints name, online, current, peak, max, active and
                // bitrate.
                answers.add(result == MetadataResult.empty() ? "empty" : result.getStreamName() + " " + result.online
                        + "/" + result.currentListeners + "/" + result.peakListeners + "/" + result.maxListeners
                        + "/" + result.activeListeners + "/" + result.bitrate);
            }

            @Override
            public void onFailure(String uri, int failureCode) {
                answers.add(uri + " " + failureCode);
            }
        };
        String stream = base + "/live;stream.mp3";
        String refused = "http://127.0.0.1:" + closedPort() + "/live";
        // Each row gives page, status, address and the expected answers. "9,0,1,2,3,64," yields an
        // empty name, online 0, current 9, peak 1, max 2, active 3 and bitrate 64. Markup around
        // the list, or "on" where a number belongs, gives -1. Each failure is reported before an
        // empty result.
        Object[][] cases = {
                {"9,0,1,2,3,64,", 200, stream, "[ 0/9/1/2/3/64]"},
                {"<p>1,1,2,3,4,128</p>", 200, stream, "[" + stream + " -1, empty]"},
                {"1,on,2,3,4,128,Song", 200, stream, "[" + stream + " -1, empty]"},
                {PAGE, 404, stream, "[" + stream + " -3, empty]"},
                {PAGE, 200, refused, "[" + refused + " -2, empty]"}};
        for (Object[] c : cases) {
            page = (String) c[0];
            status = (Integer) c[1];
            answers.clear();
            new ShoutcastStatusTask(callback).execute((String) c[2]);
            // The answers are read only after Host.idle returns, so the task must have delivered
            // its callbacks by then.
            Host.idle();
            assertEquals(c[0] + " " + c[1], c[3], answers.toString());
        }
    }

    @Test
    public void aRotationWhileAnAssetIsLookedUpShowsTheTrackBeforeItsPlaylistIsBack() throws Exception {
        for (Class<? extends Activity> type : List.of(Audio44158.class, Audio44160.class)) {
            ActivityController<? extends Activity> controller = open(type, new AudioItem("Bell", "A bell",
                    type == Audio44158.class ? "bell_tone.wav" : "gong_tone.wav", AudioItem.SourceType.ASSET));
            List<Runnable> background = new ArrayList<>();
            // Background work is collected instead of run, so the lookup stays pending until after
            // the recreate below; a copy is iterated in case running adds more.
            ShadowPausedAsyncTask.overrideExecutor(background::add);
            trackInfo(controller.get(), 0);
            controller.recreate();
            Host.pump();
            for (Runnable r : new ArrayList<>(background)) r.run();
            Host.pump();
            // The held lookup ends only after the new activity exists, and the dialog must still
            // show the asset's own data.
            assertEquals(type.getSimpleName(), "Track info|Bell|Description|A bell|OK|", shown());
            ok();
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheLookupAndBothDialogsSurviveARotation() throws Exception {
        StringBuilder longText = new StringBuilder("On air");
        // Forty extra lines make the description tall enough to scroll, which the scroll check at
        // the end needs.
        for (int i = 0; i < 40; i++) longText.append("\nline ").append(i);
        ActivityController<Audio44160> controller = open(Audio44160.class,
                new AudioItem("Radio", longText.toString(), base + "/stream", AudioItem.SourceType.LIVE_STREAM));
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        trackInfo(controller.get(), 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog shows while the lookup is held; after cancelling it, running the
        // held work must neither request the page (0 hits) nor show any dialog.
        assertTrue(shown(), shown().contains("Getting track info…|"));
        progress.cancel();
        Host.pump();
        for (Runnable r : background) r.run();
        Host.pump();
        assertFalse(progress.isShowing());
        assertEquals(0, hits);
        assertEquals("", shown());

        // Rotated while looking up: the new screen looks up again, the old lookup is dropped.
        background.clear();
        trackInfo(controller.get(), 0);
        controller.recreate();
        Host.pump();
        for (Runnable r : new ArrayList<>(background)) r.run();
        Host.pump();
        // One hit: of the held lookups, only one reaches the status page.
        assertEquals(1, hits);
        String info = shown();
        assertTrue(info, info.startsWith("Track info|Radio\n\nNight, Song, Live|Stream|" + ONLINE + "|Description|On air\nline 0"));

        // Rotated while showing: the same info at the same scroll position.
        Dialog before = ShadowDialog.getLatestDialog();
        ((ScrollView) before.findViewById(R.id.scrollview)).scrollTo(0, 60);
        controller.recreate();
        Host.pump();
        Dialog after = ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        assertEquals(info, shown());
        assertEquals(60, after.findViewById(R.id.scrollview).getScrollY());
    }
}
