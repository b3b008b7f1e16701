/*
 * Holds an ordered item list and a current index, and moves through it in list order or in a
 * stored shuffle order of item indices. advance and previous map the current index to its position
 * in the play order, step, and map back. PlaylistBuilder collects tracks from resource arrays,
 * fetching remote .m3u and .pls lists over HTTP, and build() copies them into a new Playlist.
 * PlaylistFile saves and loads one playlist as JSON, and its begin and end never overwrite a
 * CANCELLED state. matches reuses cached signatures until prepare() clears them.
 */
package fr.norvivan.satan;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, with the current track, the repeat and shuffle modes and the
 * metadata of the playlist. Built by PlaylistBuilder, written and read by PlaylistFile.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpansionMode { AUTOMATIC }

	/** MANUAL: next was asked for; COMPLETED: the player reached the end of the track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Item signatures used by matches, kept until the next prepare(). */
	private static final Map<Playlist, String> signatures = new WeakHashMap<Playlist, String>();

	/** id: the screen's class name; name and folder: "AudioNNNNN/playlist_..." (the assets' folder). */
	public String id, name, folder, description, copyright, author, version;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Play order (item indices) in SHUFFLE mode; null until the first shuffle. */
	private List<Integer> order;
	/**
	 * -1 means there is no current track. Every item lookup goes through isValidIndex, so -1 gives
	 * null.
	 */
	private int currentIndex = -1;

	/**
	 * The list is kept, not copied. The constructor is package-private, and build() and
	 * PlaylistFile.load both pass it a list made for this playlist.
	 */
	Playlist(List<AudioItem> items) {
		this.items = items;
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Takes a valid index, or -1 for none; anything else is ignored. */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index))
			currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// Testing for -1 first keeps isCurrentIndex(-1) false when there is no current track.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		// Items are compared with AudioItem.isSameAs, not by reference, and the first match wins.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOf(String uri) {
		// A null uri skips the loop and gives -1.
		for (int i = 0; uri != null && i < items.size(); i++)
			if (uri.equals(items.get(i).uri))
				return i;
		return -1;
	}

	/** Makes a new random play order that starts with the current track, which stays current. */
	public void shuffle() {
		List<Integer> newOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			newOrder.add(i);
		Collections.shuffle(newOrder);
		// Example: with 3 items, current 1 and a shuffled order [2, 1, 0], removing 1 gives [2,
		// 0], and putting it first gives [1, 2, 0].
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes remove drop the value, not the element at that position.
			newOrder.remove(Integer.valueOf(currentIndex));
			newOrder.add(0, currentIndex);
		}
		order = newOrder;
	}

	/** In SHUFFLE mode, makes a play order when there is none yet. */
	private void ensureOrder() {
		// A size that differs from the item count means the order no longer covers every item, so
		// it is rebuilt with the current track first.
		if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.size() != items.size()))
			shuffle();
	}

	/** Position of an item index in the play order. */
	private int playPosition(int index) {
		ensureOrder();
		// In SEQUENTIAL mode the position is the index itself, and the stored order is left
		// untouched for a later switch back to SHUFFLE.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
	}

	/** Makes the position-th track of the play order current. */
	private void moveTo(int position) {
		ensureOrder();
		// position must lie in 0..size-1; advance and previous only pass such values.
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * Moves to the next track of the play order. MANUAL always moves on, wrapping after the last.
	 * COMPLETED obeys the repeat mode: ONE_TRACK stays on the track, ALL_TRACKS wraps, OFF returns
	 * false after the last track (the index is left as it is).
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		// With no current track, the step starts at the first position of the play order. Example
		// in list order with 3 items and current 2: next is 3, which returns false under COMPLETED
		// with OFF and otherwise wraps to 0. With shuffle order [2, 0, 1] and current 0: the
		// position is 1, next is 2, and moveTo makes item 1 current.
		int next = isValidIndex(currentIndex) ? playPosition(currentIndex) + 1 : 0;
		if (next >= items.size()) {
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)
				return false;
			next = 0;
		}
		moveTo(next);
		return true;
	}

	/** Moves to the previous track of the play order, wrapping from the first to the last. */
	public boolean previous() {
		if (items.isEmpty())
			return false;
		// With no current track this moves to position 0. From position 0 it wraps to the last
		// position, for example 3 when there are 4 items.
		int previous = isValidIndex(currentIndex) ? playPosition(currentIndex) - 1 : 0;
		moveTo(previous < 0 ? items.size() - 1 : previous);
		return true;
	}

	/** Same id; false for null. */
	public boolean isSamePlaylist(Playlist other) {
		// Two null ids count as the same playlist.
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/** Clears the item signatures that matches keeps, so the next comparisons see the lists as they are. */
	public static void prepare() {
		synchronized (signatures) {
			signatures.clear();
		}
	}

	private static String signature(Playlist playlist) {
		synchronized (signatures) {
			String signature = signatures.get(playlist);
			if (signature == null) {
				// Built once per playlist instance and reused until prepare(), so later
				// comparisons do not walk the items again.
				StringBuilder builder = new StringBuilder();
				for (AudioItem item : playlist.items)
					builder.append(item.uri).append('\n').append(item.title).append('\n');
				signature = builder.toString();
				signatures.put(playlist, signature);
			}
			return signature;
		}
	}

	/** Same id, the same items (uri and title) in the same order and the same current track. */
	public boolean matches(Playlist other) {
		// The cheap checks (id, same object, size, current index) come first, so signatures are
		// only built when those agree.
		return isSamePlaylist(other) && (other == this || (other.size() == size() && other.currentIndex == currentIndex
				&& signature(this).equals(signature(other))));
	}

	/** Both hold the same item list, so shuffling one has shuffled the other. */
	public boolean hasSameItems(Playlist other) {
		// Compares list references, not their contents.
		return other != null && other.items == items;
	}

	/** True when a track type is "playlist", a remote playlist that expansion turns into tracks. */
	public static boolean needsExpansion(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Only indices present in both arrays are checked, so a type with no file entry is
		// ignored.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.SourceType.fromString(types[i]) == AudioItem.SourceType.REMOTE_PLAYLIST)
				return true;
		return false;
	}

	/**
	 * Builds a playlist from the track arrays; each remote playlist entry (.m3u or .pls) is fetched
	 * over HTTP and replaced by its entries. Cancellable between entries. A remote playlist that
	 * cannot be fetched makes build() answer null.
	 */
	public static class PlaylistBuilder {
		private static final int TIMEOUT_MILLIS = 10000;
		/**
		 * Matches lines such as File3=x or title3=y. Group 1 is the key, group 2 the number (at
		 * most 9 digits, so Integer.valueOf cannot overflow) and group 3 the value.
		 */
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d{1,9})=(.*)");

		public String playlistName, playlistId, description, copyright, author, version;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Uses PlaylistFile's states. It is volatile so the loop's isCancelled sees a cancel()
		 * made on another thread.
		 */
		private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;
		/**
		 * Set by any remote list that fails and never reset, so build() answers null for this
		 * builder from then on.
		 */
		private boolean fetchFailed;

		/** For the screens, which name the playlist through the fields and pass a context to setResources. */
		public PlaylistBuilder(Context context) {
		}

		/** For the managers: id and name of the playlist being expanded. */
		public PlaylistBuilder(String id, String name) {
			playlistId = id;
			playlistName = name;
		}

		/** Adds the tracks of the four string arrays (files, titles, descriptions, types). */
		public PlaylistBuilder setResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
					res.getStringArray(types));
		}

		/** Adds one track per file; a remote playlist entry adds its fetched entries. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Checking and setting under the lock means a cancel() made before this call turns it
			// into a no-op, and a cancel made during it is not overwritten by RUNNING.
			synchronized (this) {
				if (state == PlaylistFile.FileState.CANCELLED)
					return this;
				state = PlaylistFile.FileState.RUNNING;
			}
			// Each call appends to the same item list. A title, description or type array that is
			// too short gives null for that entry through at().
			for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
				AudioItem.SourceType type = AudioItem.SourceType.fromString(at(types, i));
				if (type == AudioItem.SourceType.REMOTE_PLAYLIST)
					addRemotePlaylist(files[i], at(descriptions, i));
				else
					items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
			}
			// A cancel stays CANCELLED. Otherwise the builder ends FINISHED, even when a remote
			// fetch failed.
			synchronized (this) {
				if (state != PlaylistFile.FileState.CANCELLED)
					state = PlaylistFile.FileState.FINISHED;
			}
			return this;
		}

		private static String at(String[] array, int i) {
			return array != null && i < array.length ? array[i] : null;
		}

		/**
		 * Fetches a .m3u (non-# lines, title after the comma of #EXTINF) or .pls (FileN=, TitleN=)
		 * playlist and adds its entries as remote files, relative ones resolved against its url.
		 */
		private void addRemotePlaylist(String url, String description) {
			HttpURLConnection connection = null;
			try {
				URL base = new URL(url);
				connection = (HttpURLConnection) base.openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				// Any status outside 200-299 marks the fetch as failed. Items added earlier stay,
				// but build() will answer null.
				if (connection.getResponseCode() / 100 != 2) {
					fetchFailed = true;
					return;
				}
				List<String> lines = new ArrayList<String>();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try {
					for (String line; (line = reader.readLine()) != null; )
						if (line.trim().length() > 0)
							lines.add(line.trim());
				} finally {
					reader.close();
				}
				// A .pls path or a first line of [playlist] selects the .pls parser; anything else
				// is read as .m3u.
				boolean pls = base.getPath().toLowerCase(Locale.US).endsWith(".pls")
						|| (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0)));
				// TreeMaps keep numeric order, so File10 follows File2 rather than File1. A
				// repeated number keeps its last value.
				Map<Integer, String> entries = new TreeMap<Integer, String>();
				Map<Integer, String> titles = new TreeMap<Integer, String>();
				String title = null;
				for (String line : lines) {
					if (pls) {
						Matcher m = PLS_LINE.matcher(line);
						// File lines go to entries and Title lines go to titles, both under the
						// line's number, which is what pairs them.
						if (m.matches())
							("file".equalsIgnoreCase(m.group(1)) ? entries : titles).put(Integer.valueOf(m.group(2)), m.group(3).trim());
					} else if (line.startsWith("#")) {
						// Example: "#EXTINF:123,Artist - Song" gives the title "Artist - Song" for
						// the next url line. Other # lines are skipped.
						if (line.regionMatches(true, 0, "#EXTINF:", 0, 8) && line.indexOf(',') >= 0)
							title = line.substring(line.indexOf(',') + 1).trim();
					} else {
						// titles is keyed by the entry count before the put, so a url and its
						// title share the key 0, 1, 2 and so on. The title is then reset so it
						// never carries over to a later url.
						titles.put(entries.size(), title);
						entries.put(entries.size(), line);
						title = null;
					}
				}
				for (Map.Entry<Integer, String> entry : entries.entrySet()) {
					// A cancel stops here, and the entries already added stay in the builder.
					if (isCancelled())
						return;
					try {
						String uri = new URL(base, entry.getValue()).toString();
						String name = titles.get(entry.getKey());
						// With no title, the name is the last path part. A url ending in / gives
						// an empty name, so the url itself is used instead.
						if (name == null || name.length() == 0)
							name = uri.substring(uri.lastIndexOf('/') + 1);
						items.add(new AudioItem(name.length() > 0 ? name : uri, description, uri,
								AudioItem.SourceType.REMOTE_FILE));
					} catch (MalformedURLException e) {
						// an entry that is no url is left out
					}
				}
			} catch (IOException e) {
				// Network and read errors also count as a failed fetch.
				fetchFailed = true;
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}

		/** The playlist of the tracks added so far, its first track current; null when a fetch failed. */
		public Playlist build() {
			if (fetchFailed)
				return null;
			// Copied, so tracks added after build() do not reach this playlist. Its first track is
			// current when it has any tracks.
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = playlistId;
			playlist.name = playlistName;
			playlist.folder = playlistName;
			playlist.description = description;
			playlist.copyright = copyright;
			playlist.author = author;
			playlist.version = version;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			return playlist;
		}

		/** Stops addTracks before its next entry. */
		public void cancel() {
			synchronized (this) {
				// Takes the same lock as addTracks, so this change cannot fall between addTracks'
				// check and its set.
				state = PlaylistFile.FileState.CANCELLED;
			}
		}

		public boolean isPending() {
			return state == PlaylistFile.FileState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.FileState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.FileState.CANCELLED;
		}
	}

	/**
	 * Writes and reads a playlist as JSON in the app's files folder, with its save time in
	 * timestamp. The repeat and shuffle modes are not saved.
	 */
	public static class PlaylistFile {
		public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Public and volatile. begin and end read and write it under the object's lock.
		 */
		public volatile FileState state = FileState.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == FileState.PENDING;
		}

		public boolean isRunning() {
			return state == FileState.RUNNING;
		}

		public boolean isFailed() {
			return state == FileState.FAILED;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/** False (and nothing is done) once cancelled. */
		private synchronized boolean begin() {
			// When the state is already CANCELLED, load and save return at once with no exception
			// and no change.
			if (state == FileState.CANCELLED)
				return false;
			state = FileState.RUNNING;
			return true;
		}

		private synchronized void end(FileState result) {
			// Keeps CANCELLED over any result, so a cancel made during the work is still visible
			// afterwards.
			if (state != FileState.CANCELLED)
				state = result;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none, IOException (state FAILED)
		 * when it is broken.
		 */
		public void load(Context context, String filename) throws IOException {
			if (!begin())
				return;
			File file = context.getFileStreamPath(filename);
			try {
				// The missing-file exception is an IOException, so the catch below sets FAILED for
				// it too.
				if (!file.isFile())
					throw new FileNotFoundException(file.getPath());
				JSONObject json = new JSONObject(read(file));
				long time = json.getLong("timestamp");
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					// SourceType.valueOf throws IllegalArgumentException for an unknown type name,
					// which is reported as a broken file.
					AudioItem item = new AudioItem(text(o, "title"), text(o, "description"), text(o, "uri"),
							AudioItem.SourceType.valueOf(o.getString("type")));
					item.artist = text(o, "artist");
					item.album = text(o, "album");
					item.year = text(o, "year");
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				loaded.id = text(json, "id");
				loaded.name = text(json, "name");
				loaded.folder = text(json, "folder");
				loaded.description = text(json, "description");
				loaded.copyright = text(json, "copyright");
				loaded.author = text(json, "author");
				loaded.version = text(json, "version");
				// A saved index outside the list is ignored. The constructor's choice then stands:
				// 0, or -1 for an empty list.
				int current = json.optInt("currentIndex", -1);
				if (loaded.isValidIndex(current))
					loaded.currentIndex = current;
				// timestamp and playlist change only after the whole file has parsed, so a failed
				// load keeps the previous ones.
				timestamp = time;
				playlist = loaded;
				end(FileState.FINISHED);
			} catch (JSONException | IllegalArgumentException e) {
				end(FileState.FAILED);
				throw new IOException("Broken playlist file " + file.getPath(), e);
			} catch (IOException e) {
				end(FileState.FAILED);
				throw e;
			}
		}

		/** Writes the playlist, stamped with the current time. */
		public void save(Context context, String filename) throws IOException {
			if (!begin())
				return;
			try {
				// A PlaylistFile made with the no-argument constructor and never loaded has no
				// playlist, so saving it fails.
				if (playlist == null)
					throw new IOException("No playlist to save");
				long time = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", time);
				// org.json's put drops a key whose value is null, and text() reads an absent key
				// back as null, so null fields come back as null.
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("folder", playlist.folder);
				json.put("description", playlist.description);
				json.put("copyright", playlist.copyright);
				json.put("author", playlist.author);
				json.put("version", playlist.version);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject o = new JSONObject();
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("year", item.year);
					o.put("uri", item.uri);
					o.put("type", item.sourceType.name());
					array.put(o);
				}
				json.put("items", array);
				// FileOutputStream replaces any earlier file with that name.
				OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				// Set only after the write has closed, so a failed save keeps the earlier
				// timestamp.
				timestamp = time;
				end(FileState.FINISHED);
			} catch (JSONException e) {
				end(FileState.FAILED);
				// Wrapped, so save only ever throws IOException.
				throw new IOException(e);
			} catch (IOException e) {
				end(FileState.FAILED);
				throw e;
			}
		}

		/** The playlist that was loaded (or given to be saved). */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		/** A string field, null when absent. */
		private static String text(JSONObject json, String key) throws JSONException {
			// isNull is true both for an absent key and for JSON null, so both read as null.
			return json.isNull(key) ? null : json.getString(key);
		}

		private static String read(File file) throws IOException {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// All bytes are gathered before decoding, so a UTF-8 character split across two
				// 8192-byte reads is still decoded whole.
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		}
	}
}
