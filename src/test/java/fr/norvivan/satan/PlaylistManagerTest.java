/*
 * Runs the three playlist manager services, each through its test subclass and matching screen,
 * under Robolectric. A local HTTP server counts requests and answers with an M3U or PLS body, and
 * a latch can hold that answer back so a test can catch an expansion in the middle of its fetch.
 * Intents are built from the action prefix each manager reports and handed straight to the
 * service's worker method on the test thread. The broadcasts they send are recorded by a local
 * receiver and summed up as "NAME/STATUS" words. Each manager's static state, its current playlist
 * and status, is read and set through reflective calls.
 */
package fr.norvivan.satan;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key the managers read or write is this prefix plus a name such as FILENAME,
     * STATUS or MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "fr.norvivan.satan.PlaylistManager.extra.";
    /**
     * One day in milliseconds. Saved timestamps are shifted a minute either side of it, and the
     * restart test expects it as the LOAD intent's maximum age.
     */
    private static final long DAY = 86400000L;
    /**
     * Static because the static nested manager subclasses return it from getResources and cannot
     * reach the test instance. setUp replaces it before each test so that it captures that test's
     * server address.
     */
    private static Resources arrays;

    /** The managers with the track arrays of the test: ids 1..4 are files, titles, descriptions, types. */
    public static class M58 extends Audio44158_PlaylistManager { @Override public Resources getResources() { return arrays; } }
    public static class M59 extends Audio44159_PlaylistManager { @Override public Resources getResources() { return arrays; } }
    public static class M60 extends Audio44160_PlaylistManager { @Override public Resources getResources() { return arrays; } }

    /**
     * Parallel to screens: index k pairs a manager subclass with the activity class named
     * "fr.norvivan.satan." plus screens[k].
     */
    private final Class<?>[] managers = {M58.class, M59.class, M60.class};
    private final String[] screens = {"Audio44158", "Audio44159", "Audio44160"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by every receiver that listen registers and emptied by heard(), so each check sees
     * only broadcasts sent since the last one.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * requested opens on the first request, so a test can wait until an expansion has reached the
     * network. A release count of 0 lets the handler answer at once; the cancel test sets it to 1
     * to hold the answer until CANCEL has been sent.
     */
    private CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(0);
    private HttpServer server, www;
    private String base;

    @Before
    public void setUp() throws Exception {
        Host.start();
        www = FoundationTest.serveWww();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            requested.countDown();
            // The answer waits until release opens or ten seconds pass. An interrupt is swallowed,
            // so a response is still sent.
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            // A path ending in .pls gets two entries: a relative file with a title and an absolute
            // URL without one. Any other path gets an M3U with one titled and one untitled
            // relative entry. The expansion test expects the relative names resolved against base,
            // and the untitled ones titled by their file name.
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".pls") ? "[playlist]\nFile1=p1.mp3\nTitle1=Pls One\nFile2=http://127.0.0.1:1/p2.mp3\nNumberOfEntries=2\n"
                    : "#EXTM3U\n#EXTINF:3,M3u One\nm1.mp3\nm2.mp3\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool, so a handler blocked on release does not stop other requests from being
        // answered.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Resources res = app.getResources();
        // Returns one of four arrays by id: 1 files, 2 titles, 3 descriptions, 4 track types, each
        // holding an asset, two remote playlists and a stream. Any other id falls outside the
        // outer array and throws.
        arrays = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return new String[][]{{"a.wav", base + "list.m3u", base + "list.pls", "http://s/live"},
                        {"Asset", "L1", "L3", "Live"}, {"da", "d1", "d3", "dl"}, {"asset", "playlist", "playlist", "stream"}}[id - 1];
            }
        };
    }

    @After
    public void tearDown() {
        // Opening release first frees any handler still waiting, so stopping the server does not
        // sit out the ten-second wait.
        release.countDown();
        server.stop(0);
        www.stop(0);
    }

    /**
     * Climbs from the given class through its superclasses and invokes, with a null receiver, so
     * as a static method, the first declared method that matches both the name and the argument
     * count. Argument types are not compared, so overloads with the same count are told apart only
     * by their order in getDeclaredMethods. A lone null argument must be cast to Object, so that
     * varargs passes one element.
     */
    private static Object call(Class<?> type, String name, Object... args) throws Exception {
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
        throw new NoSuchMethodException(name);
    }

    private static String prefix(Class<?> manager) throws Exception {
        return (String) call(manager, "getActionPrefix");
    }

    /**
     * Each call registers one more receiver, never unregistered, for the five broadcast names
     * under the manager's prefix. The default category is added so that broadcasts carrying it
     * still match.
     */
    private void listen(Class<?> manager) throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(prefix(manager) + "broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /** "NAME" or "NAME/STATUS" of each broadcast heard since the last call. */
    private String heard() {
        Host.idle();
        StringBuilder s = new StringBuilder();
        for (Intent i : heard) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            // For example, an action ending in ".broadcast.PLAYLIST_NOT_LOADED" with STATUS
            // "STALE" adds "PLAYLIST_NOT_LOADED/STALE". A broadcast without STATUS adds its bare
            // name.
            s.append(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)).append(status != null ? "/" + status : "").append(' ');
        }
        heard.clear();
        return s.toString().trim();
    }

    private Intent intent(Class<?> manager, String action, String filename) throws Exception {
        // An explicit intent aimed at the manager class, with no data URI.
        Intent intent = new Intent(prefix(manager) + "action." + action, null, app, manager);
        // A null filename leaves the extra out altogether. The save test checks this case apart
        // from an empty name.
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent expand(Class<?> manager, boolean save) throws Exception {
        Intent intent = intent(manager, "EXPAND", "list.json");
        String[] keys = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        // Resource ids 1 to 4 select the matching arrays of the overridden getStringArray.
        for (int i = 0; i < 4; i++) intent.putExtra(EXTRA + keys[i] + "_RES_ID", i + 1);
        // With this set, the tests expect PLAYLIST_SAVED after PLAYLIST_EXPANDED and a SAVED
        // status. Without it, the status stays EXPANDED.
        return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private static IntentService create(Class<?> manager, Intent intent) {
        // Robolectric runs the service's onCreate here. asSubclass throws ClassCastException for a
        // class that is not an IntentService.
        return (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class), intent).create().get();
    }

    /** Hands the intent to the manager's worker method on this thread, as its queue would. */
    private static void handle(IntentService service, Intent intent) {
        try {
            // Looks exactly one class up, because the test subclasses declare only getResources
            // and the manager they extend declares the worker method.
            Method m = service.getClass().getSuperclass().getDeclaredMethod("onHandleIntent", Intent.class);
            m.setAccessible(true);
            m.invoke(service, intent);
        } catch (Exception e) {
            // Reflection failures and exceptions thrown by the worker, which arrive wrapped in
            // InvocationTargetException, become assertion errors that fail the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Puts the service through its whole life for one intent: create, handle on this thread,
     * destroy.
     */
    private void run(Class<?> manager, Intent intent) {
        IntentService service = create(manager, intent);
        handle(service, intent);
        service.onDestroy();
    }

    private Playlist original(String id) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(id, id + "/playlist");
        b.description = "desc"; b.copyright = "(c)"; b.author = "me"; b.version = "2";
        return b.build();
    }

    private static String titles(Playlist p) {
        StringBuilder s = new StringBuilder();
        // Comma-joined titles, e.g. three items give "A,B,C", with no trailing comma.
        for (int i = 0; i < p.size(); i++) s.append(p.getItem(i).title).append(i + 1 < p.size() ? "," : "");
        return s.toString();
    }

    private void setTimestamp(String name, long time) throws Exception {
        File file = app.getFileStreamPath(name);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Rewrites only the first "timestamp":digits match, so the saved JSON must write it
        // without spaces. Without a match the file is written back unchanged.
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + time).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void expansionFetchesRemotePlaylistsKeepsMetadataAndSaves() throws Exception {
        for (Class<?> m : managers) {
            listen(m);
            // Reset per manager, so the count below covers this expansion only: one fetch for the
            // M3U and one for the PLS.
            requests.set(0);
            call(m, "setCurrentPlaylist", original("id" + m.getSimpleName()));
            Host.audio.setPlaylist(null);
            run(m, expand(m, true));
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", heard());
            assertEquals(PlaylistStatus.SAVED, call(m, "readStatus", app));
            assertEquals(2, requests.get());
            Playlist p = (Playlist) call(m, "getCurrentPlaylist");
            // The player waiting for a playlist gets the expanded one.
            assertSame(p, Host.audio.getPlaylist());
            // Six items: the asset, the M3U's two entries, the PLS's two entries and the stream,
            // in the order of the files array.
            assertEquals("Asset,M3u One,m2.mp3,Pls One,p2.mp3,Live", titles(p));
            // Item 1 is the M3U's relative "m1.mp3", resolved against the playlist's own URL.
            assertEquals(base + "m1.mp3", p.getUri(1));
            assertEquals(AudioItem.SourceType.REMOTE_FILE, p.getItem(4).sourceType);
            assertEquals("id" + m.getSimpleName() + " desc (c) me 2", p.id + " " + p.description + " " + p.copyright + " " + p.author + " " + p.version);
            // The file must exist to be deleted, which confirms the save went to list.json, and
            // removing it gives the next manager a clean start.
            assertTrue(app.getFileStreamPath("list.json").delete());
        }
    }

    @Test
    public void aFreshFileIsLoadedWithoutFetchingAndTheSavedModesApply() throws Exception {
        // The screens read these modes from shared preferences, and the loaded playlist must take
        // them on.
        app.getSharedPreferences("fr.norvivan.satan.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        for (int k = 0; k < 3; k++) {
            String screen = screens[k];
            Class<?> m = managers[k];
            // Two tracks, an asset and the remote M3U, under an id made from the screen's class
            // name.
            Playlist saved = new Playlist.PlaylistBuilder("fr.norvivan.satan." + screen, screen + "/playlist").addTracks(
                    new String[]{"a.wav", base + "list.m3u"}, new String[]{"Saved Asset", "L"}, new String[]{"da", "dl"},
                    new String[]{"asset", "playlist"}).build();
            AudioItem item = saved.getItem(1);
            item.artist = "Ar"; item.album = "Al"; item.year = "1999";
            // Index 2 must survive the save and load.
            saved.setCurrentIndex(2);
            saved.copyright = "(c)";
            call(m, "setCurrentPlaylist", saved);
            run(m, intent(m, "SAVE", screen + "_playlist.json"));
            // One minute short of a day old, so it is within the default maximum age and loads as
            // FRESH.
            setTimestamp(screen + "_playlist.json", System.currentTimeMillis() - DAY + 60000);
            requests.set(0);
            run(m, intent(m, "LOAD", screen + "_playlist.json"));
            assertEquals(PlaylistStatus.FRESH, call(m, "readStatus", app));
            Playlist p = (Playlist) call(m, "getCurrentPlaylist");
            item = p.getItem(1);
            assertEquals("M3u One dl Ar Al 1999 " + base + "m1.mp3 REMOTE_FILE 2 (c)", item.title + " " + item.description + " " + item.artist
                    + " " + item.album + " " + item.year + " " + item.uri + " " + item.sourceType + " " + p.getCurrentIndex() + " " + p.copyright);
            // Clears the manager's playlist, so the screen has to obtain it from the saved file.
            call(m, "setCurrentPlaylist", (Object) null);
            Activity activity = Robolectric.buildActivity(Class.forName("fr.norvivan.satan." + screen).asSubclass(Activity.class)).setup().get();
            Host.pump();
            // Zero shows that neither the LOAD nor the screen opening fetched the remote M3U
            // again.
            assertEquals(0, requests.get());
            // Rows alternate title and description. The untitled M3U entry shows its file name and
            // takes the playlist row's description.
            assertEquals(screen, "[Saved Asset, da, M3u One, dl, m2.mp3, dl]", shown(activity).toString());
            p = (Playlist) call(m, "getCurrentPlaylist");
            assertEquals(screen, Playlist.RepeatMode.ALL_TRACKS + " " + Playlist.ShuffleMode.SHUFFLE, p.repeatMode + " " + p.shuffleMode);
            assertEquals(PlaylistStatus.SAVED, call(m, "readStatus", app));
        }
    }

    /** The texts of the screen's rows. */
    private static List<String> shown(Activity activity) {
        Host.layout(activity);
        List<String> texts = FoundationTest.texts(activity.findViewById(R.id.recycler));
        // Blank text views would otherwise interleave with the titles and descriptions.
        texts.removeIf(String::isEmpty);
        return texts;
    }

    @Test
    public void firstOpenExpandsAndRefreshShowsProgressUntilExpandedOrError() throws Exception {
        app.getSharedPreferences("fr.norvivan.satan.AudioActivity", 0).edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        for (int k = 0; k < 3; k++) {
            String screen = screens[k];
            Class<?> m = managers[k];
            listen(m);
            Activity activity = Robolectric.buildActivity(Class.forName("fr.norvivan.satan." + screen).asSubclass(Activity.class)).setup().get();
            Host.pump();
            // With no saved file the load reports NOT_FOUND, and the screen goes on to expand and
            // save.
            assertEquals(screen, "PLAYLIST_NOT_LOADED/NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED", heard());
            assertTrue(app.getFileStreamPath(screen + "_playlist.json").isFile());
            List<String> shown = shown(activity);
            // Uses the screen's real resource array, not the test arrays, and expects its first
            // three titles among the rows.
            assertTrue(shown.toString(), shown.containsAll(List.of(activity.getResources().getStringArray(
                    activity.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()))).subList(0, 3)));
            assertEquals(screen, "ONE_TRACK", ((Playlist) call(m, "getCurrentPlaylist")).repeatMode.name());
            MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
            // No action view while idle. Selecting refresh swaps in a ProgressBar, which is
            // removed once the expansion broadcast arrives.
            assertNull(refresh.getActionView());
            assertTrue(activity.onOptionsItemSelected(refresh));
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            Host.pump();
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", heard());
            assertNull(refresh.getActionView());
            activity.onOptionsItemSelected(refresh);
            // Cleared after the refresh is selected but before the work runs, so that expansion
            // finds no playlist and fails. The progress view must still go away.
            call(m, "setCurrentPlaylist", (Object) null);
            Host.pump();
            assertEquals("ERROR/ERROR_EXPANDING", heard());
            assertNull(screen, refresh.getActionView());
        }
    }

    @Test
    public void aRefreshWhoseFetchFailsKeepsTheSavedPlaylist() throws Exception {
        for (int k = 0; k < 3; k++) {
            String screen = screens[k];
            Class<?> m = managers[k];
            Activity activity = Robolectric.buildActivity(Class.forName("fr.norvivan.satan." + screen).asSubclass(Activity.class)).setup().get();
            Host.pump();
            listen(m);
            File file = app.getFileStreamPath(screen + "_playlist.json");
            // Kept to prove that neither failing refresh rewrites the file.
            byte[] saved = Files.readAllBytes(file.toPath());
            MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
            // Frees port 8000 for the servers below.
            www.stop(0);
            // The remote playlist answers 404, then its server is down.
            for (HttpServer answer : new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0), null}) {
                // A server with no contexts answers 404 to every path. On the null pass nothing
                // listens on the port.
                if (answer != null) answer.start();
                activity.onOptionsItemSelected(refresh);
                Host.pump();
                if (answer != null) answer.stop(0);
                assertEquals(screen, "ERROR/ERROR_EXPANDING", heard());
                assertNull(refresh.getActionView());
                assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
                // The row from before the refresh is still shown.
                assertTrue(shown(activity).contains("Entry Two " + screen.substring(5)));
            }
            // Serves one entry at the screen's M3U path, e.g. "/playlist_44158.m3u" for
            // "Audio44158", so the refresh succeeds and replaces the old entries.
            www = FoundationTest.serve(8000, "/playlist_" + screen.substring(5) + ".m3u", "#EXTINF:1,Entry Back\nentry_one.wav\n");
            activity.onOptionsItemSelected(refresh);
            Host.pump();
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", heard());
            assertTrue(shown(activity).contains("Entry Back"));
            assertFalse(shown(activity).contains("Entry Two " + screen.substring(5)));
            www.stop(0);
            // Brings back the usual server for the next screen and for tearDown.
            www = FoundationTest.serveWww();
        }
    }

    @Test
    public void onRestartReloadsAfterSavedAndExpandsAfterExpanded() throws Exception {
        for (int k = 0; k < 3; k++) {
            String screen = screens[k];
            Class<?> m = managers[k];
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName("fr.norvivan.satan." + screen).asSubclass(Activity.class)).setup();
            Host.pump();
            controller.stop();
            Host.pump();
            assertEquals(PlaylistStatus.SAVED, call(m, "readStatus", app));
            controller.restart();
            // Pops the next service intent the restart started.
            Intent load = shadowOf(app).getNextStartedService();
            assertEquals(screen, prefix(m) + "action.LOAD " + DAY, load.getAction() + " " + load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
            Host.pump();
            controller.stop();
            Host.pump();
            call(m, "setCurrentPlaylist", original("x"));
            // Expands without saving, so the status is left at EXPANDED.
            run(m, expand(m, false));
            assertEquals(PlaylistStatus.EXPANDED, call(m, "readStatus", app));
            controller.restart();
            assertEquals(screen, prefix(m) + "action.EXPAND", shadowOf(app).getNextStartedService().getAction());
            Host.pump();
        }
    }

    @Test
    public void loadRejectsStaleFutureMissingAndBrokenFiles() throws Exception {
        for (Class<?> m : managers) {
            listen(m);
            call(m, "setCurrentPlaylist", original("id"));
            run(m, intent(m, "SAVE", "f.json"));
            assertEquals("PLAYLIST_SAVED", heard());
            long now = System.currentTimeMillis();
            // A day and a minute old, just past the default maximum age.
            setTimestamp("f.json", now - DAY - 60000);
            run(m, intent(m, "LOAD", "f.json"));
            assertEquals("PLAYLIST_NOT_LOADED/STALE", heard());
            // The intent from createLoadIntent loads the same day-and-a-minute-old file that a
            // plain LOAD rejected.
            run(m, (Intent) call(m, "createLoadIntent", app, "f.json"));
            assertEquals("PLAYLIST_LOADED", heard());
            assertEquals(PlaylistStatus.FRESH, call(m, "readStatus", app));
            // One hour in the future. Even a two-day maximum age does not accept it.
            setTimestamp("f.json", now + 3600000);
            run(m, intent(m, "LOAD", "f.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 2 * DAY));
            assertEquals("PLAYLIST_NOT_LOADED/STALE", heard());
            run(m, intent(m, "LOAD", "none.json"));
            assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND", heard());
            // Truncated JSON counts as a failed load, reported as PLAYLIST_NOT_LOADED and not as
            // ERROR.
            Files.write(app.getFileStreamPath("f.json").toPath(), "{\"timestamp\":1,".getBytes());
            run(m, intent(m, "LOAD", "f.json"));
            assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING", heard());
            // An empty name is reported as ERROR, unlike a missing file.
            run(m, intent(m, "LOAD", ""));
            assertEquals("ERROR/ERROR_LOADING", heard());
        }
    }

    @Test
    public void saveAndExpandWithoutPlaylistOrNameFail() throws Exception {
        for (Class<?> m : managers) {
            listen(m);
            call(m, "setCurrentPlaylist", original("id"));
            run(m, intent(m, "SAVE", ""));
            run(m, intent(m, "SAVE", null));
            call(m, "setCurrentPlaylist", (Object) null);
            run(m, intent(m, "SAVE", "f.json"));
            // An empty name, an absent name and a missing playlist each give ERROR_SAVING.
            assertEquals("ERROR/ERROR_SAVING ERROR/ERROR_SAVING ERROR/ERROR_SAVING", heard());
            run(m, expand(m, true));
            assertEquals("ERROR/ERROR_EXPANDING", heard());
            // None of the failed calls left a file behind.
            assertFalse(app.getFileStreamPath("f.json").exists());
        }
    }

    @Test
    public void cancelStopsARunningExpansionAndLaterLoads() throws Exception {
        for (Class<?> m : managers) {
            listen(m);
            // Fresh latches per manager: wait for the first request, and hold its answer until
            // after the cancel.
            requested = new CountDownLatch(1);
            release = new CountDownLatch(1);
            call(m, "setCurrentPlaylist", original("id"));
            Intent expand = expand(m, true);
            IntentService service = create(m, expand);
            Thread worker = new Thread(() -> handle(service, expand));
            worker.start();
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            assertEquals(PlaylistStatus.EXPANDING, call(m, "readStatus", app));
            // Manager M58 names these queries isLoading and isSaving, while the others use
            // isLoadingOrExpanding and isSavingOrExpanding. All report true during an expansion.
            assertEquals(Boolean.TRUE, call(m, "isExpanding", app));
            assertEquals(Boolean.TRUE, call(m, m == M58.class ? "isLoading" : "isLoadingOrExpanding", app));
            assertEquals(Boolean.TRUE, call(m, m == M58.class ? "isSaving" : "isSavingOrExpanding", app));
            // Sent through onStartCommand on this thread while the worker is still blocked in the
            // fetch. Start id 2 follows the expansion's start.
            service.onStartCommand(intent(m, "CANCEL", null), 0, 2);
            release.countDown();
            // Bounded at ten seconds, so a worker that never ends cannot hang the test.
            worker.join(10000);
            assertEquals("ERROR/CANCELLED_EXPANDING", heard());
            assertEquals(Boolean.FALSE, call(m, "isExpanding", app));
            assertFalse(app.getFileStreamPath("list.json").exists());
            // Handled on the same service instance after the cancel, and also reported as
            // cancelled.
            handle(service, intent(m, "LOAD", "list.json"));
            assertEquals("ERROR/CANCELLED_LOADING", heard());
        }
    }
}
