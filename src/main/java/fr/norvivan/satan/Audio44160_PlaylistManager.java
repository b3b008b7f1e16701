/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: load reads a playlist file and checks its age, expand rebuilds the current playlist with
 * tracks taken from four resource string arrays, and save writes the current playlist to a file.
 * Each status change goes through updateStatus, which stores it both in a field and in shared
 * preferences, so the static is... helpers can query progress from other components. Cancel
 * requests are caught in onStartCommand on the main thread, where they flag the running loader or
 * builder.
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

public class Audio44160_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built from getActionPrefix during static initialisation; that
	 * method returns a constant, so the order of initialisation does not matter.
	 */
	public static final String ACTION_LOAD	= getActionPrefix() + "action.LOAD";

	public static final String ACTION_EXPAND	= getActionPrefix() + "action.EXPAND";

	public static final String ACTION_SAVE				= getActionPrefix() + "action.SAVE";

	public static final String ACTION_CANCEL			= getActionPrefix() + "action.CANCEL";

	// Messages and broadcasted intents.

	public static final String BROADCAST_ERROR			= getActionPrefix() + "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// Parameters and broadcast extra data pieces.

	public static final String EXTRA_STATUS			= "fr.norvivan.satan.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME			= "fr.norvivan.satan.PlaylistManager.extra.FILENAME";

	/**
	 * The four resource id extras default to 0 when read in onHandleIntent, and each id is passed
	 * straight to Resources.getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID			= "fr.norvivan.satan.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID		= "fr.norvivan.satan.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "fr.norvivan.satan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID	= "fr.norvivan.satan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID		= "fr.norvivan.satan.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "fr.norvivan.satan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * When this extra is absent, onHandleIntent uses one day; a value of zero or less accepts a
	 * file of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS	= "fr.norvivan.satan.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Shared preferences name and keys.
	private static final String PREFS_NAME	= "fr.norvivan.satan.Audio44160.PlaylistManager";

	/**
	 * The value is the enum constant's name(), turned back into a PlaylistStatus by readStatus
	 * with valueOf.
	 */
	private static final String PREF_STATUS	= "STATUS";

	/**
	 * Static so the playlist outlives a single intent and service instance; expand and save read
	 * it, and it is replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch loader,
	 * expander and cancelled while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;

	private volatile Playlist.PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;

	public Audio44160_PlaylistManager()
	{
		super("Audio44160_PlaylistManager");
	}

	/* package */ static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio44160_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Set max age to 0 to say that it doesn't matter how old-it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is young
	 * enough; otherwise it returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * left at LOADING when cancelled. The time is taken before loading, so the load's duration is
	 * not counted in the age. Example: with the default limit of 86,400,000 ms and a timestamp
	 * 90,000,000 ms old, the playlist is STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Check if loaded playlist is too old.
					long ageMillis = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, counts as stale unless
					// the limit is zero or less.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
					{
						result = loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						updateStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the filename is
	 * null or empty, or the write throws; only success returns early and broadcasts
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			updateStatus(PlaylistStatus.SAVING);
			// Assigning the save wrapper to loader matters in onDestroy, which skips cancelling
			// loader while status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, fileName);
				updateStatus(PlaylistStatus.SAVED);
				// Notify UI that playlist has been saved.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call in another component sees the new value as
	 * soon as this returns.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers must call updateStatus before this for receivers
	 * to learn which failure occurred.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		// Notify UI of error.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(PREF_STATUS))
		{
			result = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return "fr.norvivan.satan.Audio44160.PlaylistManager.";
	}

	/* package */ static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/* package */ static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only to intents not built by createLoadIntent, which always
				// sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist;
				if (filename == null || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns and takes precedence over
					// a loaded playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Notify UI that playlist has been loaded and is ready for use.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on this success path, so failed or
							// cancelled loads keep the previous playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING, telling receivers why
						// nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			// If appropriate communicate expansion status (including a cancelled
			// expansion).
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist current = currentPlaylist;
				Playlist expanded;
				if (current != null)
				{
					final String currentID = current.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not empty, so it passes this test; savePlaylist
					// then reports ERROR_SAVING for it.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before this intent was handled ends the expansion
					// without building anything.
					if (cancelled)
					{
						// Expansion was cancelled before it started.
						expanded = null;
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						expanded = null;
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder keeps the current id and name and copies the remaining
							// metadata, so the expanded playlist replaces the current one under
							// the same identity.
							expander = new Playlist.PlaylistBuilder(current.id, current.name);
							if (expander != null)
							{

								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] tracktypes = resources.getStringArray(tracktypesResId);
								expander.description = current.description;
								expander.copyright = current.copyright;

								expander.author = current.author;

								expander.version = current.version;

								// The four arrays are handed to addTracks together, in files,
								// titles, descriptions, track types order.
								expanded = expander.addTracks(files, titles, descriptions, tracktypes).build();

							}
						}
					}
					else
					{
						expanded = null;
					}

					// Tested before expanded, so a cancel during the build is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						// Expansion was cancelled while it was running.
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentID);
					}
					else if (expanded != null)
					{
						// Order is status, AudioService notification, currentPlaylist replacement
						// with broadcast, then the optional save, which receives the new playlist.
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null)
						{
							// Notify UI that playlist has been expanded without changing filename.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// Save expanded playlist under the given filename.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentID);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Saving the current playlist under the given filename (without expanding).
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself on valid input, and sets ERROR_SAVING when
				// there is no current playlist.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone so the write can finish; otherwise a pending or
		// running load is marked cancelled, as is a running or pending expansion.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels anything still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
