/*
 * Keeps a per-file map of cached audio entries keyed by URL, persists it to named cache files, and
 * runs the downloads that fill it. Public methods and onStartCommand start worker services
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) with intents carrying
 * only names and URLs. Their results come back as local broadcasts to four inner receivers, which
 * update the current map, the pending-URL set and the download counter, then rebroadcast under the
 * AudioCache action prefix. Maps are shared with the workers through the static table that
 * putCache and getCache manage. onCreate must run before any other method, because it creates the
 * broadcaster and registers the receivers.
 */
package fr.norvivan.satan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlayerHandle {
	
	public static final String CURRENT_CACHE_FILE = "audio_cache.dat";
	
	/**
	 * Set in onCreate. Every broadcast this service sends goes through it, so nothing that
	 * broadcasts may run before onCreate.
	 */
	LocalBroadcastManager broadcaster;
	
	private NotificationManager notificationManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Name of the file whose save is running, or "" if none. It drops duplicate save starts and is
	 * matched against the saver's result broadcasts.
	 */
	private String savingFile;
	/**
	 * Name of the file whose load is running, or "" if none. It plays the same role for the loader
	 * that savingFile plays for the saver.
	 */
	private String loadingFile;
	/**
	 * Name of the file whose map is held in cache. An empty value means no file has been chosen
	 * yet.
	 */
	private String currentFile = "";
	/**
	 * A file to load once the running save ends. startLoader clears it when it starts that file.
	 */
	private String nextFile = "";
	/**
	 * Millisecond timestamps. A change is unsaved while lastChangeTime is greater than
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Taken when a save starts and copied into lastSaveTime when that save succeeds. A change made
	 * while the save runs therefore still counts as unsaved.
	 */
	private long saveStartTime;
	/**
	 * Number of downloads that hold the foreground notification. It is raised once per started
	 * download and lowered once per final result, then clamped at zero. Reaching zero saves the
	 * current map if it changed and drops the foreground state.
	 */
	private int activeDownloads;
	/**
	 * URLs with a download in flight. markPending creates it lazily, and the receivers set it back
	 * to null once it is empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Optional listener called after each status broadcast. When null, it is skipped.
	 */
	private StatusListener listener;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Registers the map under a file name, or removes the entry when map is null. A null or empty
	 * name is ignored. For example, putCache("a.dat", null) drops the entry for "a.dat".
	 */
	public static void putCache(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMap == null)
				cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMap != null) {
				if (map != null)
					cacheMap.put(fileName, map);
				else
					cacheMap.remove(fileName);
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, or before the first putCache has created the table.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null)
			return cacheMap.get(fileName);
		else
			return null;
	}
	
	/**
	 * Static, so it outlives a single service instance. This is why setCurrentFile can find a map
	 * that was registered earlier or by a worker service.
	 */
	private static Map<String, AudioCacheMap> cacheMap;
	
	/**
	 * Turns the map's delete callbacks into DELETED or ERROR broadcasts. It is attached to every
	 * map that becomes current.
	 */
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String url, String path, boolean result) {
			if (result) {
				broadcastDeleted(url, path);
			} else {
				broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * The map for currentFile. setCurrentFile and the merge-load path replace it, and onDestroy
	 * sets it to null, which is why the public methods check it.
	 */
	AudioCacheMap cache = new AudioCacheMap(cacheListener);
	
	/**
	 * Each status change stamps lastChangeTime, so the next saveCurrentIfChanged writes the map.
	 * It then broadcasts the status as its enum name together with the URL.
	 */
	private PlayerHandle.StatusListener statusListener = new PlayerHandle.StatusListener() {
		@Override
		public void onStatusChanged(String url, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("fr.norvivan.satan.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("fr.norvivan.satan.extra.STATUS", status.name());
			intent.putExtra("fr.norvivan.satan.extra.FILE", url);
			broadcaster.sendBroadcast(intent);
			if (listener != null)
				listener.onStatusChanged(url, status);
		}
	};
	
	/*
	 * Public API : Audio cache management
	 */

	public void setCurrent(String filename) {
		// filename must not be null. When switching from "a" to "b", the outgoing map is stored
		// under "a" and its save is started. Only then does setCurrentFile("b", false) reuse a map
		// already registered for "b", or create one and start loading "b".
		if (filename.length() > 0) {
			if (cache != null) {
				if (!filename.equals(currentFile)) {
					if (currentFile != null && currentFile.length() > 0) {
						putCache(currentFile, cache);
						saveFile(currentFile);
						setCurrentFile(filename, false);
					} else {
						// With no previous file, mergePrevious=true merges the entries gathered so far
						// into a map that already exists for the new name.
						setCurrentFile(filename, true);
					}
				}
			} else {
				// After onDestroy, cache is null. setCurrentFile then either installs the
				// registered map or creates a fresh one, with no merge.
				setCurrentFile(filename, false);
			}
		}
	}
	
	/**
	 * Returns true when the URL is already pending, already cached with its file on disk, or newly
	 * sent to the downloader. Returns false when the URI is empty, the cache is null, or caching
	 * is disabled.
	 */
	public boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		// Returning early keeps a repeated request from opening the notification and raising the
		// counter a second time.
		if (isPending(fromUri))
			return true;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// A cached entry whose file no longer exists falls through, so the file is downloaded
			// again.
			if (!overwrite && cache.isCached(fromUri)) {
				// Already downloaded. Don't overwrite
				String filePath = cache.getFilePath(fromUri);
				if (new File(filePath).exists()) {
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("fr.norvivan.satan.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("fr.norvivan.satan.extra.FROM_URI", fromUri);
					intent.putExtra("fr.norvivan.satan.extra.TO_PATH", filePath);
					broadcaster.sendBroadcast(intent);
					return true;
				}
			}
			// This check comes after the cached-file test, so files already on disk are still
			// reported when caching is disabled.
			if (!CacheSettings.isEnabled()) {
				// Do not save any cache files
				return false;
			}
			cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
			// Creates the cache directory before the downloader writes into it.
			new File(cache.getDirectory()).mkdirs();
			String toPath = cache.createPath(fromUri);
			cache.setPath(fromUri, toPath);			
			// Open notification, counted only for a download that is really requested
			Notification note = getNotificationBuilder()
					.setContentText("")
					.build();
			// The counter and startForeground go together. Every download uses the same
			// notification id, so concurrent downloads share a single notification.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, note);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("fr.norvivan.satan.extra.FROM_URI", fromUri);
			intent.putExtra("fr.norvivan.satan.extra.TO_PATH", cache.getFilePath(fromUri));
			intent.putExtra("fr.norvivan.satan.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("fr.norvivan.satan.extra.AUTOPLAY", autoPlay);
			// Tags the download with the file that is current now. If the current file changes
			// before the download ends, FileDownloaderReceiver uses this tag to send the result to
			// that file through the updater.
			intent.putExtra("fr.norvivan.satan.extra.AUDIO_CACHE_FILENAME", currentFile);
			intent.putExtra("fr.norvivan.satan.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoPlayIntent != null)
				intent.putExtra("fr.norvivan.satan.extra.AUTOPLAY_INTENT", autoPlayIntent);		
			intent.putExtra("fr.norvivan.satan.extra.OVERWRITE", false);
			// Asks the downloader to refuse a response whose type is text/html, such as a web page
			// served in place of the audio.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("fr.norvivan.satan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(intent);
			// Added after the service start. Each receiver removes the URL again when it handles a
			// final result.
			markPending(fromUri);
			return true;
		}
		return false;
	}
    
    /**
     * Acts only when the entry is QUEUED or DOWNLOADING. No local state changes here; the
     * downloader's CANCELLED broadcast releases the pending slot and the counter.
     */
    public void cancelDownload(String fromUri) {
    	if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(fromUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("fr.norvivan.satan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("fr.norvivan.satan.extra.FROM_URI", fromUri);
				intent.putExtra("fr.norvivan.satan.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("fr.norvivan.satan.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}    		
    	}
    }
	
	/**
	 * Returns false when caching is disabled, the URL is empty or the URL is not cached. Otherwise
	 * it returns true as soon as the delete is handed to FileDeleteTask, not when the delete
	 * completes.
	 */
	public boolean deleteCachedFile(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isEnabled() && cache.isCached(fromUri)) {
			final String file = fromUri;
			final String path = cache.getFilePath(fromUri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
						@Override
						public void onResult(boolean result) {
							// On success, the entry stays in the map as READY but unsaved, and
							// DELETED is broadcast. On failure, an ERROR carries the message with
							// the path.
							if (result) {
								cache.setSaved(file, false);
								cache.setStatus(file, CacheItem.CacheState.READY);
								broadcastDeleted(file, path);
							} else {
								broadcastErrorFor(file, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
					return true;
				}
				// The file is already gone, so only the flags are reset and nothing is broadcast.
				cache.setSaved(fromUri, false);
				cache.setStatus(fromUri, CacheItem.CacheState.READY);
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * After onDestroy, this returns CacheItem.empty() instead of null.
	 */
	public CacheItem getItem(String url) {
		if (cache != null)
			return cache.getItem(url);
		else
			return CacheItem.empty();
	}
	
	public boolean isAvailable(String url) {
		if (cache != null)
			return cache.containsItem(url);
		else
			return false;
	}
	
	public boolean isCached(String url) {
		if (cache != null)
			return cache.isCached(url);
		else
			return false;
	}	
	
	public boolean requestDownload(String url) {
		return startDownload(url, false, false, null);
	}
	
	/**
	 * filename must not be null. A "notfound_" flag left by an earlier merge skips the load.
	 */
	public void preload(String filename) {
		// filename must not be null. Asks the loader to load another cache file so its entries can
		// be merged into the current one, after which that file is deleted.
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				// The flag comes from the private "AudioCacheService" preferences, written by
				// markNotFound. For example, if "notfound_old.dat" is true, preload("old.dat")
				// does nothing.
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFile)) {
				// Do not preload a file marked as not found or the current one
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("fr.norvivan.satan.extra.FILENAME", filename);
				// The loader echoes this flag back, so AudioCacheLoaderReceiver merges the loaded
				// map instead of making it current.
				intent.putExtra("fr.norvivan.satan.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	
	/**
	 * Returns "" after onDestroy.
	 */
	public String getFilePath(String url) {
		if (cache != null)
			return cache.getFilePath(url);
		else
			return "";
	}
	
	/**
	 * This setter and the three after it do nothing once onDestroy has set cache to null.
	 */
	public void setStatus(String url, CacheItem.CacheState status) {
		if (cache != null)
			cache.setStatus(url, status);
	}
	
	public void setProgress(String url, int progress) {
		if (cache != null)
			cache.setProgress(url, progress);
	}
	
	public void setPosition(String url, int position) {
		if (cache != null)
			cache.setPosition(url, position);
	}
	
	public void setSaved(String url, boolean isSaved) {
		if (cache != null)
			cache.setSaved(url, isSaved);
	}
	
	/*
	 * Internal helpers
	 */
	
	private void saveFile(String filename) {
		// Saves whatever map is current under the given name. setCurrent calls it before replacing
		// cache, so the outgoing map is the one written.
		startSaver(filename, cache);
	}
	
	/**
	 * Used when the download counter reaches zero and from onDestroy. A save is started only if
	 * something changed since the last successful save.
	 */
	private void saveCurrentIfChanged() {
		if (hasPendingChanges()) {
			System.currentTimeMillis();
			startSaver(currentFile, cache);
		}
	}
	
	/**
	 * Static and given a Context, so the inner receivers can call it with the outer instance.
	 * apply() updates the preferences in memory at once and writes them to disk in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}			
		}
	}
	
	/**
	 * With no registered map, a placeholder map is installed and a load is started. When the
	 * loader reports LOADED for this name, the receiver calls this method again with mergePrevious
	 * true. Entries added to the placeholder in the meantime are then merged into whatever map is
	 * registered under the name.
	 */
	private void setCurrentFile(String filename, boolean mergePrevious) {
		AudioCacheMap map = getCache(filename);
		if (map == null) {
			cache = new AudioCacheMap(cacheListener);
			cache.statusListener = statusListener;
			putCache(filename, cache);
			startLoader(filename);
		} else {
			// A map taken from the static table may have been built elsewhere without these
			// listeners, so they are attached before it becomes current.
			map.deleteListener = cacheListener;
			map.statusListener = statusListener;
			if (mergePrevious && cache != null && map != cache) {
				// Merge entries of the previous cache into the loaded one
				map.merge(cache);
			}
			cache = map;
		}
		currentFile = filename;
	}
	
	// Returns the last segment of a path
	private static String fileName(String path) {
		// Returns the text after the last '/', or after the last '\' only when the path has no
		// '/'. For example, "/x/y/song.mp3" gives "song.mp3", "C:\y.ogg" gives "y.ogg", and a path
		// with no separator is returned unchanged.
		if (path == null)
			return "";
		int index = path.lastIndexOf('/');
		if (index < 0)
			index = path.lastIndexOf('\\');
		if (index >= 0)
			path = path.substring(index + 1);
		return path;
	}
	
	/*
	 * Internal service methods
	 */
	
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("fr.norvivan.satan.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.norvivan.satan.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("fr.norvivan.satan.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.norvivan.satan.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Sends an ERROR with an empty FILE. It is used for save and load failures that are not tied
	 * to a URL.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("fr.norvivan.satan.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.norvivan.satan.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Sends an ERROR for a single URL, with a readable message.
	 */
	void broadcastErrorFor(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("fr.norvivan.satan.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.norvivan.satan.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("fr.norvivan.satan.extra.FILE", fromUri);
		broadcaster.sendBroadcast(intent);
	}	
	
	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("fr.norvivan.satan.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.norvivan.satan.extra.FROM_URI", fromUri);
		intent.putExtra("fr.norvivan.satan.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}
	
	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("fr.norvivan.satan.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.norvivan.satan.extra.FROM_URI", fromUri);
		intent.putExtra("fr.norvivan.satan.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * A request for the file already being saved is dropped. Changes made after that save started
	 * stay unsaved because of saveStartTime. A different name replaces savingFile, so results that
	 * still arrive for the earlier name no longer match.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The intent carries only the name, so the map must be registered in the static table
			// before the saver starts.
			putCache(filename, map);
			intent.putExtra("fr.norvivan.satan.extra.FILENAME", filename);
			savingFile = filename;
			saveStartTime = System.currentTimeMillis();
			// On API 26 and later, a service started this way must call startForeground soon after
			// it starts.
			ContextCompat.startForegroundService(this, intent);
		}
	}	
	
	void startLoader(String filename) {
		// Same duplicate guard as in startSaver, but for loads.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("fr.norvivan.satan.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);
			// The queued file is now loading, so it is taken off the queue.
			if (filename.equals(nextFile))
				nextFile = "";
		}
	}
	
	private boolean hasPendingChanges() {
		// Millisecond timestamps: a change made in the same millisecond as a save starts counts as saved.
		return (lastChangeTime > lastSaveTime);
	}
	
	boolean isPending(String fromUri) {
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}
	
	private void markPending(String fromUri) {
		// ArraySet stores a small set compactly. Adding a URL that is already present changes
		// nothing.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(fromUri);
	}	
	
	/**
	 * Built once and reused. Each caller sets its own content text, and the progress bar on it is
	 * updated later. The "audio_cache" channel is created in onCreate on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Handles results from AudioCacheUpdater. That worker writes a download result into a cache
	 * file that was not current when the download finished, and FileDownloaderReceiver starts it.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("fr.norvivan.satan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String filePath = intent.getStringExtra("fr.norvivan.satan.extra.PATH");
				String fromUri = intent.getStringExtra("fr.norvivan.satan.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// Autoplay is fired whether or not the URL is still pending. A PendingIntent
					// that has been cancelled is ignored.
					if (intent.getBooleanExtra("fr.norvivan.satan.extra.AUTOPLAY", false)) {
						PendingIntent autoplay = intent.getParcelableExtra("fr.norvivan.satan.extra.AUTOPLAY_INTENT");
						if (autoplay != null) {
							try {
								autoplay.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignore
							}
						}
					}
					// Only a pending URL releases its counter slot. An unknown URL is just
					// reported as downloaded.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							// Going back to null lets isPending stop at its first check.
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, filePath);
						activeDownloads--;
						// When the last download ends, the map is saved if it changed, and the
						// notification is removed along with the foreground state.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					} else {			
						broadcastDownloaded(fromUri, filePath);
					}
				}
			} else if ("fr.norvivan.satan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// For the update, cancel and error results release only the pending slot and the
				// counter. Nothing is broadcast for them.
				String fromUri = intent.getStringExtra("fr.norvivan.satan.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("fr.norvivan.satan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("fr.norvivan.satan.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
		
	/**
	 * Handles the saver's results. A result for any name other than savingFile is ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("fr.norvivan.satan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("fr.norvivan.satan.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Changes made while the save ran are not marked saved.
					lastSaveTime = saveStartTime;
					Intent bc = new Intent();
					bc.setAction("fr.norvivan.satan.AudioCache.broadcast.SAVED");
					bc.addCategory(Intent.CATEGORY_DEFAULT);
					bc.putExtra("fr.norvivan.satan.extra.FILENAME", filename);
					broadcaster.sendBroadcast(bc);
					// Cleared so that another save of the same file can start.
					savingFile = "";
					// A load that was waiting for this save starts now.
					if (nextFile != null && nextFile.length() > 0) {
						startLoader(nextFile);
						nextFile = "";
					}
				}				
			} else if ("fr.norvivan.satan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Saving cancelled
				String filename = intent.getStringExtra("fr.norvivan.satan.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// A cancelled or failed save leaves lastSaveTime unchanged, so the map still
					// counts as unsaved.
					broadcastCancelled(filename);
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			} else if ("fr.norvivan.satan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Saving failed
				String filename = intent.getStringExtra("fr.norvivan.satan.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (nextFile != null && nextFile.length() > 0) {
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}			
		}
	}
	
	/*
	 * Audio File Loader
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		/*
		 * Audio cache loader event handler
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED has two modes. A merge-and-delete load folds another file into the current
			// map, while a normal load finishes switching to the current file.
			String action = intent.getAction();
			if ("fr.norvivan.satan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("fr.norvivan.satan.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Example: the current file is "new.dat" and preload("old.dat") completes. The
					// entries of "new.dat" are merged into old's map, and that map becomes cache,
					// stored as "new.dat". Then old.dat is deleted, its notfound flag is set, and
					// its entry is removed from the table.
					if (intent.getBooleanExtra("fr.norvivan.satan.extra.MERGE_AND_DELETE", false)) {
						boolean ok = false;
						AudioCacheMap map;
						// Nothing is merged if the loaded name is the current file or no map was
						// registered for it.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFile)
								&& (map = getCache(filename)) != null) {
							map.deleteListener = cacheListener;
							map.statusListener = statusListener;
							ok = true;
							if (map != cache && cache != null) {
								// Merge entries of the current cache into the loaded one
								map.merge(cache);
							}
							cache = map;
							putCache(currentFile, cache);
							// Resolves the name in the app's private files directory, where the
							// loaded file was read from.
							File original = getFileStreamPath(filename);
							String pathname = original.getAbsolutePath();
							if (original.exists()) {
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
									@Override
									public void onResult(boolean result) {
									}
								});
								task.execute(pathname);
							}
							// Stops preload from loading this file again.
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && cacheMap != null)
								cacheMap.remove(filename);
						}
						if (ok) {
							// The merged map differs from what is on disk, so it is stamped as
							// changed to get it saved later.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFile)) {
						setCurrentFile(filename, true);
						if (filename.equals(nextFile))
							nextFile = "";
						// Stamped so that the merged map is written at the next change-dependent
						// save.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}		
			} else if ("fr.norvivan.satan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Loading cancelled
				String filename = intent.getStringExtra("fr.norvivan.satan.extra.FILENAME");
				// A cancelled load leaves the placeholder map made by setCurrentFile in place as
				// the current map.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("fr.norvivan.satan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("fr.norvivan.satan.extra.FILENAME");
				if (intent.getBooleanExtra("fr.norvivan.satan.extra.MERGE_AND_DELETE", false)) {
					// Mark as not found so preload() does not try to merge it again
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFile)) {
					// In a normal load, a missing file leaves the empty placeholder map as current
					// and reports a general error.
					broadcastError();
					loadingFile = "";
				}				
			} else if ("fr.norvivan.satan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Loading failed; errors of merge and delete loads are ignored
				String filename = intent.getStringExtra("fr.norvivan.satan.extra.FILENAME");
				if (!intent.getBooleanExtra("fr.norvivan.satan.extra.MERGE_AND_DELETE", false)
						&& filename != null) {
					if (filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Receives the FileDownloader broadcasts.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Read from the tag startDownload put on the request. A result whose file is still
			// current is always handled, even if the current map lacks the URL.
			String filename = intent.getStringExtra("fr.norvivan.satan.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFile);
			if ("fr.norvivan.satan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("fr.norvivan.satan.extra.FROM_URI");				
				if (fromUri != null && fromUri.length() > 0) {
					// Events are accepted for downloads tagged with the current file, or for URLs
					// that the current map holds.
					if (isCurrent || cache.containsItem(fromUri)) {
						String toPath = intent.getStringExtra("fr.norvivan.satan.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						// Marking the URL again does no harm because pendingDownloads is a set.
						markPending(fromUri);
						Intent bc = new Intent();
						bc.setAction("fr.norvivan.satan.AudioCache.broadcast.DOWNLOADING");
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						bc.putExtra("fr.norvivan.satan.extra.FROM_URI", fromUri);
						bc.putExtra("fr.norvivan.satan.extra.TO_PATH", toPath);
						broadcaster.sendBroadcast(bc);			
					}
				}
			}
			if ("fr.norvivan.satan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("fr.norvivan.satan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.containsItem(fromUri)) {
						String toPath = intent.getStringExtra("fr.norvivan.satan.extra.TO_PATH");
						// The saved flag is set before the status change, so the statusListener's
						// broadcast sees an entry that is already marked saved.
						cache.setSaved(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("fr.norvivan.satan.extra.AUTOPLAY", false)) {
							PendingIntent autoplay = intent.getParcelableExtra("fr.norvivan.satan.extra.AUTOPLAY_INTENT");
							if (autoplay != null) {
								try {
									autoplay.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignore
								}
							}
						}
						// Computed before the URL is removed from the pending set. Reading it
						// afterwards would miss a pending download from another file and leave the
						// counter high.
						boolean wasCounted = isCurrent || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (wasCounted) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the current map also holds the URL. The owning file gets the
					// result through AudioCacheUpdater, which answers with its own broadcasts to
					// AudioCacheUpdaterReceiver.
					if (!isCurrent) {
						// Update the cache file the download belongs to
						String toPath = intent.getStringExtra("fr.norvivan.satan.extra.TO_PATH");
						if (filename != null && filename.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& toPath != null && toPath.length() > 0) {
							Intent updater = new Intent("fr.norvivan.satan.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									AudioCacheService.this.getApplicationContext(),
									AudioCacheUpdater.class);
							// Copies every original extra, including the autoplay ones, then sets
							// the file, key and path the updater reads.
							updater.putExtras(intent.getExtras());
							updater.putExtra("fr.norvivan.satan.extra.AUDIO_CACHE_FILENAME", filename);
							updater.putExtra("fr.norvivan.satan.extra.KEY", fromUri);
							updater.putExtra("fr.norvivan.satan.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			}				
			if ("fr.norvivan.satan.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("fr.norvivan.satan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.containsItem(fromUri)) {
						// Byte counts arrive as longs and are narrowed to int for the progress
						// bar. The text shows only the last path segment, so
						// "/files/audio_cache/x.mp3" shows "x.mp3".
						long progress = intent.getLongExtra("fr.norvivan.satan.extra.PROGRESS_BYTES", 0L);
						long max = intent.getLongExtra("fr.norvivan.satan.extra.TOTAL_BYTES", 0L);
						String toPath = intent.getStringExtra("fr.norvivan.satan.extra.TO_PATH");
						String shortName = (toPath != null ? fileName(toPath) : "");
						Notification note = getNotificationBuilder()
								.setContentText(shortName)
								.setProgress((int)max, (int)progress, false)
								.build();
						// Using the same id as startForeground updates the shared download
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, note);
					}				
				}
			}
			if ("fr.norvivan.satan.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("fr.norvivan.satan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.containsItem(fromUri)) {
						// The status changes even for URLs that are not pending, but only a
						// counted download releases a slot.
						cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						if (isCurrent || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}				
			if ("fr.norvivan.satan.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("fr.norvivan.satan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cache.containsItem(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("fr.norvivan.satan.extra.ERROR_MESSAGE");
						// If the downloader gave a message, it is passed on with the URL.
						// Otherwise a general error is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent bc = new Intent();
							bc.setAction("fr.norvivan.satan.AudioCache.broadcast.ERROR");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							bc.putExtra("fr.norvivan.satan.extra.ERROR_MESSAGE", errorMessage);
							bc.putExtra("fr.norvivan.satan.extra.FILE", fromUri);
							broadcaster.sendBroadcast(bc);
						} else {
							broadcastError();
						}
						if (isCurrent || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	
	
	/*
	 * System service methods
	 */
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is created first, because the receivers registered below and every
		// broadcast depend on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Sets the static directory used by all maps to the audio_cache folder under the app's
		// private files directory.
		AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    // Notification channels exist only from API 26. This one is low importance, silent, and
	    // hidden on the lock screen.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces the shared EMPTY map so that setters do not write into it.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(cacheListener);		    	
		}
		cache.statusListener = statusListener;
		// Each receiver is registered only if it does not exist yet. Each is unregistered and set
		// back to null in onDestroy.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.norvivan.satan.FileDownloader.broadcast.DOWNLOADED");			
			filter.addAction("fr.norvivan.satan.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("fr.norvivan.satan.FileDownloader.broadcast.PROGRESS");
			filter.addAction("fr.norvivan.satan.FileDownloader.broadcast.CANCELLED");
			filter.addAction("fr.norvivan.satan.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.norvivan.satan.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("fr.norvivan.satan.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("fr.norvivan.satan.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.norvivan.satan.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("fr.norvivan.satan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("fr.norvivan.satan.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("fr.norvivan.satan.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.norvivan.satan.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("fr.norvivan.satan.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("fr.norvivan.satan.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action must be present, or equals throws. START and SET_ITEM only make sure the
		// service is running.
		String action = intent.getAction();
		if (action.equals("fr.norvivan.satan.AudioCache.action.START")) {
		} else if (action.equals("fr.norvivan.satan.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("fr.norvivan.satan.extra.FILENAME");
			// An empty name falls back to the current file. With ONLY_IF_CHANGED set and both
			// timestamps at 1000, no save is started.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			if (!intent.getBooleanExtra("fr.norvivan.satan.extra.ONLY_IF_CHANGED", false) || hasPendingChanges())
				saveFile(filename);
		} else if (action.equals("fr.norvivan.satan.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("fr.norvivan.satan.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			startLoader(filename);
		} else if (action.equals("fr.norvivan.satan.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("fr.norvivan.satan.AudioCache.action.DOWNLOAD")) {
			startDownload(
					intent.getStringExtra("fr.norvivan.satan.extra.FROM_URI"),
					intent.getBooleanExtra("fr.norvivan.satan.extra.OVERWRITE", false),
					intent.getBooleanExtra("fr.norvivan.satan.extra.AUTOPLAY", false),
					intent.getParcelableExtra("fr.norvivan.satan.extra.AUTOPLAY_INTENT")
			);
		} else if (action.equals("fr.norvivan.satan.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("fr.norvivan.satan.extra.FROM_URI"));
		}
		// If the system kills the service, it is not restarted on its own.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// The receivers go first, so results that arrive after this point, including results of
		// the save started below, are not handled by this instance.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs while cache is still set, because startSaver registers and saves that map.
		saveCurrentIfChanged();
		// The map stays in the static table for a later instance. Its listeners are detached so it
		// no longer calls into this destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
}
