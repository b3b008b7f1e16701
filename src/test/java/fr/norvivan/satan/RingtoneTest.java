/*
 * Checks that a track becomes the ringtone, notification or alarm sound through a row's context
 * menu, and checks SetRingtoneService on its own. Through the screens, a long press opens the
 * menu, and choosing an entry first asks for write-settings consent through a dialog and Settings.
 * It then asks for the storage permission under request code 1, 2 or 3 for ringtone, notification
 * or alarm, before the service copies the audio. Helpers play the system's part: they set the
 * consent mode, answer dialogs, and hand back activity and permission results. Success is checked
 * in the media store, where the type's default URI must point at a flagged entry in the matching
 * public folder that holds the expected bytes.
 */
package fr.norvivan.satan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The one permission every storage request in these tests must ask for.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Context app;

    private HttpServer www;

    @After
    public void stopWww() {
        www.stop(0);
    }

    @Before
    public void mounted() throws Exception {
        www = FoundationTest.serveWww();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the public folders lie in the storage the media store writes to.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /**
     * Builds the screen through setup, so it is created, started and resumed before the checks.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        Host.start();
        T activity = Robolectric.buildActivity(screen).setup().get();
        Host.pump();
        return activity;
    }

    /** The titles of a row's context menu, opened by a long press as the user does. */
    private static List<String> menu(Activity activity, int row) {
        // The long press must report itself handled. Its menu is then read from the newest alert
        // dialog's list.
        assertTrue(Host.row(activity, row).performLongClick());
        ListAdapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) titles.add(entries.getItem(i).toString());
        return titles;
    }

    private static void choose(Activity activity, int row, String entry) {
        List<String> titles = menu(activity, row);
        // Fails here with the titles shown, rather than clicking index -1 when the entry is
        // missing.
        assertTrue(titles.toString(), titles.contains(entry));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(titles.indexOf(entry));
        Host.idle();
    }

    /** Answers the latest consent or rationale dialog, after checking its message. */
    private static void answer(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the message before clicking, so a different dialog fails the test instead of
        // being answered.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        Host.idle();
    }

    private void consent(boolean allowed) {
        // Sets the write-settings app-op for this app's uid and package: allowed, or errored for
        // refused.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The storage permission request the screen made, answered as the user chose and handed back as the system does. */
    private void grant(Activity activity, int code, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The screens use 1, 2 and 3 for the ringtone, notification and alarm entries.
        assertEquals(code, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // From target SDK 33 on, Android 13 and later never grant it.
        assertTrue(app.getApplicationInfo().targetSdkVersion < 33);
        // Granted in the shadow before the result is delivered, so a later permission check agrees
        // with the result.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // 0 and -1 are PackageManager's granted and denied codes. These extras carry a permission
        // result back to an Activity.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1});
        // Results under this prefix are routed by Activity to its permission result callback and
        // not to onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, answer);
    }

    private boolean ringtoneServiceStarted() {
        // True if any service started by the application targeted SetRingtoneService.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) return true;
        }
        return false;
    }

    private static byte[] bytes(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** The default sound of the type is a media store entry of that kind, copied into the folder. */
    private void assertSet(int type, String folder, String flag, String name, byte[] content) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Column 0 is the type's flag, which must be 1. Column 1 is the file's path.
        try (Cursor row = app.getContentResolver().query(uri, new String[]{flag, MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            // The media store may add to the name to keep it unique in the folder.
            File copy = new File(row.getString(1));
            // The copy must sit directly in the public folder of that type.
            assertEquals(Environment.getExternalStoragePublicDirectory(folder), copy.getParentFile());
            assertTrue(copy.getName(), copy.getName().startsWith(name));
            assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        }
    }

    /** Each of the three entries on the asset row: consent from Settings, then the storage permission. */
    private void setsEachSound(Class<? extends Activity> screen, String asset) throws Exception {
        Activity activity = open(screen);
        byte[] content = bytes(app.getAssets().open(asset));
        String[] entries = {"Ringtone", "Notification sound", "Alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Parallel to entries, types and flags: index i gives one sound type's menu entry, public
        // folder and media store flag.
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            // Reset on each pass, so every entry goes through both the consent step and the
            // permission step again.
            consent(false);
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
            choose(activity, 0, entries[i]);
            answer(app.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:fr.norvivan.satan", settings.intent.getDataString());
            // The screens ask Settings for the consent with request code 50.
            assertEquals(50, settings.requestCode);
            // Consent is granted before the result comes back, as if the user had allowed it in
            // Settings.
            consent(true);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            grant(activity, i + 1, true);
            Host.pump();
            // The expected name is the asset's file name without its folder and four-character
            // extension, e.g. ".../bell_tone.wav" gives "bell_tone".
            assertSet(types[i], folders[i], flags[i], asset.substring(asset.lastIndexOf('/') + 1, asset.length() - 4), content);
        }
    }

    @Test
    public void audio44158SetsEachSoundFromItsAsset() throws Exception {
        setsEachSound(Audio44158.class, "Audio44158/playlist_370793_266178_44158/bell_tone.wav");
    }

    @Test
    public void audio44160SetsEachSoundFromItsAsset() throws Exception {
        setsEachSound(Audio44160.class, "Audio44160/playlist_370793_266178_44160/gong_tone.wav");
    }

    @Test
    public void refusedConsentOrPermissionSetsNothing() {
        Activity activity = open(Audio44158.class);
        consent(false);
        choose(activity, 0, "Alarm sound");
        answer(app.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_NEGATIVE);
        // Refusing the consent dialog starts no Settings activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Back from Settings without the consent: no permission is asked.
        choose(activity, 0, "Alarm sound");
        answer(app.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // With consent, a denied permission.
        consent(true);
        choose(activity, 0, "Notification sound");
        // Code 2 is the notification entry's request. A denial starts no service and leaves no
        // default.
        grant(activity, 2, false);
        assertFalse(ringtoneServiceStarted());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void rationaleAsksAgainBeforeThePermission() throws Exception {
        Activity activity = open(Audio44160.class);
        // With the rationale flagged, the screen shows its own storage explanation before asking
        // the system.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(activity, 0, "Notification sound");
        answer(app.getString(R.string.file_save_permission_request), DialogInterface.BUTTON_NEGATIVE);
        // Refusing the explanation means no permission request at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        choose(activity, 0, "Alarm sound");
        answer(app.getString(R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
        // Code 3, because the alarm entry was chosen after the refused notification attempt.
        grant(activity, 3, true);
        Host.pump();
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM,
                "gong_tone", bytes(app.getAssets().open("Audio44160/playlist_370793_266178_44160/gong_tone.wav")));
    }

    /** The screens' refusals: each shows its toast and starts nothing. */
    private void refuses(Class<? extends Activity> screen) {
        Activity activity = open(screen);
        // Granted first, so each refusal below comes from the row or the storage state and not
        // from the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Row 2 is the live stream row.
        choose(activity, 2, "Alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Without mounted storage, the notification entry of the asset row is refused with a
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(activity, 0, "Notification sound");
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No phone radio: no Ringtone entry, and a ringtone asked for before the radio went is refused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        choose(activity, 0, "Ringtone");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The permission arrives only after the phone type has been set to none. The ringtone is
        // refused at that point, and the menu no longer offers it.
        grant(activity, 1, true);
        assertEquals("This device has no phone radio for a ringtone", ShadowToast.getTextOfLatestToast());
        assertFalse(menu(activity, 0).contains("Ringtone"));
        assertFalse(ringtoneServiceStarted());
        // None of the refused attempts set an alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void audio44158Refuses() {
        refuses(Audio44158.class);
    }

    @Test
    public void audio44160Refuses() {
        refuses(Audio44160.class);
    }

    /** The service alone: the downloaded copy first, else the remote file; a failed copy reports ERROR. */
    @Test
    public void serviceCopiesTheDownloadedCopyOrTheRemoteFileAndReportsFailures() throws Exception {
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "remote".getBytes();
            String path = exchange.getRequestURI().getPath();
            // Only "/gone.wav" is missing. Every other path answers "remote".
            boolean found = !path.equals("/gone.wav");
            // "/cut.wav" breaks off its chunked body, so the copy fails half way.
            exchange.sendResponseHeaders(found ? 200 : 404, !found ? -1 : path.equals("/cut.wav") ? 0 : body.length);
            if (found) exchange.getResponseBody().write(body);
            if (path.equals("/cut.wav")) {
                exchange.getResponseBody().flush();
                throw new IllegalStateException("cut");
            }
            exchange.close();
        });
        server.start();
        List<Intent> results = new ArrayList<>();
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter());
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The downloaded copy holds "cached", so the test can tell it apart from the server's
            // "remote".
            File cached = new File(app.getCacheDir(), "copy_tone.wav");
            Files.write(cached.toPath(), "cached".getBytes());
            // The map marks the tone's URL as saved under the cached file's name and becomes the
            // current cache, so the service can find the downloaded copy there.
            AudioCacheMap.directory = app.getCacheDir().getPath();
            AudioCacheMap map = new AudioCacheMap(null);
            map.setSaved(base + "/tone.wav", true);
            map.setPath(base + "/tone.wav", cached.getName());
            AudioCacheService.putCache(AudioCacheService.CURRENT_CACHE_FILE, map);
            run(base + "/tone.wav", RingtoneManager.TYPE_NOTIFICATION);
            assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "tone", "cached".getBytes());
            // Deleting the copy must make the next run fetch the URL instead.
            assertTrue(cached.delete());
            run(base + "/tone.wav", RingtoneManager.TYPE_RINGTONE);
            assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                    MediaStore.Audio.AudioColumns.IS_RINGTONE, "tone", "remote".getBytes());
            // Both runs so far reported success, and the second reported the new ringtone's URI.
            assertEquals(2, results.size());
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(1).getAction());
            assertEquals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString(),
                    results.get(1).getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
            run(base + "/gone.wav", RingtoneManager.TYPE_ALARM);
            assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(2).getAction());
            // The error message carries the HTTP status of the failed fetch.
            assertTrue(results.get(2).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("404"));
            run(base + "/cut.wav", RingtoneManager.TYPE_ALARM);
            assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(3).getAction());
            // Neither failed run set an alarm default.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
            // The broken copy is not left recorded as an alarm sound.
            try (Cursor alarms = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.AudioColumns.IS_ALARM + "=?", new String[]{"1"}, null)) {
                assertEquals(0, alarms.getCount());
            }
        } finally {
            server.stop(0);
        }
    }

    private static android.content.IntentFilter filter() {
        // Receives the service's success and error broadcasts. The default category is added so
        // that broadcasts carrying it match.
        android.content.IntentFilter filter = new android.content.IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void run(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The item is a remote file with title "Tone" and an empty description. Its URL decides
        // between the cached copy and a fetch.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Tone", "", uri, AudioItem.SourceType.REMOTE_FILE));
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Host.deliver(intent);
        Host.idle();
    }
}
