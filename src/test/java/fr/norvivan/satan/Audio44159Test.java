/*
 * Robolectric tests of the Audio44159 screen against local HTTP servers. The first checks that the
 * first opening expands and saves the playlist, that a tapped row plays, and that a second opening
 * loads the saved file instead. The second saves a playlist of a stream, two remote files and a
 * missing asset, then reads each row's Track info dialog, whose stream part comes from a served
 * status page and whose tags come from metadata registered with the retriever shadow.
 */
package fr.norvivan.satan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio44159Test {
    /**
     * Started in serveWww and stopped in stopWww around every test.
     */
    private HttpServer www;

    private static Audio44159 open() {
        Audio44159 screen = Robolectric.buildActivity(Audio44159.class).setup().get();
        // Host.pump follows setup so the screen is returned only after the service intents it
        // started were handled.
        Host.pump();
        return screen;
    }

    private static RecyclerView list(Audio44159 screen) {
        return screen.findViewById(R.id.recycler);
    }

    @Before
    public void serveWww() throws Exception {
        www = FoundationTest.serveWww();
    }

    @After
    public void stopWww() {
        www.stop(0);
    }

    @Test
    public void opensWithItsExpandedPlaylistAndPlaysATappedRow() {
        // Every source reports 5000 ms, so the shadow player can prepare any uri without a real
        // file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Host.start();
        Audio44159 screen = open();
        assertTrue(FoundationTest.texts(screen.getWindow().getDecorView()).contains("Audio 44159"));
        // Expansion turns the remote playlist entry into its entries.
        Host.layout(screen);
        // Row texts after layout, read from the whole list.
        List<String> shown = FoundationTest.texts(list(screen));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Noon Chime", "Noon Remote Tone", "Noon Live Radio", "Entry Two 44159")));
        assertTrue(!shown.contains("Noon Remote Playlist"));
        // Kept to compare with the count after the saved file is loaded.
        int rows = list(screen).getAdapter().getItemCount();
        // The expanded playlist is written to the app's files under the screen's name.
        assertTrue(screen.getFileStreamPath("Audio44159_playlist.json").isFile());

        // Row 1 is Noon Remote Tone; the tap must start it in Host.audio.
        Host.row(screen, 1).performClick();
        Host.pump();
        assertEquals("Noon Remote Tone", Host.audio.getTrackTitle());
        assertTrue(Host.audio.isPlaying());

        // Opened again within a day, the saved playlist is loaded instead of expanded.
        List<String> answers = new java.util.ArrayList<>();
        // Registered before the second opening, so only that opening's broadcasts are recorded.
        android.content.IntentFilter filter = new android.content.IntentFilter(
                "fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(screen).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, android.content.Intent intent) {
                        // Keeps the action's last segment, for example PLAYLIST_LOADED.
                        answers.add(intent.getAction().replaceAll(".*\\.", ""));
                    }
                }, filter);
        Audio44159 again = open();
        // One LOADED and no EXPANDED shows the saved file was used.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), answers);
        assertEquals(rows, list(again).getAdapter().getItemCount());
    }

    /** Long-presses a row, checks its menu holds Track info alone, and chooses it. */
    private static void chooseTrackInfo(Audio44159 screen, int row) {
        Host.row(screen, row).performLongClick();
        Host.idle();
        // The context menu is shown as an AlertDialog, so it is read as the latest dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // A single entry: the row menu must hold no cache or playback entries on this screen.
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        Host.idle();
    }

    private static List<String> trackInfo(Audio44159 screen, int row) {
        chooseTrackInfo(screen, row);
        // Once Host.idle has let the lookup answer, the info dialog is the latest dialog.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        List<String> shown = FoundationTest.texts(info.findViewById(R.id.scrollview));
        info.dismiss();
        return shown;
    }

    private static boolean showsRow(Dialog dialog, int textId) {
        // Only VISIBLE counts as shown; GONE and INVISIBLE both count as hidden.
        return dialog.findViewById(textId).getVisibility() == View.VISIBLE;
    }

    @Test
    public void trackInfoOnItsStreamAndOnAFile() throws Exception {
        // Status page for 3 listeners, online, peak 12, max 100, 5 unique, 128 kbps, and a title
        // with a comma that must survive the split.
        HttpServer server = FoundationTest.serve("/7.html", "<html><body>3,1,12,100,5,128,Noon Song, live</body></html>");
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // One track per case: the served stream, a tagged file, a file whose read throws, and
            // an asset absent from the app.
            Playlist saved = new Playlist.PlaylistBuilder(Audio44159.class.getName(), "Audio44159/playlist_370793_266178_44159")
                    .addTracks(new String[]{base + "/stream", base + "/tone.wav", base + "/broken.wav", "missing.wav"},
                            new String[]{"Radio", "Tone", "Broken", "Missing"},
                            new String[]{"On air", "A tone", "", "Not there"},
                            new String[]{"stream", "remote", "remote", "asset"}).build();
            Host.start();
            // Saved before opening, so the screen loads these tracks instead of expanding its own
            // playlist.
            new Playlist.PlaylistFile(saved).save(Host.audio, "Audio44159_playlist.json");
            ShadowMediaMetadataRetriever.addMetadata(base + "/tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Noon Band");
            ShadowMediaMetadataRetriever.addMetadata(base + "/tone.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Midday");
            ShadowMediaMetadataRetriever.addMetadata(base + "/tone.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            // The shadow retriever throws for this source, so readTags returns null with failure
            // -1.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/broken.wav"), new IllegalArgumentException());
            Audio44159 screen = open();

            String nl = System.lineSeparator();
            List<String> stream = trackInfo(screen, 0);
            // Stream name and song are joined with a blank line.
            assertTrue(stream.toString(), stream.contains("Radio" + nl + nl + "Noon Song, live"));
            // Counts from the status page: current 3, unique 5, peak 12, max 100, bitrate 128.
            assertTrue(stream.contains("Stream is online" + nl + "Listeners: 3 (unique: 5)" + nl + "Peak listeners: 12"
                    + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps"));
            assertTrue(stream.contains("On air"));

            List<String> file = trackInfo(screen, 1);
            assertTrue(file.toString(), file.containsAll(Arrays.asList("Tone", "Noon Band", "Midday", "1999", "A tone")));
            Dialog shown = ShadowDialog.getLatestDialog();
            // A file hides the SHOUTcast row and shows its year tag.
            assertTrue(!showsRow(shown, R.id.shoutcast_text) && showsRow(shown, R.id.year_text));

            // The asset that cannot be opened still shows its own title and description.
            List<String> missing = trackInfo(screen, 3);
            assertTrue(missing.toString(), missing.containsAll(Arrays.asList("Missing", "Not there")));
            shown = ShadowDialog.getLatestDialog();
            // Nothing could be read, so the tag and SHOUTcast rows stay hidden.
            assertTrue(!showsRow(shown, R.id.artist_text) && !showsRow(shown, R.id.shoutcast_text));

            // A lookup that fails says so.
            chooseTrackInfo(screen, 2);
            // The failed lookup shows a toast instead of a dialog, so chooseTrackInfo is used
            // without reading one.
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
