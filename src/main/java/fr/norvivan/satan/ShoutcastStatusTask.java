/*
 * Fetches the status page on the stream's host and port, strips its markup and parses the seven
 * fields into a MetadataResult whose title is the song. Failures set failure to -3 for an HTTP
 * error, -2 for an I/O error and -1 for a body that cannot be parsed, and return null so
 * StreamInfoTask reports them to the callback.
 */
package fr.norvivan.satan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, <scheme>://<host>:<port>/7.html, whose body holds
 * seven comma-separated values: current listeners, status (1 online), peak, max, unique listeners,
 * bitrate, song title (which may itself hold commas). Executed with the stream's uri.
 */
public class ShoutcastStatusTask extends StreamInfoTask<String> {

	public ShoutcastStatusTask(ResultCallback callback) {
		super(callback, null, null);
	}

	@Override
	protected Object doInBackground(String... uris) {
		source = uris[0];
		HttpURLConnection connection = null;
		String body;
		try {
			URL stream = new URL(source);
			// Keeps scheme, host and port but replaces the path and query; getPort is -1 when the
			// uri names no port, and URL then uses the scheme's default.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// SHOUTcast servers answer the status page, not the stream, to a browser agent.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			// Codes from 400 up count as an HTTP error, -3.
			if (connection.getResponseCode() >= 400) {
				failure = -3;
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			in.close();
			// The whole body is decoded as UTF-8 before parsing.
			body = out.toString("UTF-8");
		} catch (IOException e) {
			failure = -2;
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		// Tags are removed, then the split stops at 7 fields so commas in the title stay in the
		// last one: 3,1,12,100,5,128,Noon Song, live gives the title Noon Song, live.
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			failure = -1;
			return null;
		}
		// Any of the six counts that is not an integer makes the whole answer unreadable, -1.
		try {
			MetadataResult result = new MetadataResult(fields[6].trim());
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.online = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.activeListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			return result;
		} catch (NumberFormatException e) {
			failure = -1;
			return null;
		}
	}
}
