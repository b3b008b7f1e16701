/*
 * Holds per-url cache state (saved flag, status, file name, progress, playback position) in a
 * concurrent map, with a status listener told of real status changes. The setters create entries
 * lazily, getItem and isCached read them, and save and load persist them as one JSON object keyed
 * by url. merge combines two maps and prefers saved entries. File names come from createPath and
 * are resolved against the static directory, which must be set before getFilePath is used.
 */
package fr.norvivan.satan;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache entries of one cache file, keyed by url. Methods are synchronized since screens
 * read the map off the UI thread. A cache file is JSON (url -> item) in the app's files folder.
 */
public class AudioCacheMap {
	
	/**
	 * Reports a file deletion with its url, the deleted path and whether it worked; this class
	 * itself only stores the listener.
	 */
	public interface DeleteListener {
		void onDelete(String url, String path, boolean result);
	}
	
	/** A shared empty map; AudioCacheService never attaches listeners to it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	
	/** The cache folder; AudioCacheService sets it in onCreate. */
	static String directory;
	
	public DeleteListener deleteListener;
	/**
	 * setStatus copies this into a local before its null check, so a listener cleared by another
	 * thread between the check and the call is not used.
	 */
	public PlayerHandle.StatusListener statusListener;
	
	/**
	 * ConcurrentHashMap rejects null keys, which is why item() and the readers guard against a
	 * null url; containsItem and getItem are not synchronized and rely on this map allowing
	 * concurrent reads.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	
	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}
	
	// The entry for url, created when absent (a throwaway one for a null url)
	private CacheItem item(String url) {
		if (url == null)
			return new CacheItem();
		CacheItem item = items.get(url);
		if (item == null) {
			// The get-then-put is not atomic by itself; every caller of item() holds this object's
			// lock, so two threads cannot both create an entry for the same url.
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}
	
	public boolean containsItem(String url) {
		return url != null && items.containsKey(url);
	}
	
	/** True when the url has a saved copy with a file name. */
	public synchronized boolean isCached(String url) {
		CacheItem item = url != null ? items.get(url) : null;
		// An entry marked saved but with no file name counts as not cached.
		return item != null && item.saved && item.filePath != null && item.filePath.length() > 0;
	}
	
	/** The live entry, or an empty item for an unknown url. */
	public CacheItem getItem(String url) {
		CacheItem item = url != null ? items.get(url) : null;
		return item != null ? item : CacheItem.empty();
	}
	
	public CacheItem.CacheState getStatus(String url) {
		return getItem(url).status;
	}
	
	/** Tells the status listener only when the status really changes. */
	public void setStatus(String url, CacheItem.CacheState status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(url);
			changed = item.status != status;
			item.status = status;
		}
		PlayerHandle.StatusListener listener = statusListener;
		// The listener runs outside the lock, so it can call back into this map without deadlock;
		// a null url never notifies.
		if (changed && listener != null && url != null)
			listener.onStatusChanged(url, status);
	}
	
	public synchronized void setProgress(String url, int progress) {
		item(url).progress = progress;
	}
	
	public synchronized void setSaved(String url, boolean saved) {
		item(url).saved = saved;
	}
	
	public synchronized void setPosition(String url, int position) {
		item(url).position = position;
	}
	
	/** path is a file name relative to the cache folder, as createPath makes it. */
	public synchronized void setPath(String url, String path) {
		item(url).filePath = path;
	}
	
	public String getDirectory() {
		return directory;
	}
	
	/** A unique file name for url: its hash and its sanitised last path segment. */
	public String createPath(String url) {
		String name = url;
		int end = name.indexOf('?');
		if (end >= 0)
			name = name.substring(0, end);
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(url.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
	}
	
	/**
	 * The full path of a known url's file ("" when it has none), or of a file name (a
	 * CacheItem.filePath) in the cache folder.
	 */
	public synchronized String getFilePath(String key) {
		if (key == null)
			return "";
		CacheItem item = items.get(key);
		// A key not in the map is taken to be a file name already: "1a2b_x.mp3" gives directory +
		// "/1a2b_x.mp3".
		if (item == null)
			return directory + "/" + key;
		return item.filePath != null && item.filePath.length() > 0 ? directory + "/" + item.filePath : "";
	}
	
	/** Takes in the entries of other that this map lacks, or that other has saved and this not. */
	public synchronized void merge(AudioCacheMap other) {
		if (other == null || other == this)
			return;
		for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
			CacheItem mine = items.get(e.getKey());
			// An unsaved incoming entry never replaces an existing one, and a saved one never
			// replaces a saved one. Entries are shared, not copied, so later changes through
			// either map affect both.
			if (mine == null || (!mine.saved && e.getValue().saved))
				items.put(e.getKey(), e.getValue());
		}
	}
	
	/** Writes the map to the cache file filename in the app's files folder. */
	public synchronized void save(Context context, String filename) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				JSONObject o = new JSONObject();
				o.put("saved", item.saved);
				o.put("status", item.status.name());
				// A null filePath is left out, so load restores it as null through its has()
				// check.
				if (item.filePath != null)
					o.put("filePath", item.filePath);
				o.put("progress", item.progress);
				o.put("position", item.position);
				json.put(e.getKey(), o);
			}
			// MODE_PRIVATE truncates any existing file, so the JSON is built in full first; a
			// JSONException leaves the old file as it was.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
	
	/** Reads a cache file; FileNotFoundException when it does not exist. */
	public static AudioCacheMap load(Context context, String filename) throws IOException {
		File file = context.getFileStreamPath(filename);
		if (!file.exists())
			throw new FileNotFoundException(file.getPath());
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) > 0)
				buffer.write(chunk, 0, n);
		} finally {
			in.close();
		}
		try {
			JSONObject json = new JSONObject(buffer.toString("UTF-8"));
			AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String url = keys.next();
				JSONObject o = json.getJSONObject(url);
				CacheItem item = new CacheItem();
				item.saved = o.optBoolean("saved");
				// An unknown status name makes valueOf throw IllegalArgumentException, which fails
				// the whole load as an IOException.
				item.status = CacheItem.CacheState.valueOf(o.optString("status", "NONE"));
				item.filePath = o.has("filePath") ? o.getString("filePath") : null;
				item.progress = o.optInt("progress");
				item.position = o.optInt("position");
				map.items.put(url, item);
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
