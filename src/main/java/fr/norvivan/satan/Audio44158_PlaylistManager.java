/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts whose actions share one prefix. Every step records
 * a PlaylistStatus both in a volatile field and in private shared preferences, so static helpers
 * such as isLoading can read progress from any context without a service reference. A successful
 * load or expand replaces the static currentPlaylist, which a later expand or save reads, so a
 * load, an expand or setCurrentPlaylist must have filled it first. A cancel intent is handled in
 * onStartCommand before it is queued: it flags the running file or builder task and stops the
 * service.
 */
package fr.norvivan.satan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio44158_PlaylistManager extends IntentService {
    /**
     * Preference file and key under which updateStatus stores the status enum's name; readStatus
     * turns that name back into the enum.
     */
    private static final String PREFS = "fr.norvivan.satan.Audio44158.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Every action and broadcast below starts with this prefix, and getActionPrefix exposes it so
     * receivers can match on it.
     */
    private static final String ACTION_PREFIX = "fr.norvivan.satan.Audio44158.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * The extra keys use their own prefix rather than ACTION_PREFIX, so senders and receivers must
     * use these constants.
     */
    private static final String EXTRA_STATUS = "fr.norvivan.satan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "fr.norvivan.satan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "fr.norvivan.satan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "fr.norvivan.satan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = "fr.norvivan.satan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.norvivan.satan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "fr.norvivan.satan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "fr.norvivan.satan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.norvivan.satan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared by every instance of the service and by the static accessors, and it
     * outlives a single service instance.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; each
     * new service instance starts with false.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the latest load or save task so onStartCommand and onDestroy can mark it cancelled
     * from another thread while it runs.
     */
    private volatile Playlist.PlaylistFile fileTask;

    private volatile Playlist.PlaylistBuilder expandTask;

    public Audio44158_PlaylistManager() {
        super("Audio44158_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(Audio44158_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio44158_PlaylistManager.class);
        intent.putExtra(Audio44158_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 means the file is accepted whatever its age; without this extra,
        // onHandleIntent would fall back to one day.
        intent.putExtra(Audio44158_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    // Example: with a max age of 86,400,000 ms, a file written 10,800,000 ms ago
                    // is accepted as FRESH, while one written two days ago gives STALE and a null
                    // playlist; a negative age (timestamp after now) is rejected unless the max
                    // age is zero or less.
                    long age = now - fileTask.timestamp;
                    // a max age of zero or less accepts any age
                    if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = fileTask.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (fileTask.isFailed()) {
                    // A cancelled task leaves the status at LOADING here; onHandleIntent then sees
                    // the cancellation and records CANCELLED_LOADING.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from read errors, so receivers of
                // the not-loaded broadcast can tell the two apart.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // Returns UNKNOWN when nothing has been stored yet.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is reported as ERROR_SAVING, and the error broadcast carries the
        // filename even when it is empty.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    // Only a save that completes without an IOException reaches SAVED and sends
                    // the saved broadcast with the filename.
                    updateStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // already sees the new value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status was last set, so every caller calls updateStatus
        // with the failure status just before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works from any component without binding to the
        // service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        // EXPANDING also counts as saving.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load task is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
            fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // An unfinished expansion is cancelled through the builder's own cancel method.
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the intent lacks the max-age extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancellation signals turns the result into CANCELLED_LOADING,
                // even when a playlist was read. By then AudioService.onPlaylistLoaded has already
                // run inside loadPlaylist, but currentPlaylist is not replaced.
                if (!cancelled && (fileTask == null || !fileTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
                    Intent broadcastIntent = null;
                    // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    if (playlist == null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    } else if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    }
                    if (broadcastIntent != null) {
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist originalPlaylist = currentPlaylist;
                String playlistId = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    Resources res = getResources();
                    // Each resource ID defaults to 0 when its extra is missing, and each ID is
                    // passed straight to getStringArray.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (res != null) {
                        // The builder takes the original's id and name, and the next lines copy
                        // its remaining metadata so only the tracks come from resources.
                        expandTask = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                        if (expandTask != null) {
                            String[] files = res.getStringArray(fileResId);
                            String[] titles = res.getStringArray(titleResId);
                            String[] descriptions = res.getStringArray(descriptionResId);
                            String[] trackTypes = res.getStringArray(trackTypeResId);
                            // The builder is kept in expandTask, so a cancel arriving from
                            // onStartCommand can reach it while it builds.
                            Playlist.PlaylistBuilder expander = expandTask;
                            expander.description = originalPlaylist.description;
                            expander.copyright = originalPlaylist.copyright;
                            expander.author = originalPlaylist.author;
                            expander.version = originalPlaylist.version;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancellation during the build wins over any playlist the build returned,
                    // so nothing is published.
                    if (expandTask != null && expandTask.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, and currentPlaylist is replaced
                        // only after that call.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs after the expanded broadcast, so receivers see the
                        // expanded playlist before its saved or error broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    }
                    // Reached when resources were unavailable or the build returned null.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // With no current playlist, playlistId stays null, so this error broadcast
                    // carries neither a filename nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again on success, or ERROR_SAVING if no playlist is
                // current or the filename is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker thread may be busy in onHandleIntent, so
        // the cancel takes effect at once instead of waiting its turn in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            // stopSelf leads to onDestroy, which cancels whatever task is still unfinished; the
            // cancel intent is still handed to super.onStartCommand, and onHandleIntent does
            // nothing for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
