/*
 * Checks two foundations under Robolectric: that the Audio44158 screen lists the tracks served
 * from stubs/www, and that the playlist builder expands a remote M3U list into tracks. The static
 * helpers here are shared with PlaybackTest: a depth-first walk that collects view texts, a
 * one-path HTTP server on a free port, and a stubs/www server on port 8000. Every server is
 * started by the test that needs it and stopped in a finally block, so a failed assertion still
 * frees the port.
 */
package fr.norvivan.satan;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    /** Every TextView text under a view, depth first. */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // The view's own text is added before its children's, so a parent's label comes before the
        // texts of its rows.
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            // Children are visited in index order, and each child's whole subtree is finished
            // before the next child is visited.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** Serves one text body at a path on a port of its own; the caller stops it. */
    static HttpServer serve(String path, String body) throws Exception {
        return serve(0, path, body);
    }

    /** Serves one text body at a path on the port (0: one of its own), 404 elsewhere; the caller stops it. */
    static HttpServer serve(int port, String path, String body) throws Exception {
        // Port 0 lets the system choose a free port, which the caller reads back with
        // getAddress().getPort(); a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, exchange -> {
            // The body is encoded on every request, and its byte length is sent before the body so
            // the client knows where the response ends.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Serves stubs/www on localhost:8000 as the start command does: what the track arrays name there. */
    static HttpServer serveWww() throws Exception {
        // The port is fixed because the tracks name localhost:8000 URLs, as PlaybackTest's REMOTE
        // does; a second server on that port fails to bind until the first is stopped.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/www from the working directory, so
            // /remote_tone.wav maps to stubs/www/remote_tone.wav.
            File file = new File("stubs/www", exchange.getRequestURI().getPath());
            byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // A length of -1 sends a 404 with no body, and a length of bytes.length sends a 200
            // with exactly that many bytes.
            exchange.sendResponseHeaders(bytes != null ? 200 : 404, bytes != null ? bytes.length : -1);
            if (bytes != null) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void audio44158OpensWithItsTracks() throws Exception {
        Host.start();
        HttpServer www = serveWww();
        Audio44158 activity;
        try {
            // The screen is built while the server is up, and pump() delivers the service intents
            // it starts, so anything fetched from port 8000 arrives before the server stops.
            activity = Robolectric.buildActivity(Audio44158.class).setup().get();
            Host.pump();
        } finally {
            www.stop(0);
        }
        // Without a measure and layout pass the RecyclerView makes no row views, and texts(list)
        // would find none of the titles.
        Host.layout(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("Morning Bell"));
        assertTrue(shown.contains("Morning Remote Tone"));
        assertTrue(shown.contains("Morning Live Radio"));
        assertTrue(shown.contains("Entry Two 44158"));
        assertTrue(texts(activity.findViewById(R.id.music_controls)).contains("0:00"));
    }

    @Test
    public void addTracksExpandsARemotePlaylist() throws Exception {
        // The list has a relative entry whose title holds a comma, and an absolute URL on port 1
        // that is never fetched here.
        HttpServer server = serve("/list.m3u", "#EXTM3U\n#EXTINF:5,First, with comma\none.mp3\n"
                + "#EXTINF:7,Second\nhttp://127.0.0.1:1/two.mp3\n");
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(
                    new String[]{"a.mp3", url}, new String[]{"A", "L"}, new String[]{"", "d"},
                    new String[]{"asset", "playlist"}).build();
            // Traced: "a.mp3" of type asset gives one item, "A", and the playlist URL expands into
            // its two entries, so there are three items in all.
            assertEquals(3, playlist.size());
            assertEquals("A", playlist.getItem(0).title);
            assertEquals("First, with comma", playlist.getItem(1).title);
            // The relative "one.mp3" is expected to resolve against the list's own URL, keeping
            // its host and port.
            assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/one.mp3", playlist.getUri(1));
            assertEquals(AudioItem.SourceType.REMOTE_FILE, playlist.getItem(2).sourceType);
        } finally {
            server.stop(0);
        }
    }
}
