/*
 * Saves run on the IntentService worker thread, one at a time, while the service holds a
 * foreground notification from creation until it stops after its last queued intent. The map must
 * already be registered with AudioCacheService under the same filename; otherwise ERROR is
 * broadcast and the file is not touched.
 */
package fr.norvivan.satan;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService stored under FILENAME to that cache file and broadcasts
 * SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	
	private static final String EXTRA_FILENAME = "fr.norvivan.satan.extra.FILENAME";
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	/**
	 * Puts service in the foreground with a notification on the "audio_cache" channel, which it
	 * creates when absent.
	 */
	static void startForeground(Service service, int id) {
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = service.getString(R.string.audio_manager_notification_channel);
		// Channels exist only from Android O on; the lookup avoids creating the channel again, and
		// on older versions the channel id is just a builder argument.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null)
			manager.createNotificationChannel(new NotificationChannel("audio_cache", title, NotificationManager.IMPORTANCE_LOW));
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(title)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Each caller passes its own id, so this service and AudioCacheUpdater keep separate
		// notifications.
		startForeground(this, 0x5a7e1);
	}
	
	@Override
	public void onDestroy() {
		// true also removes the notification.
		stopForeground(true);
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent bc = new Intent("fr.norvivan.satan.AudioCacheSaver.broadcast." + result);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename is sent back even on ERROR, so receivers can tell which save failed.
		bc.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
	}
}
