/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent takes the file
 * name from the item's uri and the public folder from the type, opens the source through open,
 * creates the media store entry through record, streams the bytes into it through copy, and only
 * then makes that entry the default sound. Any IOException or RuntimeException along the way
 * becomes an ERROR broadcast, after deleting a media entry already created, so every intent ends
 * in exactly one broadcast.
 */
package fr.norvivan.satan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies an item's audio (an asset of the playlist folder, the audio cache's downloaded copy, or
 * the remote file) into the public Ringtones, Notifications or Alarms folder, records it in the
 * media store as that kind of sound and makes it the default sound of its RingtoneManager type.
 * Broadcasts RINGTONE_SET (with the type and the sound's uri) or ERROR (with a message).
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "fr.norvivan.satan.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type defaults to TYPE_RINGTONE; TYPE_ALARM and TYPE_NOTIFICATION choose their
		// own folders and any other value goes to Ringtones.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent();
		// The category lets receivers whose filter carries CATEGORY_DEFAULT match the broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// The last path segment names the copy, for example a uri ending in a/b/tone.wav gives
			// tone.wav; a null item, a null uri or a uri with no segment fails as No audio item.
			String name = item != null && item.uri != null ? Uri.parse(item.uri).getLastPathSegment() : null;
			if (name == null)
				throw new IOException("No audio item");
			String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// Opened before the media entry is created, so a source that cannot be opened leaves
			// nothing in the store.
			InputStream in = open(item, folder);
			// Stays null until record succeeds, which tells the catch whether there is an entry to
			// delete.
			Uri uri = null;
			try {
				uri = record(name, dir, item.title, type);
				copy(in, getContentResolver().openOutputStream(uri));
			} catch (IOException | RuntimeException e) {
				in.close();
				// No empty entry is left behind in the folder.
				if (uri != null)
					getContentResolver().delete(uri, null, null);
				// Rethrown so the outer catch turns it into the ERROR broadcast.
				throw e;
			}
			// Reached only after the whole copy is written and closed, so the default never points
			// at a partial file.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result.setAction(BROADCAST_RINGTONE_SET);
			result.putExtra(EXTRA_RINGTONE_TYPE, type);
			result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
		} catch (IOException | RuntimeException e) {
			result.setAction(BROADCAST_ERROR);
			// An exception without a message falls back to toString, so the error extra is never
			// null.
			result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
		}
		// Sent on success and failure alike; the action tells which.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** The asset, else the downloaded copy when the audio cache holds one, else the remote file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// An asset is read relative to folder when one is given, so folder Audio and uri bell.wav
		// open Audio/bell.wav; an empty or null folder opens the uri as it stands.
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.CURRENT_CACHE_FILE);
		String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
		// The cache can list a copy whose file has been removed; the existence check then falls
		// through to the network.
		if (path != null && new File(path).exists())
			return new FileInputStream(path);
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		// Codes from 400 up fail with the code and uri in the message; any lower code is read as
		// the sound.
		if (connection.getResponseCode() >= 400)
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			if (out == null)
				throw new IOException("Cannot write the sound");
			try {
				// Copies in 8192-byte chunks until read returns -1 at the end of the stream.
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			} finally {
				// The nested finally blocks close both streams, output first, whether the copy
				// ends or throws; a null output still closes the input.
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Records a file of that name in the public folder dir in the media store as a sound of the
	 * type (before API 29, by its path there); its content uri, where the copy is written.
	 */
	private Uri record(String name, String dir, String title, int type) throws IOException {
		String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
		// For the three known types exactly one flag is true; any other type leaves all three
		// false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// From API 29 the store places the file by RELATIVE_PATH; earlier versions need the folder
		// to exist and its absolute path in DATA.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/");
		} else {
			File folder = Environment.getExternalStoragePublicDirectory(dir);
			if (!folder.isDirectory() && !folder.mkdirs())
				throw new IOException("Cannot create " + folder);
			values.put(MediaStore.MediaColumns.DATA, new File(folder, name).getAbsolutePath());
		}
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// A null uri means the insert failed; nothing has been written yet, so there is nothing to
		// delete.
		if (uri == null)
			throw new IOException("Cannot record " + name + " in the media store");
		return uri;
	}
}
