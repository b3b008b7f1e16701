/*
 * onStartCommand runs on the main thread as each intent arrives and records its uri, while
 * onHandleIntent takes the intents one at a time on a worker thread. The two concurrent sets are
 * the state both threads share. A cancel only marks a uri that is already pending, and the worker
 * checks for it before starting and between chunks. Data goes to a part file that is renamed to
 * TO_PATH on success. Every outcome is broadcast with the request's extras.
 */
package fr.norvivan.satan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry back the request's extras. CANCEL
 * for a uri is handled in onStartCommand, on the main thread, while a download runs.
 */
public class FileDownloader extends IntentService {
	
	private static final String EXTRA = "fr.norvivan.satan.extra.";
	private static final String BROADCAST = "fr.norvivan.satan.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "fr.norvivan.satan.FileDownloader.action.CANCEL";
	
	/** Uris whose download is queued or running, and those asked to stop. */
	private final Set<String> pending = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	
	private LocalBroadcastManager broadcaster;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// A cancel for a uri with no queued or running download is dropped, so it cannot
				// stop a later request for the same uri.
				if (uri != null && pending.contains(uri))
					cancelled.add(uri);
			} else if (uri != null) {
				pending.add(uri);
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		try {
			download(intent, uri, toPath);
		} finally {
			// Cleared whatever the outcome, even on an exception, so a later request for the same
			// uri starts with no stale cancel.
			pending.remove(uri);
			cancelled.remove(uri);
		}
	}
	
	private void download(Intent intent, String uri, String toPath) {
		File to = new File(toPath);
		// Written to a part file first, so that TO_PATH only ever holds a whole download
		File part = new File(toPath + ".part");
		// A cancel that arrived while this request still waited in the queue ends it here, before
		// any connection is opened.
		if (cancelled.contains(uri)) {
			broadcast("CANCELLED", intent, null, null);
			return;
		}
		broadcast("DOWNLOADING", intent, null, null);
		// Unless OVERWRITE is set, a non-empty file already at TO_PATH counts as downloaded and
		// nothing is fetched. File.length() is 0 for a missing file.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && to.length() > 0) {
			broadcast("DOWNLOADED", intent, null, null);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// A code of 400 or above ends the request with an ERROR that carries the status, for
			// example "HTTP 404 Not Found: " followed by the uri.
			if (code >= 400) {
				broadcast("ERROR", intent, EXTRA + "ERROR_MESSAGE", "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				// Parameters are cut off and the type is lowercased before the lookup. For
				// example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so refused types must be
				// given in lowercase.
				String base = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (refused.contains(base)) {
					broadcast("ERROR", intent, EXTRA + "ERROR_MESSAGE", "Unacceptable content type " + base + ": " + uri);
					return;
				}
			}
			// getContentLength() gives -1 when the length is unknown, so TOTAL_BYTES is 0 when the
			// server sends no length.
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			long lastReport = 0;
			boolean stopped = false;
			File parent = to.getParentFile();
			if (parent != null)
				parent.mkdirs();
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] chunk = new byte[8192];
					int n;
					while ((n = in.read(chunk)) > 0) {
						// Checked after each read, so a cancel stops the copy within one chunk of
						// at most 8192 bytes. The chunk just read is not written.
						if (cancelled.contains(uri)) {
							stopped = true;
							break;
						}
						out.write(chunk, 0, n);
						done += n;
						long now = System.currentTimeMillis();
						// lastReport starts at 0, so the first chunk always reports. After that,
						// PROGRESS goes out at most once per 200 ms.
						if (now - lastReport >= 200) {
							lastReport = now;
							broadcastProgress(intent, done, total);
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// The second check catches a cancel that came after the last chunk was read, so the
			// request still ends as CANCELLED and the part file is removed.
			if (stopped || cancelled.contains(uri)) {
				part.delete();
				broadcast("CANCELLED", intent, null, null);
			} else if (part.renameTo(to)) {
				// With an unknown length, the final PROGRESS uses the bytes read as the total, for
				// example 5000 of 5000 instead of 5000 of 0.
				broadcastProgress(intent, done, total > 0 ? total : done);
				broadcast("DOWNLOADED", intent, null, null);
			} else {
				part.delete();
				broadcast("ERROR", intent, EXTRA + "ERROR_MESSAGE", "Unable to write " + toPath);
			}
		} catch (IOException e) {
			// Timeouts and read errors land here. The part file is removed so no partial data is
			// left beside TO_PATH.
			part.delete();
			broadcast("ERROR", intent, EXTRA + "ERROR_MESSAGE", e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
	
	private void broadcastProgress(Intent request, long done, long total) {
		// A copy of the request, so the byte counts are added without changing the request's own
		// extras.
		Intent intent = new Intent(request);
		intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
		intent.putExtra(EXTRA + "TOTAL_BYTES", total);
		broadcast("PROGRESS", intent, null, null);
	}
	
	/** Sends BROADCAST + name with the request's extras (FROM_URI, TO_PATH, AUTOPLAY...). */
	private void broadcast(String name, Intent request, String extra, String value) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		// Put after the request's extras, so it replaces any extra of the same name that the
		// request carried.
		if (extra != null)
			intent.putExtra(extra, value);
		broadcaster.sendBroadcast(intent);
	}
}
