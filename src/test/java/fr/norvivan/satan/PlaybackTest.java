/*
 * Plays through the Audio44158 and Audio44160 screens against the shared services from Host, with
 * stubs/www served on port 8000 and every source reported as five seconds long. Each helper acts
 * and then calls Host.pump(), so service intents and broadcasts settle before the next assertion.
 * wait() moves the main looper's clock forward, and that clock is what advances the playback
 * position. The assertions read both the screens' views and the service's getters, covering repeat
 * and shuffle, reopening from the notification, loading a playlist the service lacks, stored
 * positions and the order of broadcasts.
 */
package fr.norvivan.satan;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The remote track's URL, which is also the cache key that stored() reads the position from.
     */
    private static final String REMOTE = "http://localhost:8000/remote_tone.wav";
    /**
     * Prefix of the extra names carried by service intents and broadcasts.
     */
    private static final String PREFIX = "fr.norvivan.satan.extra.";

    private HttpServer www;

    @After
    public void stopWww() {
        // Frees port 8000 so that the next test's serveWww() can bind it again.
        www.stop(0);
    }

    @Before
    public void host() throws Exception {
        www = FoundationTest.serveWww();
        // The host's player knows every source as a five-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Host.start();
        // The cache's maps are static: drop positions kept by an earlier test.
        AudioCacheService.putCache(AudioCacheService.CURRENT_CACHE_FILE, null);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; the pump that follows
        // delivers the service intents it started.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.pump();
        return activity;
    }

    private static void wait(int ms) {
        // idleFor runs every message due within the span. For example, wait(2100) during playback
        // moves the position about 2.1 seconds, which is shown as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.pump();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.pump();
    }

    private static void tapRow(Activity activity, int row) {
        Host.row(activity, row).performClick();
        Host.pump();
    }

    private static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.pump();
    }

    private static void context(Activity activity, int group, int row) {
        // The group id picks the command and the item id picks the row; for example,
        // context(activity, 18, 1) resets row 1's stored position in the test below.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.pump();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Only the notification on the audio_playback channel counts; null means the playback
        // notification is gone, as it is after stop.
        for (Notification n : all) if ("audio_playback".equals(n.getChannelId())) return n;
        return null;
    }

    private static String title() {
        return Host.audio.getTrackTitle();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        Audio44158 activity = open(Audio44158.class, null);
        // A fresh launch plays the first track.
        assertEquals("Morning Bell", text(activity, R.id.track_title));
        // The launch played row 0, so this tap switches playback to row 1.
        tapRow(activity, 1);
        assertEquals(AudioService.PlaybackState.Playing, Host.audio.getPlaybackState());
        assertEquals("Morning Remote Tone", text(activity, R.id.track_title));
        // The five-second duration given by the media info provider is shown as 0:05.
        assertEquals("0:05", text(activity, R.id.time_total));
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        wait(2100);
        assertEquals("0:02", text(activity, R.id.time_current));

        Notification note = notification();
        assertEquals("Morning Remote Tone", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sending the content intent only records the activity start; the recorded intent is kept
        // to reopen the screen at the end of the test.
        note.contentIntent.send();
        Intent reopen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Audio44158.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        menu(activity, R.id.share);
        // The shared text is "Listening to ", then the title, a space and the track's URL.
        assertEquals("Listening to Morning Remote Tone " + REMOTE,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Pause swaps the buttons and blinks the time; play resumes where it was.
        tap(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, Host.audio.getPlaybackState());
        assertTrue(shown(activity, R.id.play));
        assertFalse(shown(activity, R.id.pause));
        wait(500);
        // Half a second into the pause the time is hidden, and after another half second it shows
        // again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        wait(500);
        assertTrue(shown(activity, R.id.time_current));
        tap(activity, R.id.play);
        assertTrue(Host.audio.isPlaying());
        // Play resumes from the paused position, which was reached after 2.1 seconds of playing,
        // so it is at least 2000.
        assertTrue(Host.audio.getPosition() >= 2000);
        assertTrue(shown(activity, R.id.time_current));

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a drag of the bar; seeking to 4000
        // shows 0:04.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        Host.pump();
        assertEquals(4000, Host.audio.getPosition());
        assertEquals("0:04", text(activity, R.id.time_current));

        tap(activity, R.id.next);
        assertEquals("Morning Live Radio", text(activity, R.id.track_title));
        // Row 2 is the live stream; two taps on prev go from row 2 to 1 and then to 0.
        assertTrue(Host.audio.isStreaming());
        tap(activity, R.id.prev);
        tap(activity, R.id.prev);
        assertEquals("Morning Bell", text(activity, R.id.track_title));
        assertFalse(Host.audio.isStreaming());

        menu(activity, R.id.stop);
        assertTrue(Host.audio.isStopped());
        assertTrue(shown(activity, R.id.play));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertNull(notification());

        // Reopened from the notification, the screen leaves the stopped player alone.
        open(Audio44158.class, reopen);
        assertTrue(Host.audio.isStopped());
    }

    @Test
    public void repeatAndShuffleDecideWhatFollowsATrack() {
        // AutoPlayTrack 1 makes the screen start on row 1 instead of row 0.
        Audio44160 activity = open(Audio44160.class, new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Evening Remote Tone", text(activity, R.id.track_title));
        int last = Host.audio.getPlaylist().size() - 1;
        // Each tap moves repeat one step, from off to one track, then to all tracks, then back to
        // off, with a toast naming the new mode.
        tap(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // 5.5 seconds is past the five-second end, so the same track, index 1, starts again.
        wait(5500);
        assertEquals("Evening Remote Tone", title());
        assertEquals(1, Host.audio.getPlaylist().getCurrentIndex());
        tap(activity, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audio.getRepeatMode());
        tapRow(activity, last);
        // With all tracks repeating, the end of the last row wraps playback to row 0, Evening
        // Gong.
        wait(5000);
        assertEquals("Evening Gong", text(activity, R.id.track_title));
        tap(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // With repeat off, the end of row 0 goes on to row 1.
        wait(5000);
        assertEquals("Evening Remote Tone", title());
        tapRow(activity, last);
        // With repeat off, the end of the last row stops the player, which stays on the last
        // index.
        wait(5100);
        assertTrue(Host.audio.isStopped());
        assertEquals(last, Host.audio.getPlaylist().getCurrentIndex());
        // Previous at the first track goes to the last; next at the last to the first.
        tapRow(activity, 0);
        tap(activity, R.id.prev);
        assertEquals(last, Host.audio.getPlaylist().getCurrentIndex());
        tap(activity, R.id.next);
        assertEquals("Evening Gong", title());
        assertTrue(Host.audio.isPlaying());

        // The menu entries set the same modes without a toast.
        menu(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audio.getRepeatMode());
        menu(activity, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audio.getShuffleMode());
        menu(activity, R.id.shuffle_mode_off);
        menu(activity, R.id.repeat_mode_off);

        tapRow(activity, 0);
        tap(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audio.getShuffleMode());
        // The shuffled order starts with the current track; each track plays once, then the player stops.
        List<String> heard = new ArrayList<>();
        // Each round records the current title and then waits one track length. With three tracks,
        // so last = 2, there are three rounds and then the player stops; the bound of last + 2
        // rounds ends the loop even if it never stops.
        for (int i = 0; i <= last + 1 && !Host.audio.isStopped(); i++) {
            heard.add(title());
            wait(5000);
        }
        assertEquals(last + 1, heard.size());
        assertTrue(heard.containsAll(Arrays.asList("Evening Gong", "Evening Remote Tone", "Evening Live Radio")));
        tap(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    /** Plays row 1, closes the screen while the player goes on to row 2, and reopens it from the notification. */
    private static void reopenedScreenFollowsThePlayer(Class<? extends Activity> type) {
        // Playing row 0 and destroying the screen leaves the service playing; after 5.1 seconds it
        // has moved on to row 1 by itself.
        ActivityController<? extends Activity> first = Robolectric.buildActivity(type).setup();
        Host.pump();
        tapRow(first.get(), 0);
        first.pause().stop().destroy();
        Host.pump();
        wait(5100);
        assertEquals(1, Host.audio.getPlaylist().getCurrentIndex());
        ActivityController<? extends Activity> again = Robolectric.buildActivity(type,
                new Intent().putExtra("fromNotification", true)).setup();
        Host.pump();
        // The reopened screen selects the service's current row, 1, instead of restarting playback
        // from row 0.
        assertTrue(Host.row(again.get(), 1).isSelected());
        assertFalse(Host.row(again.get(), 0).isSelected());
        assertEquals(1, Host.audio.getPlaylist().getCurrentIndex());
        String third = Host.audio.getPlaylist().getItem(2).title;
        tap(again.get(), R.id.next);
        assertEquals(third, title());
        again.pause().stop().destroy();
    }

    @Test
    public void aReopenedScreenFollowsThePlayer() {
        reopenedScreenFollowsThePlayer(Audio44158.class);
        // Both screens run in turn against the same Host services.
        reopenedScreenFollowsThePlayer(Audio44160.class);
    }

    @Test
    public void aPlayForAPlaylistNotHeldLoadsItThenPlays() throws Exception {
        ActivityController<Audio44158> screen = Robolectric.buildActivity(Audio44158.class).setup();
        Host.pump();
        Audio44158 activity = screen.get();
        menu(activity, R.id.stop);
        screen.pause().stop().destroy();
        // With the screen closed, the service restarts without a playlist; the download-and-play
        // intent names the screen's.
        AudioService restarted = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio44158_PlaylistManager.createLoadIntent(activity, "Audio44158_playlist.json");
        // The load intent is wrapped in an immutable PendingIntent with request code 9 and carried
        // in the play intent.
        Intent play = new Intent(restarted.getPlayAction(), null, activity, AudioService.class)
                .putExtra(PREFIX + "TRACK_INDEX", 1)
                .putExtra(PREFIX + "PLAYLIST_ID", Audio44158.class.getName())
                .putExtra(PREFIX + "TITLE", "Morning Remote Tone")
                .putExtra(PREFIX + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 9, load, PendingIntent.FLAG_IMMUTABLE));
        restarted.onStartCommand(play, 0, 1);
        // At first only the TITLE extra is known, and no playlist is held; pump() then delivers
        // the load intent, after which the named playlist plays from TRACK_INDEX 1.
        assertNull(restarted.getPlaylist());
        assertEquals("Morning Remote Tone", restarted.getTrackTitle());
        Host.pump();
        assertTrue(restarted.isPlaying());
        assertEquals(Audio44158.class.getName(), restarted.getPlaylist().id);
        assertEquals(1, restarted.getPlaylist().getCurrentIndex());

        // While another playlist is awaited, a handed-over playlist of another id is ignored and
        // the awaited one plays when it arrives.
        Intent other_ = new Intent(play).putExtra(PREFIX + "PLAYLIST_ID", "other");
        other_.removeExtra(PREFIX + "PLAYLIST_LOAD_INTENT");
        restarted.onStartCommand(other_, 0, 1);
        Playlist mine = Host.audio.getPlaylist();
        // The screen's own playlist is handed over; its id does not match "other", so playback
        // stays where it was.
        AudioService.onPlaylistExpanded(mine);
        Host.pump();
        assertEquals(Audio44158.class.getName(), restarted.getPlaylist().id);
        assertEquals("Morning Remote Tone", restarted.getTrackTitle());
        Playlist other = new Playlist.PlaylistBuilder("other", "Audio44158/playlist_370793_266178_44158").addTracks(
                new String[]{"bell_tone.wav"}, new String[]{"Other Bell"}, null, new String[]{"asset"}).build();
        AudioService.onPlaylistLoaded(other);
        Host.pump();
        // The handed-over playlist with the awaited id is used as the same instance, not as a
        // copy.
        assertTrue(restarted.getPlaylist() == other);
        assertEquals("Other Bell", restarted.getTrackTitle());
        assertTrue(restarted.isPlaying());
    }

    /** Positions are checked to 100 ms: the host's clock moves a little while a tap is handled. */
    private static void near(int expected, int actual) {
        // Accepts any value from expected up to, but not including, expected + 100.
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 100);
    }

    private static int stored() {
        return Host.cache.getItem(REMOTE).position;
    }

    @Test
    public void positionIsKeptOnPauseAndStopAndReset() {
        Audio44160 activity = open(Audio44160.class, null);
        tapRow(activity, 1);
        wait(2000);
        tap(activity, R.id.pause);
        // After 2 seconds of playing, the pause stores about 2000, exactly the player's position.
        near(2000, stored());
        assertEquals(Host.audio.getPosition(), stored());
        int paused = stored();
        tapRow(activity, 0);
        wait(1000);
        // Back on the remote track, it goes on where it was paused.
        tapRow(activity, 1);
        // Returning to row 1 after a second on row 0 resumes at the stored pause point.
        near(paused, Host.audio.getPosition());
        wait(1000);
        menu(activity, R.id.stop);
        // Stop stores the position reached, about one second past the paused value.
        near(paused + 1000, stored());
        // Rewind resets the stored position: the track starts over.
        context(activity, 18, 1);
        assertEquals(0, stored());
        tapRow(activity, 1);
        near(0, Host.audio.getPosition());
        // A finished track starts over next time.
        wait(4000);
        context(activity, 16, 1);
        // After 4 seconds of play, group 16 on row 1 leaves about 4000 stored.
        near(4000, stored());
        tap(activity, R.id.play);
        wait(1100);
        // Play plus 1.1 seconds passes the five-second end (4000 + 1100 = 5100), so playback moves
        // to row 2 and the stored position of row 1 drops to 0.
        assertEquals("Evening Live Radio", title());
        assertEquals(0, stored());
    }

    @Test
    public void broadcastsCarryWhatTheScreensRead() {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("fr.norvivan.satan.broadcast." + name);
        // Under Android's intent matching, a broadcast that carries the DEFAULT category reaches
        // only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // The live stream cannot be played: its source is unknown to the host's player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("http://localhost:8000/stream")) ? null
                : new ShadowMediaPlayer.MediaInfo(5000, 0));
        Audio44160 activity = open(Audio44160.class, null);
        tapRow(activity, 1);
        wait(1000);
        List<String> seen = new ArrayList<>();
        for (Intent i : heard) {
            String action = i.getAction().substring("fr.norvivan.satan.broadcast.".length());
            if (action.equals("STATE_CHANGED")) {
                // The player type is read with a default of -1, so a missing extra would show as
                // -1 in the list.
                action += "=" + i.getStringExtra(PREFIX + "STATE") + "/" + i.getIntExtra(PREFIX + "PLAYER_TYPE", -1);
            } else if (action.equals("POSITION_CHANGED")) {
                action += "=" + i.getIntExtra(PREFIX + "SEEK_POSITION", -1);
            } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                action += "=" + i.getStringExtra(PREFIX + "NOW_PLAYING_TEXT");
            }
            seen.add(action);
        }
        // For a tap on row 1 followed by one second, the order is Preparing, the track change, the
        // new text, Playing, and then one position update at 1000.
        assertEquals(Arrays.asList("STATE_CHANGED=Preparing/0", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED=Evening Remote Tone", "STATE_CHANGED=Playing/0",
                "POSITION_CHANGED=1000"), seen);
        heard.clear();
        tapRow(activity, 2);
        // After the tap on the unplayable row 2, only the last broadcast is checked, and it must
        // be the error.
        Intent last = heard.get(heard.size() - 1);
        assertEquals("fr.norvivan.satan.broadcast.ERROR", last.getAction());
        assertTrue(last.getStringExtra(PREFIX + "ERROR_MESSAGE").startsWith("Cannot play Evening Live Radio"));
        assertTrue(Host.audio.isStopped());
        // After the failed source the duration is -1, and the title view shows the error message
        // instead of a track name.
        assertEquals(-1, Host.audio.getDuration());
        assertEquals(last.getStringExtra(PREFIX + "ERROR_MESSAGE"), text(activity, R.id.track_title));
    }
}
