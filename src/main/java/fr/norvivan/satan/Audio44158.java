/*
 * Shows one fixed playlist of audio tracks with playback controls, and drives a bound playback
 * service and a bound audio cache service through intents and direct calls. onCreate builds the
 * playlist from resource arrays, or asks the playlist manager service to load or expand it.
 * onStart binds both services and registers local broadcast receivers, and onStop undoes each of
 * these. Broadcasts from the playback service update the seek bar, buttons and title, while cache
 * broadcasts start a background task that brings each track's cache status in line with the files
 * on disk. Row context menus set ringtones, share, download and fetch track details into a dialog,
 * with permission prompts in between.
 */
package fr.norvivan.satan;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity that show a list of audio items.
 */
public class Audio44158 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean featureEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Color from the toolbar swatch, painted behind the music controls in onToolbarSwatchReady; it
     * is unset until a swatch other than -1 arrives.
     */
    private int barColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state, and it is compared with the "no track" string to decide whether incoming
     * text may replace it.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; nearly every method
     * checks it for null, because the service binds asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Each receiver field is null while unregistered; onStart registers only when the field is
     * null and onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the bindService result from onStart and is then kept by the connection callbacks;
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The one sync task in flight; syncCache cancels it before starting a new one, and onStop
     * cancels it and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    // We keep a reference to the track info dialog view.
    // This is not saved along with the track info strings,
    // but is re-created from the layout.
    private View trackInfoView;
    /**
     * Saved in onSaveInstanceState from the live scroll view and reapplied in onPrepareDialog
     * after layout; showTrackInfo resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY; // remember scroll position
    // These are used to implement the async task for getting track info.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3; it is parcelled into the saved state so a
     * rebuilt activity can restart the fetch, and it is cleared when the result arrives, on cancel
     * and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running details task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    StreamInfoTask pendingTask;
    /**
     * Stream URI whose status lookup last failed with code -3 or -1; it is written by the failure
     * callback, read by differsFromLastFailedUri and kept across recreation in the saved state.
     */
    volatile String lastFailedUri;
    /**
     * True when the track resources need expanding by the playlist manager; it decides whether
     * onStop saves the playlist file and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first place that can
     * start playback with a bound service plays track 0 and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been created yet or the item was
     * removed because no refresh is needed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner asked for before the menu existed; onCreateOptionsMenu starts it
     * once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; set when the playlist is expandable and kept across
     * recreation.
     */
    private boolean needsRefresh;
    /**
     * True while the track details dialog (id 2) is meant to be visible; the OK and cancel
     * listeners clear it, and a true value at startup makes the playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; it can be replaced by the service's instance on connect or
     * by the manager's result, so other code reads it anew each time rather than keeping it.
     */
    private Playlist playlist;
    private PlayerHandle playerHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it; it is passed to AppInfo.getAppName when share text falls back
     * to the app name.
     */
    int fallbackIconId = -1;
    /**
     * pendingPermissionType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry the
     * request through permission dialogs and the system settings screen; -1 in either means no
     * request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from the podcast preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast so each new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * primaryColor and secondaryColor are placeholders until applyThemeColors, called from
     * onCreate, sets them from the theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only once the connection arrives, while bindRequested turns true as
     * soon as bindService is called; onStart checks both so a bind still in progress is not
     * repeated, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These four flags gate both the context menu entries added in onCreateTrackMenu and the
     * matching actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick so the current time alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    /**
     * Created along with the activity and used to post dialog changes back to the activity's
     * looper from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    // The track we auto-play when the activity is first shown.
    private int autoPlayTrack = -1;

    // Handle the connection to the audio playback service
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the value from get() is checked for
            // null below before any use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first because refreshPlaybackControls stops blinking when the
            // service is not on our playlist; blinking then starts only for our playlist in the
            // paused state.
            refreshPlaybackControls();
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Both a playlist and a bound service are needed to share one playlist between them;
            // otherwise only the mode icons below are updated.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours is adopted, so this activity and
                // the service share one instance with one current index; a non-empty service
                // playlist that does not match is left alone, and an empty or missing one is
                // replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Take over the service's playlist if it is the one we show.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 with play-on-load off keeps handing over the playlist from
                        // starting playback by itself.
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                // An explicit track from the intent wins over the default auto-play: launching
                // with AutoPlayTrack 3 plays track 3, while a fresh launch without the extra plays
                // track 0; both flags are cleared so a reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the modes stored in preferences rather than the service's own
            // modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        } // onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // As in playbackConnection, the service comes from the binder's reference, but here it
            // is used without a null check.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache service is given its two data file names, and then a sync runs at once so
            // the rows show the cache status as soon as the binding is up.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.preload("Audio44158_cache.dat");
            syncCache();
        } // onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The player handle is dropped together with the cache binding.
            playerHandle = null;
        }
    };
    // Toggles the visibility of the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The visibility is set from blinkOn before flipping it, so the first tick hides the
            // time and the next tick shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second; it reposts itself only while the service is
     * playing, so pausing or stopping ends the loop until refreshPlaybackControls posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Runs off the UI thread, reading the playlist and services through the activity field that
     * syncCache sets before execute. It walks the playlist, fixes each item's cache entry against
     * the files on disk and the service state, and returns a Boolean telling onPostExecute whether
     * the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio44158 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean adapterUpdateRequired = false;
            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                // With the playback service bound, playing states are reconciled as well; without
                // it, the loop further down only fixes the saved and downloaded flags.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in for the
                    // current one. isCurrentItem is only used together with samePlaylist below,
                    // so its value does not matter in that case.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numberOfItems = activity.playlist.size();
                    // The cancel check between items lets syncCache stop a superseded run partway
                    // through the list.
                    for (int i = 0; i < numberOfItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A saved entry loses its saved flag when caching is off or the
                                // file is gone, so the row no longer offers a missing local copy.
                                if (cacheItem.saved) {
                                    // If this file is marked as saved and we can't
                                    // find the local file, reset the status.
                                    if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.filePath))) {
                                        activity.cacheService.setSaved(uri, false);
                                        adapterUpdateRequired = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileValid(cacheItem.filePath)) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    adapterUpdateRequired = true;
                                }
                                CacheItem.CacheState originalStatus = cacheItem.status;
                                // With the download queue enabled, entries still marked QUEUED are
                                // requested again, but only for downloadable items that are not
                                // live streams.
                                if (queueEnabled && originalStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.sourceType.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((originalStatus == CacheItem.CacheState.PLAYING
                                        || originalStatus == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // A playing state that isn't our current item is reset to stopped.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    adapterUpdateRequired = true;
                                }
                            }
                            // The service's current item gets its status from the service: playing
                            // and streaming gives STREAMING, playing otherwise gives PLAYING,
                            // paused gives PAUSED, and a stopped service leaves the status as it
                            // is.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    adapterUpdateRequired = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    adapterUpdateRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    int numberOfItems = activity.playlist.size();
                    for (int i = 0; i < numberOfItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // If this file is marked as saved and we can't find
                                    // the local file, reset the status.
                                    if (cacheEnabled && activity.isCachedFileValid(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileValid(cacheItem.filePath)) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                adapterUpdateRequired = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The primitive is boxed into a Boolean, which onPostExecute casts the result back to.
            return adapterUpdateRequired;
        } //doInBackground

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean adapterUpdateRequired = (Boolean) result;
            // Rows are redrawn only when the run recorded a change and the list still exists.
            if (!isCancelled() && adapterUpdateRequired && activity.recyclerView != null) {
                RecyclerView.Adapter itemAdapter = activity.recyclerView.getAdapter();
                if (itemAdapter != null) {
                    itemAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Told of every change in the audio cache: the rows are redrawn and brought in line again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sync runs in the background, so the rows are redrawn at once with the current
            // cache data and again by the task if it changes anything.
            syncCache();
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * An AsyncTask instance can execute only once, so each sync needs a new task; cancelling the
     * previous one with interruption keeps two runs from editing the same cache entries.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Receives the playback service's local broadcasts; every one of them is ignored unless the
     * service is playing the playlist shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react when the service is playing the playlist shown here.
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("fr.norvivan.satan.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("fr.norvivan.satan.extra.STATE");
                intent.getIntExtra("fr.norvivan.satan.extra.PLAYER_TYPE", 0);
                // A missing state extra, or one that names no PlaybackState, makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing a track: the service's title is shown, the pause button appears,
                    // blinking stops and the time resets to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true); // hide play button
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar field is cleared in onStop, so it may have to be found
                        // again here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false); // show play button
                        stopBlinking();
                        // The title is cleared on stop unless it already reads "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing refreshes the controls, which resets the seek bar's max to the
                        // new duration and starts the once-a-second progress polling.
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true); // hide play button
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false); // show play button
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so the current track's look follows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("fr.norvivan.satan.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and time indicator.
                if (seekBar != null) {
                    // The extra defaults to 0 when it is missing, which shows 0:00.
                    int position = intent.getIntExtra("fr.norvivan.satan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("fr.norvivan.satan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("fr.norvivan.satan.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes "no track"; otherwise a stopped service blanks
                // it unless the title already reads "no track". Example: stopped, title "Song A",
                // text "Song B" arrives; the title becomes empty.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // When stopped, clear the text unless it already shows "no track".
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Of the remaining actions only ERROR has an effect, showing its message as the title;
            // TRACK_CHANGED passes through with nothing done.
            if (!"fr.norvivan.satan.broadcast.TRACK_CHANGED".equals(action)
                    && "fr.norvivan.satan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("fr.norvivan.satan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        } //onReceive
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"fr.norvivan.satan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "fr.norvivan.satan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the shown
     * one, a failed load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "fr.norvivan.satan.Audio44158.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean startNewTrack = true;
            if (loaded) {
                // The service is handed the new playlist only if it is bound and holds no playlist
                // or ours; this also keeps audioService from being used below when it is null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    startNewTrack = false;
                }
                // The modes are read from preferences before the playlist is swapped, because the
                // file does not hold them.
                Playlist.RepeatMode expectedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode expectedShuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio44158_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The playlist loaded from file does not save its
                    // repeat and shuffle mode.
                    playlist.repeatMode = expectedRepeatMode;
                    playlist.shuffleMode = expectedShuffleMode;
                    // Order matters here: the service takes over the playlist first so its current
                    // track carries over, then the rows, icons and file are updated, and only
                    // after that are the controls refreshed against the new state.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded playlist, now with its modes, is written back through the
                    // manager.
                    savePlaylistFile();
                    if (startNewTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackControls();
                    // As on connect, blinking restarts only when the service is paused on this
                    // playlist.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("fr.norvivan.satan.Audio44158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the track resources;
                // its result arrives here again as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            // Same steps as the loaded case, except that no save is started here, since
            // expandPlaylist asks the manager to save after expanding, and the refresh spinner is
            // stopped even when no playlist came back.
            if ("fr.norvivan.satan.Audio44158.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    startNewTrack = false;
                }
                Playlist.RepeatMode expectedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode expectedShuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio44158_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The playlist loaded from file does not save its
                    // repeat and shuffle mode.
                    playlist.repeatMode = expectedRepeatMode;
                    playlist.shuffleMode = expectedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (startNewTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stop the progress indicator.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts with a status extra reach the switch; PLAYLIST_SAVED has no
            // effect. An expansion error stops the spinner, while saving and loading errors change
            // nothing, and an unknown status name makes valueOf throw.
            if (!"fr.norvivan.satan.Audio44158.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "fr.norvivan.satan.Audio44158.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("fr.norvivan.satan.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Moves the service over to the given playlist, keeping the current track
    // if the service was playing another version of the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the shown one, an unrelated service
                // playlist is left untouched by returning early; only another version of the same
                // playlist goes on to have its current track located.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is reused as is when that slot still holds
                    // the service's current item; otherwise the item is looked up in the new list,
                    // first as an item and then by its URI. Example: the current track sat at 4
                    // and moved to 2 in the new list; the lookup gives 2.
                    int newListIndex = servicePlaylist.getCurrentIndex();
                    // The current track may sit at another position in the new playlist.
                    if (newListIndex == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(newListIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newListIndex = newPlaylist.indexOf(currentItem);
                            if (newListIndex == -1) {
                                newListIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            newListIndex = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new playlist's own current
                    // index alone.
                    if (newPlaylist.isValidIndex(newListIndex)) {
                        newPlaylist.setCurrentIndex(newListIndex);
                    }
                }
                // The playback state is copied so rows built from the new list show the track as
                // playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all; the new list then simply
            // becomes the service's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A path is valid only when the cache service is bound, the stored path is non-empty, and the
     * file that the cache service resolves it to exists on disk.
     */
    private boolean isCachedFileValid(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared parentChecker with the key "material".
        return parentChecker.check(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44158_activity_title);
    } // getActivityTitleForAnalytics

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics for this activity.
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown in the action bar with its share
        // icon; otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when the playlist can be refreshed; a spinner asked for
        // before the menu existed starts now that the item is known.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item only shows a toast saying there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the list position and playback state first, then rebuilds the
                // playlist from resources through the manager, which starts the spinner.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The three repeat options need a playlist; without one the item is passed on to the
            // base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // Example: the service has a track titled "Song A" with a shareable URI; the text
                // becomes the listening_to string for "Song A", a space and the URI. A title equal
                // to "no track" is left out.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    // Format a message that includes either the track title
                    // or the uri, or both.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) text = text + " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Nothing to describe, so the app name is shared instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackIconId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Both shuffle options change the mode and then still pass the item on to the base
            // class, because handled stays false.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stopping is sent as an intent with the service's own stop action, not as a direct
            // call.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    } // onOptionsItemSelected(MenuItem)

    /**
     * Builds an empty playlist that carries only its name, id and saved modes, makes it the
     * manager's current playlist, and asks the manager service to fill it from the track resource
     * arrays and save the result to the JSON file. The answer comes back as a PLAYLIST_EXPANDED or
     * ERROR broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("fr.norvivan.satan.Audio44158.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio44158_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistName = "Audio44158/playlist_370793_266178_44158";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        // The audio playlist id currently is just a name identifying
        // the activity it belongs to.
        builder.playlistId = getClass().getName();
        Audio44158_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistManagerIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio44158_track_files);
        playlistManagerIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio44158_track_titles);
        playlistManagerIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio44158_track_descriptions);
        playlistManagerIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio44158_track_types);
        playlistManagerIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME", "Audio44158_playlist.json");
        playlistManagerIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        startRefreshAnimation();
    } //expandPlaylist()

    /**
     * Asks the manager service to read the saved JSON playlist, passing the maximum age in
     * milliseconds; the answer comes back as a playlist broadcast, and PLAYLIST_NOT_LOADED leads
     * on to an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistManagerIntent = new Intent("fr.norvivan.satan.Audio44158.PlaylistManager.action.LOAD", null,
                this, Audio44158_PlaylistManager.class);
        playlistManagerIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME", "Audio44158_playlist.json");
        playlistManagerIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManagerIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this playlist; in
        // every other case the play button shows. Example: the service is playing another
        // activity's playlist, so the play button stays visible here.
        boolean serviceHasOurPlaylist = playing && isServicePlayingPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (serviceHasOurPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (serviceHasOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            // Activity-private preferences hold the list position that refreshTrackList scrolls
            // back to, plus the playback state and current index.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // The checked entries are taken from the modes stored in preferences, not from the
                // playlist object.
                MenuItem checkedItem = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode currentMode = loadRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK: repeatMenuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatMenuItemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem checkedItem = repeatMenu.findItem(repeatMenuItemId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and only tints it with the primary color; the
            // other cases reset the drawable and use the secondary color.
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    } //updateShuffleIcon(Playlist.ShuffleMode)

    /**
     * Sets the mode on both the shown playlist and the service's playlist, shuffling each as
     * needed, then updates the icon, stores the mode under PLAYLIST_MODE for loadShuffleMode, and
     * shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            // The service's list is shuffled separately only when it does not hold the same items
            // as the shown playlist, which has just been shuffled.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameItems(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    } //setShuffleMode(Playlist.ShuffleMode, String)

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK is the only mode with its own drawable; OFF and unknown modes use the
            // secondary color, while ONE_TRACK and ALL_TRACKS use the primary color.
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    } //updateRepeatIcon(Playlist.RepeatMode)

    /**
     * The service is given the mode through its own setter, the shown playlist by field; the mode
     * is then stored under REPEAT_MODE so loadRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) playlist.repeatMode = newMode;
        updateRepeatIcon(newMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    } //setRepeatMode(Playlist.RepeatMode, String)

    /**
     * A named preferences file, unlike getPreferences in savePlaybackState, which is private to
     * this activity; the shuffle and repeat modes are kept here.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("fr.norvivan.satan.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            // The default name makes mode non-null whenever preferences exist, so the fallbacks
            // below apply only without preferences; a stored name that is not a RepeatMode makes
            // valueOf throw.
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            // Same pattern as loadRepeatMode: SEQUENTIAL is the default, and the playlist and
            // service are consulted only when there are no preferences.
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads go into the content ad layout once the base class signals the delayed load.
        AdLoader.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    private void startRefreshAnimation() {
        // The refresh item's action view is swapped for a spinning progress bar; without a menu
        // yet, the request is remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Cleared in every case so a spinner stopped before the menu exists does not start later.
        startProgressWhenReady = false;
    }

    private void setTrackTitle(String newTitle) {
        // The text is stored first so it survives a missing view and is saved with the instance
        // state.
        statusText = newTitle;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    private void setTotalTimeText(String timeText) {
        // The time views are looked up once and cached, and the cached views are reused after
        // that.
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Example: title "T", artist "A", no album, year "1999" gives "T (A, 1999)", followed by a
     * space and the URI when the item is shareable. Without a title only the URI is used. The
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                // Always include the title
                text = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist, hasAlbum, hasYear;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                            if (hasYear) text += ", " + year;
                        } else if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Append the URI if allowed.
                if (audioItem.isShareable()) {
                    if (text.length() > 0) text += " ";
                    text += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // A single toast is reused so that a new message replaces the previous one.
    private void showToast(String message) {
        // Empty messages are ignored, so a null or empty toastMessage from setShuffleMode or
        // setRepeatMode shows nothing.
        if (message == null || message.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private boolean isServicePlayingPlaylist() {
        // The service is playing our playlist if its playlist is the
        // same as the one shown by this activity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    } //isServicePlayingPlaylist

    private void refreshPlaybackControls() {
        // Looked up on each call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is live only when the service is playing this playlist; in every other
            // case the branch at the end resets all controls to the empty "no track" state.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Reset max in case the track changed and the track length is different.
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown text only when the title view is not
                    // cached yet, or when the text is missing or reads "no track", so a status
                    // message is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each refresh; only drags by the user
                // seek the service, while progress set by code is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Only seek the service if it plays our playlist;
                            // otherwise just preview the time.
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The play or pause button follows the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The rows are redrawn so no track is still colored as current.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged(); // re-color current track
            }
        }
    }

    private void stopBlinking() {
        // Blinking stops only when the time view is cached; the view is made visible again because
        // the blinker may have left it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    } //stopBlinking()

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track's position in the playlist,
        // the group id selects the action.
        int menuPosition = item.getItemId();
        // An item id of -1 carries no track position and is passed on to the base class.
        if (menuPosition != -1) {
            int groupId = item.getGroupId();
            // Group 6 is track info and is handled in the else branch further down; every other
            // group picks an action for the row at menuPosition.
            if (groupId != 6) {
                Intent sendIntent = null;
                boolean adapterUpdateRequired = false;
                menuGroups:
                switch (groupId) {
                    // The sound groups check the write-settings permission first; when it is
                    // missing, the type and position are stored and the settings flow resumes them
                    // later. A group whose flag is off leaves the switch and still reports the
                    // item as handled.
                    case 1: { // ringtone
                        if (ringtoneAllowed) {
                            if (canWriteSystemSettings()) {
                                setSoundWithPermission(1, menuPosition);
                                return true;
                            }
                            requestWriteSettingsPermission(1, menuPosition);
                            return true;
                        }
                        break;
                    }
                    case 2: { // notification sound
                        if (notificationAllowed) {
                            if (canWriteSystemSettings()) {
                                setSoundWithPermission(2, menuPosition);
                                return true;
                            }
                            requestWriteSettingsPermission(2, menuPosition);
                            return true;
                        }
                        break;
                    }
                    case 3: { // alarm sound
                        if (alarmAllowed) {
                            if (canWriteSystemSettings()) {
                                setSoundWithPermission(3, menuPosition);
                                return true;
                            }
                            requestWriteSettingsPermission(3, menuPosition);
                            return true;
                        }
                        break;
                    }
                    // Sharing a row builds the same text as for the current track; a missing
                    // playlist or item shows an error toast, and the item is still reported as
                    // handled.
                    case 4: { // share
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(menuPosition);
                                if (audioItem != null) {
                                    String text = buildNowPlayingText(audioItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackIconId));
                                    }
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        // Groups 11 to 19 act on downloads and playback; any other group goes to
                        // the base class.
                        switch (groupId) {
                            // Builds a play intent for this track, including a pending intent that
                            // reloads the playlist file, and wraps it in a pending intent that
                            // starts the service. That intent is given to the download, so
                            // playback starts once the file is cached. Each pending intent gets
                            // its own request code from PendingIdGenerator, so earlier ones are
                            // not replaced.
                            case 11: { // download and play
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(menuPosition);
                                    if (audioItem != null && audioItem.isDownloadable()
                                            && !audioItem.sourceType.isLiveStream()) {
                                        int startServiceRequestCode = PendingIdGenerator.next();
                                        String audioItemTitle = audioItem.title;
                                        Intent audioPlayIntent = new Intent("fr.norvivan.satan.audio.action.PLAY", null,
                                                this, AudioService.class);
                                        audioPlayIntent.putExtra("fr.norvivan.satan.extra.TRACK_INDEX", menuPosition);
                                        audioPlayIntent.putExtra("fr.norvivan.satan.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            audioPlayIntent.putExtra("fr.norvivan.satan.extra.PLAYLIST_ID",
                                                    playlist.id);
                                        }
                                        audioPlayIntent.putExtra("fr.norvivan.satan.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio44158_PlaylistManager.getActionPrefix());
                                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                                            audioPlayIntent.putExtra("fr.norvivan.satan.extra.TITLE", audioItemTitle);
                                        }
                                        Intent loadPlaylistIntent = Audio44158_PlaylistManager.createLoadIntent(this,
                                                "Audio44158_playlist.json");
                                        audioPlayIntent.putExtra("fr.norvivan.satan.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, PendingIdGenerator.next(),
                                                        loadPlaylistIntent, 0));
                                        PendingIntent serviceStarter = PendingIntent.getService(this,
                                                startServiceRequestCode, audioPlayIntent, 0);
                                        // With the cache service bound the download is started
                                        // directly; otherwise a DOWNLOAD intent carries the URI
                                        // and the autoplay intent to the cache service.
                                        if (serviceStarter != null) {
                                            if (cacheService != null) {
                                                cacheService.startDownload(audioItem.uri, false, true, serviceStarter);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "fr.norvivan.satan.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("fr.norvivan.satan.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("fr.norvivan.satan.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("fr.norvivan.satan.extra.AUTOPLAY_INTENT",
                                                    serviceStarter);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Items that cannot be downloaded, such as live streams, leave the
                                // switch and are still reported as handled.
                                break menuGroups;
                            }
                            // Download only: the same checks as above, without autoplay.
                            case 12: { // download
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(menuPosition);
                                    if (audioItem != null && audioItem.isDownloadable()
                                            && !audioItem.sourceType.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.requestDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent(
                                                "fr.norvivan.satan.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("fr.norvivan.satan.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("fr.norvivan.satan.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            case 13: { // cancel download
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(menuPosition);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            case 14:
                            // Groups 14 and 15 both play the row.
                            case 15: // play
                                playTrack(menuPosition);
                                break;
                            case 16: { // pause
                                // Pause and stop act only when the row is the service's current
                                // track of this playlist; any other row leaves the switch with
                                // nothing done.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(menuPosition)) {
                                    audioService.startIndex = 0;
                                    audioService.setPlayOnLoad(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break menuGroups;
                            }
                            case 17: { // stop
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(menuPosition)) {
                                    audioService.startIndex = 0;
                                    audioService.setPlayOnLoad(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break menuGroups;
                            }
                            case 18: { // rewind to the start
                                // Rewinding the current track seeks the service to 0 and clears
                                // the position stored in the cache; any other row only has its
                                // stored position cleared. The rows are redrawn after either.
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(menuPosition)) {
                                        audioService.startIndex = 0;
                                        audioService.setPlayOnLoad(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setPosition(playlist.getUri(menuPosition), 0);
                                        }
                                        adapterUpdateRequired = true;
                                    } else if (cacheService != null) {
                                        cacheService.setPosition(playlist.getUri(menuPosition), 0);
                                        adapterUpdateRequired = true;
                                    }
                                    if (adapterUpdateRequired) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            }
                            // Deleting goes straight to the bound cache service, or through a
                            // DELETE intent when it is not bound.
                            case 19: { // delete the cached copy
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(menuPosition);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("fr.norvivan.satan.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("fr.norvivan.satan.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            }
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached after a play or a started download-and-play.
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) { // track info
                AudioItem audioItem = playlist.getItem(menuPosition);
                if (audioItem != null) {
                    audioItem.sourceType.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    } //onContextItemSelected(MenuItem)

    // Dialog 2 shows the track info, dialog 3 waits while it is being fetched.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The fields are filled only while the dialog is meant to be showing and its view
            // exists; each optional field hides its heading, divider and text together when the
            // string is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String titleData;
                    // A missing or empty title shows the "no title" string instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleData = getString(R.string.track_has_no_title);
                    } else {
                        titleData = trackInfoTitle;
                    }
                    title.setText(titleData);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored after layout by posting it, and only
                        // when a description is shown.
                        final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose URI failed last time skips the lookup and shows only the
                // item's own data.
                if (item.sourceType.isLiveStream()) {
                    // A stream URI equal to lastFailedUri skips the fetch and shows only the item's
                    // own data.
                    if (differsFromLastFailedUri(item.uri)) {
                        pendingItem = item;
                        ShoutcastStatusTask task = new ShoutcastStatusTask(new StreamInfoTask.ResultCallback() {
                            @Override
                            public void onResult(MetadataResult metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onFailure(String uri, int failureCode) {
                                // -3 (HTTP error) and -1 (unreadable page) keep the uri, so the
                                // next request for this stream skips the lookup.
                                if (failureCode == -3 || failureCode == -1) {
                                    lastFailedUri = uri;
                                }
                            }
                        });
                        pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, MetadataResult.empty());
                    return;
                }
                // Local assets are read through a file descriptor; every other item is read by
                // URI.
                pendingItem = item;
                StreamInfoTask.ResultCallback resultHandler = new StreamInfoTask.ResultCallback() {
                    @Override
                    public void onResult(MetadataResult metadata) {
                        showTrackInfo(item, metadata);
                    }

                    @Override
                    public void onFailure(String uri, int failureCode) {
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(resultHandler);
                    pendingTask = task;
                    try {
                        String localUri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder, when set, prefixes the asset path. Example: folder
                        // "audio" and URI "a.mp3" give "audio/a.mp3".
                        String completePath = folder != null && !"".equals(folder) ? folder + "/" + localUri : localUri;
                        task.execute(getAssets().openFd(completePath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, MetadataResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(resultHandler);
                pendingTask = task;
                task.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed by
            // a posted call rather than during its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    } //onPrepareDialog(int, Dialog)

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the fetch and removes the dialog, so the next
                // request builds a fresh one; this happens only while a task is pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Clears the pending state right away, then on the handler removes the progress dialog, fills
     * the detail strings, scrolls to the top and shows dialog 2. It is called from the task
     * callbacks and after a failed asset open.
     */
    private void showTrackInfo(final AudioItem item, final MetadataResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0; // start at top
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailedUri(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, MetadataResult result) {
        String shoutcastInfo;
        // The result is compared by reference with MetadataResult.empty(); a null or empty result
        // gives only the item's title and description.
        if (result != null && result != MetadataResult.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: a stream name "Radio X" gives a title of the item title, two line
            // separators and "Radio X"; the status block lists online state, listeners, peak, max
            // and bitrate, one per line.
            if (result.getStreamName().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getStreamName();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastInfo = getString(result.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners,
                    result.activeListeners) + newline
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blank here, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URI counts as not differing, so no lookup starts for it.
     */
    private boolean differsFromLastFailedUri(String uri) {
        return uri != null && !uri.equals(lastFailedUri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is kept for registering and unregistering receivers in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio44158_activity_title);

        // Get the activity controls.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout instead of taking one from the
            // stub.
            musicControls.setInflatedId(View.NO_ID);
            // The stub is hidden when inflation returns no view.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The play, pause, previous, next, shuffle and repeat buttons all send their clicks to
        // onClick.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // The list is fixed-size and linear; the layout manager is also read by savePlaybackState
        // and refreshTrackList.
        recyclerView.setHasFixedSize(true);

        // Set the layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackIconId == -1) {
            fallbackIconId = AppInfo.getFallbackIconId(this);
        }
        boolean restoringTrackInfo = false;
        // Saved state brings back the dialog strings, title, spinner and refresh flags, and any
        // pending detail fetch.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch was under way: the playlist is then loaded with a max age of 0
            // below.
            if (pendingItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only on a fresh start that was not opened from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built directly from the resource arrays. While it is busy, its broadcast
        // will deliver the playlist, and only the flags and the spinner are set here.
        if (!Audio44158_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio44158_track_types,
                    R.array.Audio44158_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // A day, unless track info has to be restored.
                long maxAge = showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistName = "Audio44158/playlist_370793_266178_44158";
                builder = builder.setResources(this, R.array.Audio44158_track_files, R.array.Audio44158_track_titles,
                        R.array.Audio44158_track_descriptions, R.array.Audio44158_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio44158_track_types,
                        R.array.Audio44158_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio44158_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadInto(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // -1 takes the colors from the toolbar theme.
        applyThemeColors(-1);
    } //onCreate(Bundle)

    /**
     * Moves the local current index first, then asks the service to play only when the adapter has
     * an item at that position and the service is bound. A position past the end therefore just
     * sets the local index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("fr.norvivan.satan.extra.TRACK_INDEX", position);
            startService(playIntent);
            // The cached title view is dropped so the next title update looks it up again.
            titleView = null;
            // A service that went away is started and bound again with the play intent; the
            // controls refresh when the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackControls();
        }
    }

    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio44158));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the first visible row stored by savePlaybackState, 0 by default.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped or paused on another playlist.
                // Example: paused on this playlist, nothing is played, so the paused position is
                // kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play pending the method ends here; otherwise the pending flag is
                // cleared once the service has been checked.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int menuPosition) {
        // The item id stores the row position and the group id stores the action;
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(menuPosition)) {
            AudioItem audioItem = playlist.getItem(menuPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, menuPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is added only on devices that report a phone radio.
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, menuPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, menuPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, menuPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, menuPosition, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with the START action creates the service if needed; bindRequested keeps a
        // second onStart from binding again before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("fr.norvivan.satan.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("fr.norvivan.satan.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result is stored, so a failed bind is tried again on the next onStart.
            cacheBound = bindService(new Intent("fr.norvivan.satan.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.satan.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.satan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.satan.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.satan.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.satan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.satan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.satan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "fr.norvivan.satan.Audio44158.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.satan.Audio44158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.satan.Audio44158.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.satan.Audio44158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.satan.Audio44158.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.satan.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("fr.norvivan.satan.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("fr.norvivan.satan.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("fr.norvivan.satan.AudioCache.broadcast.DELETED");
            filter.addAction("fr.norvivan.satan.AudioCache.broadcast.LOADED");
            filter.addAction("fr.norvivan.satan.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Until the service connects this shows the empty "no track" state.
        refreshPlaybackControls();
    } //onStart()

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed here: an EXPANDED status starts a new expansion
        // and SAVED reloads the file if it is at most a day old; any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio44158_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    } //onRestart()

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio44158_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens whenever a bind was asked for, even if the connection never arrived.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The view caches are cleared so onStart and the setters look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    } //onStop()

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved each time the activity pauses.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent,
     * which then writes it to the JSON file.
     */
    private void savePlaylistFile() {
        Intent playlistManagerIntent = new Intent("fr.norvivan.satan.Audio44158.PlaylistManager.action.SAVE", null,
                this, Audio44158_PlaylistManager.class);
        playlistManagerIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME", "Audio44158_playlist.json");
        Audio44158_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    } //savePlaylistFile

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while the details dialog is
        // showing; otherwise the last stored value is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    } //onSaveInstanceState(Bundle)

    @Override
    protected void onDestroy() {
        // The detail fetch is cancelled so its callback does not post to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } //onBackPressed()

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean canWriteSystemSettings() {
        // Before Android M apps need no runtime check to write system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id it receives.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the sound type and track, then asks the user to allow writing system settings. OK
     * opens the system settings screen for this package with request code 50, and onActivityResult
     * resumes from there; Cancel or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:fr.norvivan.satan"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    } //requestWriteSettingsPermission(int, int)

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request for the WRITE_SETTINGS permission.
        if (requestCode == 50) {
            // The result code is ignored and the permission is checked directly, since the
            // settings screen reports nothing useful; without it the pending request is dropped.
            if (canWriteSystemSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // The type is 1 for a ringtone, 2 for a notification sound and 3 for an alarm sound.
    private void setSoundWithPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system suggests an explanation, a dialog explains first and asks for
                // the permission only on OK.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio44158.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        return;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // With the permission already granted, the type is mapped to its RingtoneManager constant
        // and the pending request is cleared.
        switch (type) {
            case 1: {
                startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every request code, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int theColor, int titleColor) {
        // -1 means no swatch color, and the controls' background is left as it is.
        if (theColor != -1) {
            barColor = theColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(barColor);
            }
        }
        applyThemeColors(titleColor);
    } //onToolbarSwatchReady(int, int)

    // A color of -1 means the color is taken from the toolbar theme.
    private void applyThemeColors(int theColor) {
        // With -1 the primary color comes from the toolbar theme, and if the theme attribute
        // cannot be resolved the previous primary color stays. The secondary color equals the
        // primary unless the theme derives one from it.
        if (theColor == -1) {
            int attributeId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
            if (attributeId != 0) {
                theColor = ThemeAttributes.getToolbarColor(ThemeAttributes.getTheme(this, attributeId));
                primaryColor = theColor;
            }
        } else {
            primaryColor = theColor;
        }
        secondaryColor = primaryColor;
        int attributeId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getTheme(this, attributeId), primaryColor);
        }
        // Playback buttons and time texts use the primary color; the shuffle and repeat indicators
        // use the secondary one.
        ImageView playIconView = findViewById(R.id.play);
        if (playIconView != null) {
            playIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIconView = findViewById(R.id.pause);
        if (pauseIconView != null) {
            pauseIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevIconView = findViewById(R.id.prev);
        if (prevIconView != null) {
            prevIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIconView = findViewById(R.id.next);
        if (nextIconView != null) {
            nextIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    } //applyThemeColors(int)

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the shown playlist to the service and starts the local current index,
                // or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("fr.norvivan.satan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("fr.norvivan.satan.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it holds this playlist; otherwise
                // only the local current index moves and the rows are redrawn.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged(); // re-color current track
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged(); // re-color current track
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes stored in preferences.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    } //onClick(View)

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void startSetRingtoneService(int position, int type) {
        // The sound is set only when external storage is mounted, the playlist has an item at the
        // position, the item is not a live stream, and a ringtone is set only on a device with a
        // phone radio. Each failed check shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.sourceType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service is given the item, the playlist folder and the RingtoneManager
                    // type.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("fr.norvivan.satan.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("fr.norvivan.satan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("fr.norvivan.satan.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types have names and any other type throws; the callers here
     * pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resourceId);
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
