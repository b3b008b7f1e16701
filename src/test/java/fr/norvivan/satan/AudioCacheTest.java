/*
 * Robolectric tests of the audio cache as screens and AudioCacheService use it, against a local
 * HTTP server. setUp serves audio bytes, a 404, an HTML type and a slow file held by a latch,
 * clears the static cache maps, starts Host and records cache broadcasts by their last name. pump
 * and send deliver started services, keeping FileDownloader as one instance, and await polls a
 * condition while pumping because downloads finish on other threads. The tests drive the row menus
 * of two screens, the save, reload and merge of a cache file, and the download rules.
 */
package fr.norvivan.satan;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * 40000 zero bytes; every served file has this length, so a complete copy is checked by its
     * length.
     */
    private static final byte[] TONE = new byte[40000];
    private static final String CURRENT = AudioCacheService.CURRENT_CACHE_FILE;

    /**
     * Holds /slow.mp3 after its first 10000 bytes until a test counts down, or for at most 10
     * seconds.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Cache broadcast actions heard, with the common prefix removed.
     */
    private final List<String> heard = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    private FileDownloader downloader;
    /**
     * Last AUTOPLAY_INTENT extra seen on a FileDownloader intent, read to check its flags.
     */
    private PendingIntent autoplay;
    /**
     * Raised for each intent so onStartCommand gets a new start id every time.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, which base then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/gone.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // page.mp3 claims text/html, a type the downloader refuses; every other path is
                // audio/mpeg.
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
                // The full 40000 is announced first; slow.mp3 sends 10000 bytes, flushes them and
                // waits on gate before the rest.
                exchange.sendResponseHeaders(200, TONE.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    out.write(TONE, 0, 10000);
                    out.flush();
                    // Lets a test see a partial .part file and cancel a transfer while it is under
                    // way.
                    if (path.equals("/slow.mp3")) gate.await(10, TimeUnit.SECONDS);
                    out.write(TONE, 10000, TONE.length - 10000);
                } catch (Exception e) {
                    // the client went away
                }
            }
            // Closed on every path, including after a client that went away.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The maps are static, so they outlive a test.
        for (String name : new String[]{CURRENT, "a.dat", "b.dat", "Audio44158_cache.dat", "Audio44160_cache.dat"})
            AudioCacheService.putCache(name, null);
        // CacheSettings.enabled is static too; tearDown sets it back, as downloadRules turns it
        // off.
        CacheSettings.enabled = true;
        app = RuntimeEnvironment.getApplication();
        Host.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED"})
            filter.addAction("fr.norvivan.satan.AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().replace("fr.norvivan.satan.AudioCache.broadcast.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases a slow transfer still waiting so the server can stop without it.
        gate.countDown();
        server.stop(0);
        CacheSettings.enabled = true;
    }

    /**
     * Like Host.pump, but FileDownloader gets every intent through onStartCommand on one instance, as
     * the system does: its downloads run on its own thread, so a CANCEL can reach one under way.
     */
    private void pump() {
        ShadowApplication shadow = shadowOf(app);
        // Loops until no started service is left, since each delivery may start more.
        for (Intent intent; (intent = nextService(shadow)) != null; ) send(intent);
    }

    private void send(Intent intent) {
        if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
            // Created once and reused, so a later CANCEL reaches the instance whose thread runs
            // the download.
            if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
            if (intent.hasExtra("fr.norvivan.satan.extra.AUTOPLAY_INTENT")) autoplay = intent.getParcelableExtra("fr.norvivan.satan.extra.AUTOPLAY_INTENT");
            downloader.onStartCommand(intent, 0, ++startId);
        } else {
            Host.deliver(intent);
        }
    }

    private static Intent nextService(ShadowApplication shadow) {
        // Host.idle runs first so work queued on the main looper can start its services before the
        // next one is taken.
        Host.idle();
        return shadow.getNextStartedService();
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds, pumping each round so broadcasts and
        // service starts keep flowing.
        for (int i = 0; i < 500; i++) {
            pump();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("never: " + what);
    }

    /** Opens a screen on a saved playlist: an asset, two remote files served here and a stream. */
    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) throws Exception {
        String name = screen.getSimpleName();
        // Row 0 is an asset, 1 tone.mp3, 2 slow.mp3 and 3 a live stream; Audio44158 gets a
        // different asset name than the other screen.
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(
                new AudioItem("Bell", "", name.equals("Audio44158") ? "bell_tone.wav" : "harp_tone.wav", AudioItem.SourceType.ASSET),
                new AudioItem("Remote Tone", "", base + "tone.mp3", AudioItem.SourceType.REMOTE_FILE),
                new AudioItem("Slow Tone", "", base + "slow.mp3", AudioItem.SourceType.REMOTE_FILE),
                new AudioItem("Radio", "", base + "stream", AudioItem.SourceType.LIVE_STREAM))));
        playlist.id = screen.getName();
        // substring(5) drops the leading Audio, so Audio44158 gives 44158 at the end of the folder
        // name.
        playlist.name = playlist.folder = name + "/playlist_370793_266178_" + name.substring(5);
        // Saved under the screen's playlist file name so the screen loads these rows.
        new Playlist.PlaylistFile(playlist).save(app, name + "_playlist.json");
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        pump();
        return controller;
    }

    private static String shown(Activity screen, int position) {
        return FoundationTest.texts(Host.row(screen, position)).toString();
    }

    /** The row's context menu as a long press builds it; the entry titled so, or null. */
    private static MenuItem entry(Activity screen, int position, String title) {
        // Built the way a long press builds it, through the row's createContextMenu, without
        // showing a dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        Host.row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        }
        return null;
    }

    private void choose(Activity screen, int position, String title) {
        MenuItem item = entry(screen, position, title);
        assertNotNull(title + " not offered on " + shown(screen, position), item);
        // Handed to the screen as a selection would be, then pumped so the services it starts run.
        screen.onContextItemSelected(item);
        pump();
    }

    private File cached(String uri) {
        // The path the cache gives the uri, whether or not a file is there.
        return new File(Host.cache.getFilePath(uri));
    }

    private void rowMenuJobs(Class<? extends Activity> type) throws Exception {
        Activity screen = open(type).get();
        String tone = base + "tone.mp3", slow = base + "slow.mp3";
        // A live stream offers no Download, and a file never downloaded offers no Delete download.
        assertNull(entry(screen, 3, "Download"));
        assertNull(entry(screen, 1, "Delete download"));

        choose(screen, 1, "Download");
        await("downloaded row", () -> shown(screen, 1).contains("Downloaded"));
        // The copy holds all 40000 bytes, and a cached file no longer offers Download.
        assertEquals(TONE.length, cached(tone).length());
        assertNull(entry(screen, 1, "Download"));

        // A stored position makes Rewind appear on a row that is not current; choosing it sets the
        // position back to 0.
        Host.cache.setPosition(tone, 2500);
        choose(screen, 1, "Rewind");
        assertEquals(0, Host.cache.getItem(tone).position);

        choose(screen, 1, "Delete download");
        await("deleted file", () -> !cached(tone).exists() && !shown(screen, 1).contains("Downloaded"));
        assertTrue(heard.contains("DELETED"));
        assertFalse(Host.cache.isCached(tone));

        // Download and play must end with the local copy playing, not a stream.
        choose(screen, 1, "Download and play");
        await("local copy playing", () -> Host.audio.isPlaying() && Host.audio.getCurrentItem().title.equals("Remote Tone"));
        assertTrue(cached(tone).exists());
        assertFalse(Host.audio.isStreaming());
        // From target SDK 31 on, Android 12 and later refuse a PendingIntent with no mutability flag.
        assertTrue(app.getApplicationInfo().targetSdkVersion < 31
                || (shadowOf(autoplay).getFlags() & (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_IMMUTABLE)) != 0);
        // The row label follows the cache status once playback has started.
        await("playing row", () -> shown(screen, 1).contains("Playing"));

        choose(screen, 2, "Download");
        // slow.mp3 stops after its first bytes, so the download stays under way until gate opens.
        await("download under way", () -> shown(screen, 2).contains("Downloading"));
        // The row reads "Downloading" alone, before and after the first bytes arrive.
        assertTrue(shown(screen, 2), FoundationTest.texts(Host.row(screen, 2)).contains("Downloading"));
        // The first 10000 bytes land in a .part file next to the final path while the server
        // waits.
        await("first bytes", () -> new File(cached(slow).getPath() + ".part").length() >= 10000);
        assertTrue(shown(screen, 2), FoundationTest.texts(Host.row(screen, 2)).contains("Downloading"));
        assertNull(entry(screen, 2, "Download"));
        // Cancel is chosen while the transfer is blocked, then gate opens so the download thread
        // can run on and end.
        choose(screen, 2, "Cancel download");
        gate.countDown();
        // A cancelled download leaves neither the final file nor its .part, and the row offers
        // Download again.
        await("cancelled", () -> Host.cache.getItem(slow).status == CacheItem.CacheState.CANCELLED);
        assertFalse(cached(slow).exists());
        assertFalse(new File(cached(slow).getPath() + ".part").exists());
        assertNotNull(entry(screen, 2, "Download"));
    }

    @Test
    public void audio44158RowMenuDownloadsPlaysCancelsDeletesAndRewinds() throws Exception {
        // Both screens must pass the same row menu checks.
        rowMenuJobs(Audio44158.class);
    }

    @Test
    public void audio44160RowMenuDownloadsPlaysCancelsDeletesAndRewinds() throws Exception {
        rowMenuJobs(Audio44160.class);
    }

    @Test
    public void cacheFileIsSavedAndLoadedBackAndAPreloadedFileIsMerged() throws Exception {
        // An older cache file of this screen, with a saved copy of the slow track.
        String slow = base + "slow.mp3";
        // An older map under this screen's cache file name, holding a saved copy of slow.mp3 whose
        // empty file is created in the cache directory.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(slow, "old_slow.mp3");
        old.setSaved(slow, true);
        old.save(app, "Audio44158_cache.dat");
        new File(AudioCacheMap.directory).mkdirs();
        new FileOutputStream(new File(AudioCacheMap.directory, "old_slow.mp3")).close();

        ActivityController<? extends Activity> first = open(Audio44158.class);
        await("merged", () -> shown(first.get(), 2).contains("Downloaded"));
        // After the merge the older file is gone and a notfound flag under its name is set in the
        // AudioCacheService preferences.
        assertFalse(app.getFileStreamPath("Audio44158_cache.dat").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio44158_cache.dat", false));
        assertNotNull(entry(first.get(), 2, "Delete download"));
        choose(first.get(), 1, "Download");
        // SAVED must be heard once the new download ends, so the cache file holds both rows.
        await("cache file saved", () -> heard.contains("SAVED") && shown(first.get(), 1).contains("Downloaded"));
        first.pause().stop().destroy();

        // As after a restart of the app: nothing in memory.
        Host.cache.onDestroy();
        pump();
        // Dropping the in-memory map makes the next opening read the cache file.
        AudioCacheService.putCache(CURRENT, null);
        Host.start();
        Activity second = open(Audio44158.class).get();
        // Both rows come back from the file: the download of row 1 and the merged copy of row 2.
        await("rows from the file", () -> shown(second, 1).contains("Downloaded") && shown(second, 2).contains("Downloaded"));
    }

    @Test
    public void downloadRules() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        AudioCacheService cache = Host.cache;
        // The current map is set directly, without a screen.
        cache.setCurrent(CURRENT);
        pump();
        String tone = base + "tone.mp3";

        // Asked twice while pending: one request.
        assertTrue(cache.requestDownload(tone));
        assertTrue(cache.requestDownload(tone));
        Intent request = shadow.getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        // No second FileDownloader intent was queued.
        assertNull(shadow.peekNextStartedService());
        send(request);
        await("downloaded", () -> cache.isCached(tone) && heard.contains("SAVED"));

        // Already cached with its file: no request. Caching off: nothing downloaded nor deleted.
        assertTrue(cache.requestDownload(tone));
        // A cached uri with its file starts no download; the answer arrives as an ALREADY_IN_CACHE
        // broadcast.
        assertNull(shadow.peekNextStartedService());
        pump();
        assertTrue(heard.contains("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(tone).status);
        CacheSettings.enabled = false;
        // With caching off both calls return false, nothing is started and the existing file
        // stays.
        assertFalse(cache.requestDownload(base + "off.mp3"));
        assertFalse(cache.deleteCachedFile(tone));
        assertNull(shadow.peekNextStartedService());
        assertTrue(cached(tone).exists());
        CacheSettings.enabled = true;

        // Neither counts as a download under way: the end of the next one saves the cache file again.
        heard.clear();
        cache.requestDownload(base + "next.mp3");
        await("saved after the next download", () -> cache.isCached(base + "next.mp3") && heard.contains("SAVED"));

        // Cached but its file gone: downloaded again.
        assertTrue(cached(tone).delete());
        // The entry still says cached, but the missing file makes the request download again.
        cache.requestDownload(tone);
        await("downloaded again", () -> cached(tone).exists());

        // A refused type and an HTTP error: status ERROR, no file, an ERROR broadcast.
        for (String bad : new String[]{"page.mp3", "gone.mp3"}) {
            heard.clear();
            cache.requestDownload(base + bad);
            // Both bad uris end in ERROR with an ERROR broadcast, and neither leaves a cached
            // entry or a file.
            await(bad, () -> cache.getItem(base + bad).status == CacheItem.CacheState.ERROR && heard.contains("ERROR"));
            assertFalse(cache.isCached(base + bad));
            assertFalse(cached(base + bad).exists());
        }

        // A download that ends after its cache file stopped being current is recorded in that file.
        cache.setCurrent("a.dat");
        pump();
        String other = base + "other.mp3";
        cache.requestDownload(other);
        // a.dat is current when the download is asked and b.dat when it ends.
        cache.setCurrent("b.dat");
        heard.clear();
        await("recorded in a.dat", () -> heard.contains("DOWNLOADED"));
        // Read from disk, a.dat records the copy and its file, while the current map does not
        // offer it.
        AudioCacheMap recorded = AudioCacheMap.load(app, "a.dat");
        assertTrue(recorded.isCached(other));
        assertTrue(new File(recorded.getFilePath(other)).exists());
        assertFalse(cache.isAvailable(other));
    }
}
