/*
 * Plays the items of one playlist with a single MediaPlayer, all on the main thread.
 * onStartCommand dispatches the actions; a PLAY for a playlist not held fires its load intent and
 * waits, and handOver later posts the loaded playlist to the running instance, which plays
 * startIndex. Each track goes from release of the old player through prepareAsync to onPrepared,
 * which seeks to the position stored in the cache and starts. State, track, position and errors go
 * out as local broadcasts. The cache handle comes from binding AudioCacheService in onCreate, so
 * it is null until that connects.
 */
package fr.norvivan.satan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer. It is driven by the audio actions, reports
 * through local broadcasts, keeps each item's position in the audio cache (the PlayerHandle of
 * AudioCacheService) and shows a foreground notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "fr.norvivan.satan.audio.action.";
    private static final String EXTRA_PREFIX = "fr.norvivan.satan.extra.";
    private static final String BROADCAST_PREFIX = "fr.norvivan.satan.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 4401;

    /** The running instance, to which the playlist managers hand their playlists. */
    private static AudioService instance;

    /** The track played when an awaited playlist arrives and playOnLoad is set. */
    public int startIndex;
    /**
     * Set by a PLAY whose playlist must be loaded first; cleared once takePlaylist plays or when
     * the load intent turns out to be cancelled.
     */
    private boolean playOnLoad;
    /**
     * Id of the playlist a PLAY is waiting for; while it is null, a handed-over playlist is taken
     * only when none is held.
     */
    private String awaitedPlaylistId;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True from onPrepared until release or completion; it guards every MediaPlayer call that
     * needs a prepared player.
     */
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private String requestedTitle;
    /**
     * Sent with every STATE_CHANGED; each action may update it, otherwise it keeps its last value.
     */
    private int playerType;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcaster;
    private PlayerHandle playerHandle;
    private boolean cacheBound;
    /**
     * Runs the position ticker and the handed-over playlists on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Reports the position once a second while playing.
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops itself once playback is not Playing; start removes it before
            // posting it again, so only one ever runs.
            if (state == PlaybackState.Playing) {
                send(event("POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition()));
                handler.postDelayed(this, 1000L);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef is cast to PlayerHandle; a binder of another type leaves the handle null
            // and the cache unused.
            playerHandle = binder instanceof ServiceBinder
                    ? (PlayerHandle) ((ServiceBinder) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerHandle = null;
        }
    };

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /** Called by the playlist managers (on their own threads) once a playlist is loaded. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Called by the playlist managers (on their own threads) once a playlist is expanded. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * The managers call this on their own threads, so the playlist is posted to the main thread;
     * if no service runs by then, it is dropped.
     */
    private static void handOver(final Playlist newPlaylist) {
        if (newPlaylist == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) service.takePlaylist(newPlaylist);
            }
        });
    }

    // Takes the awaited playlist (or any, when none is held or awaited) and plays startIndex if asked.
    private void takePlaylist(Playlist newPlaylist) {
        // Example: while awaiting "A", playlist "B" is ignored and "A" is taken; with nothing
        // awaited, a playlist is taken only when none is held yet.
        if (awaitedPlaylistId != null ? !awaitedPlaylistId.equals(newPlaylist.id) : playlist != null) {
            return;
        }
        setPlaylist(newPlaylist);
        if (playOnLoad) {
            playOnLoad = false;
            play(startIndex, false);
        }
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        awaitedPlaylistId = null;
        // The new playlist starts with the service's current state, so it agrees with
        // getPlaybackState.
        if (newPlaylist != null) newPlaylist.playbackState = state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlayOnLoad(boolean play) {
        playOnLoad = play;
    }

    /** The item being played or last played; null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current item's title, else the TITLE of the last PLAY, else "". */
    public String getTrackTitle() {
        if (currentItem != null && !TextUtils.isEmpty(currentItem.title)) return currentItem.title;
        return requestedTitle != null ? requestedTitle : "";
    }

    /** True while a track is prepared (playing or paused). */
    public boolean hasTrack() {
        return prepared;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current item plays from its remote uri. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Milliseconds, -1 when no track is prepared. */
    public int getPosition() {
        // player is read only when prepared, since release sets it to null.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) player.seekTo(position);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        // The field keeps the mode for when no playlist is held; getRepeatMode prefers the
        // playlist's.
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void onPlay(Intent intent) {
        requestedTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        // A null PLAYLIST_ID keeps the held playlist; a differing id, or having no playlist at
        // all, goes through loading.
        if (playlist == null || id != null && !id.equals(playlist.id)) {
            // Not the playlist held here: have its manager load it; takePlaylist then plays.
            startIndex = Math.max(index, 0);
            setPlayOnLoad(true);
            awaitedPlaylistId = id;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Without a load intent nothing is loaded, and the request waits until a playlist with
            // the awaited id is handed over.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    setPlayOnLoad(false);
                }
            }
            return;
        }
        // A missing TRACK_INDEX (-1) makes play fall back to the current item, and resume lets a
        // paused one continue.
        play(index, true);
    }

    /**
     * Starts the playlist's item at index (the current one, or 0, when invalid); with resume, a
     * paused current item is resumed instead.
     */
    private void play(int index, boolean resume) {
        if (playlist == null || playlist.size() == 0) return;
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 2 plays item 2; with no valid current index,
            // item 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Resuming needs the same uri and title, so a PLAY for another item while paused starts
        // that item afresh.
        if (resume && state == PlaybackState.Paused && prepared && AudioItem.isSameItem(item, currentItem)) {
            start();
            return;
        }
        // The old player is released before currentItem changes, so its position and STOPPED
        // status are stored under the old item.
        release(true);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        send(event("TRACK_CHANGED"));
        send(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle()));
        try {
            // An asset, else the downloaded copy, else the uri itself (streaming).
            String path = playerHandle != null && playerHandle.isCached(item.uri) ? playerHandle.getFilePath(item.uri) : null;
            streaming = false;
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(
                        TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The caller may close the descriptor once setDataSource returns.
                fd.close();
            } else if (path != null && new File(path).exists()) {
                player.setDataSource(path);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers unchecked setDataSource failures; any failure stops playback
            // with an ERROR.
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced or released are ignored.
        if (mp != player) return;
        prepared = true;
        // Live streams never resume at a stored position.
        CacheItem cached = playerHandle != null && !isLive() ? playerHandle.getItem(currentItem.uri) : null;
        if (cached != null && cached.position > 0) mp.seekTo(cached.position);
        start();
    }

    private void start() {
        player.start();
        setState(PlaybackState.Playing);
        // STREAMING marks sound from the remote uri, and PLAYING marks an asset or a local copy.
        setCacheStatus(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        showNotification();
        handler.removeCallbacks(positionTicker);
        handler.postDelayed(positionTicker, 1000L);
    }

    private void pause() {
        // Pausing while preparing, paused or stopped does nothing, so player is never null here.
        if (state != PlaybackState.Playing) return;
        player.pause();
        storePosition();
        handler.removeCallbacks(positionTicker);
        setCacheStatus(CacheItem.CacheState.PAUSED);
        setState(PlaybackState.Paused);
    }

    private void stop() {
        release(true);
        handler.removeCallbacks(positionTicker);
        // Removes the foreground notification; the next start shows it again.
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    // Moves on as the repeat and shuffle modes say; the finished item starts over next time.
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // prepared is cleared first, so the release inside play or stop does not store the end
        // position over the 0 set next.
        prepared = false;
        if (playerHandle != null) playerHandle.setPosition(currentItem.uri, 0);
        // When advance returns false, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex(), false);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) fail("error " + what + " (" + extra + ")");
        // Returning true tells MediaPlayer the error is handled, so onCompletion does not follow
        // it.
        return true;
    }

    // Stopped is sent before ERROR, as the screens clear the title on Stopped.
    private void fail(String detail) {
        // release(false) keeps the failing player's position out of the cache; the release inside
        // stop then finds no player.
        release(false);
        stop();
        send(event("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                "Cannot play " + getTrackTitle() + (detail != null ? ": " + detail : "")));
    }

    private void release(boolean keepPosition) {
        if (player == null) return;
        if (keepPosition && prepared) storePosition();
        // Runs on every release, even before the player is prepared, so the item never stays
        // marked PLAYING or STREAMING.
        setCacheStatus(CacheItem.CacheState.STOPPED);
        player.release();
        player = null;
        prepared = false;
    }

    private boolean isLive() {
        // currentItem must be set; callers reach this only with a player, which play creates after
        // setting it.
        return currentItem.sourceType != null && currentItem.sourceType.isLiveStream();
    }

    private void storePosition() {
        if (playerHandle != null && !isLive()) playerHandle.setPosition(currentItem.uri, player.getCurrentPosition());
    }

    private void setCacheStatus(CacheItem.CacheState status) {
        // Skipped while the cache is not bound or before anything has been played.
        if (playerHandle != null && currentItem != null) playerHandle.setStatus(currentItem.uri, status);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Every call is broadcast, even when the state is the same as before.
        if (playlist != null) playlist.playbackState = newState;
        send(event("STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private Intent event(String name) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent) {
        // broadcaster is set in onCreate, so no event can be sent before it.
        broadcaster.sendBroadcast(intent);
    }

    // The notification's tap reopens the screen whose class name is the playlist id.
    private void showNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getTrackTitle()).setOngoing(true);
        if (playlist != null && playlist.id != null) {
            try {
                Intent open = new Intent(this, Class.forName(playlist.id)).putExtra("fromNotification", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with request
                // code 0, and FLAG_IMMUTABLE keeps its content fixed.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } catch (ClassNotFoundException e) {
                // no screen of that name: the notification opens nothing
            }
        }
        // Called on every start, which also updates the notification's title to the new track.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Creating a channel that already exists with the same id does nothing, so this can run on
        // every create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Audio playback", NotificationManager.IMPORTANCE_LOW));
        }
        // BIND_AUTO_CREATE starts AudioCacheService if needed; the handle arrives later in
        // onServiceConnected, so an early play may run without the cache.
        cacheBound = bindService(new Intent("fr.norvivan.satan.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only keeps the service (and its cache binding) running.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) return START_NOT_STICKY;
        // A missing PLAYER_TYPE keeps the previous value.
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            onPlay(intent);
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPrevAction()) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex(), false);
        } else if (action.equals(getNextAction()) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex(), false);
        }
        // START_NOT_STICKY: after killing the service, the system does not restart it with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach this service object itself through the binder.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // stop runs first, so the player's position is stored while the cache binding still
        // exists.
        stop();
        if (cacheBound) unbindService(cacheConnection);
        cacheBound = false;
        playerHandle = null;
        // Cleared only if it still points here, so a newer instance's reference is kept.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
