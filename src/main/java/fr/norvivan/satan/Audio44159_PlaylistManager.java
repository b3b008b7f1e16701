/*
 * Loads, expands and saves a single playlist on an IntentService worker thread, keeping the result
 * in a static current playlist that callers and later requests share. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so readStatus and the isX helpers
 * can report progress without binding to the service. LOAD reads a PlaylistFile, turns it down
 * when too old and broadcasts whether it loaded; EXPAND builds a new playlist from the current one
 * plus string-array resources and may then save it; SAVE writes the current playlist. Results go
 * out as local broadcasts, and CANCEL is handled in onStartCommand by setting flags that the
 * worker checks. EXPAND and SAVE need a playlist already set by a LOAD or by setCurrentPlaylist.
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

/**
 * An {@link IntentService} which loads, expands and saves the playlist.
 */
public class Audio44159_PlaylistManager extends IntentService
{
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it once it is set.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set; broadcastError and the not-loaded broadcast read it, so it must be set
	 * before they run.
	 */
	private volatile PlaylistStatus status;
	/**
	 * The file and builder in use are kept in fields so that onStartCommand and onDestroy, on the
	 * main thread, can cancel them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// Broadcast
	private LocalBroadcastManager broadcastManager;

	public Audio44159_PlaylistManager()
	{
		// The IntentService uses this name for its worker thread.
		super("Audio44159_PlaylistManager");
		// Only the field starts as UNKNOWN; nothing is written to preferences until the first
		// setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Get the current playlist.
	 * @return the playlist, or null if none has been loaded for this service.
	 */
	static Playlist getCurrentPlaylist()
	{
		// Static, so every instance and caller in the process shares the same playlist.
		return currentPlaylist;
	}

	/**
	 * Get the action prefix for actions to be performed by this service.
	 * @return the prefix used to set up String constants to identify the actions.
	 */
	public static String getActionPrefix()
	{
		return "fr.norvivan.satan.Audio44159.PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Uses commit rather than apply, so the value is written on the calling worker thread before
	 * the next step and a readStatus made afterwards sees it.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("fr.norvivan.satan.Audio44159.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null)
			{
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * Creates an intent for a load action by the Audio44159_PlaylistManager.
	 * 
	 * @return the intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
		// that onHandleIntent uses when this extra is missing.
		Intent intent = new Intent("fr.norvivan.satan.Audio44159.PlaylistManager.action.LOAD", null, context, Audio44159_PlaylistManager.class);
		intent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("fr.norvivan.satan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}



	/**
	 * Loads a playlist from disc, unless it is older than maxAgeMillis.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns null on staleness, cancellation, failure or a missing file, and each case leaves
		// its own status for onHandleIntent to report.
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// Taken before the load, so the time the load takes does not count toward the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A load that was cancelled leaves the playlist null and the status unchanged;
				// one that failed without throwing is an error.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					// Playlist file may be stale ? 
					long age = now - playlistFile.timestamp;
					// Example: with a one-day limit (86,400,000 ms) and a timestamp 25 hours old,
					// age is 90,000,000 and the file is STALE; a timestamp in the future gives a
					// negative age and is also stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent replaces currentPlaylist and
					// sends its broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (playlistFile.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the next one to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Return the saved status stored in preferences for this service.
	 * @return The saved status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("fr.norvivan.satan.Audio44159.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				// PlaylistStatus.valueOf throws IllegalArgumentException if the stored name is not
				// one of the enum's constants.
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * @return true if an expand operation is in progress
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status, so it reflects the last status written by any instance of
		// this service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if a load or expand operation is in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if a save or expand operation is in progress
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Saves a playlist to disc.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null filename gives an error broadcast without a FILENAME extra, since broadcastError
		// skips null values.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null)
			{
				try
				{ 
					playlistFile.save(this, filename);
					// SAVED is set only after save returns without throwing, and the broadcast
					// carries the filename used.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Broadcast an error message.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction("fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the status field, so every caller sets the status first.
		intent.putExtra("fr.norvivan.satan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null)
		{
			intent.putExtra("fr.norvivan.satan.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Lifecycle methods

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needed by every broadcast path; onCreate runs before any onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel work still in progress
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the Audio44159_PlaylistManager intent. This method is invoked on the worker thread with a request to process. 
	 * 
	 * Stops the service once it's finished.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Dispatches on the action; a CANCEL reaching the worker does nothing, because
		// onStartCommand has already done its work.
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("fr.norvivan.satan.Audio44159.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day; createLoadIntent always sends 0, which
				// turns off the check.
				long maxAgeMillis = intent.getLongExtra("fr.norvivan.satan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load and wins even over a playlist that
					// loaded.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("fr.norvivan.satan.Audio44159.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Taken once, so a setCurrentPlaylist made during the expand does not change the
				// source used.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					boolean save = false;
					String id = playlist.id;
					// Each ID defaults to 0, which is not a valid resource ID, so getStringArray
					// throws Resources.NotFoundException unless all four extras are given.
					int filesResId = intent.getIntExtra("fr.norvivan.satan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("fr.norvivan.satan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("fr.norvivan.satan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("fr.norvivan.satan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING
					// for it.
					save = !"".equals(filename) && intent.getBooleanExtra("fr.norvivan.satan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// Lets a CANCEL that came before this point stop the expand before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder takes the id and name of the current playlist, so the
							// expanded playlist keeps both.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Description, copyright, author and version are copied so the
								// expanded playlist keeps the original's metadata.
								playlistExpander.description = playlist.description;
								playlistExpander.copyright = playlist.copyright;
								playlistExpander.author = playlist.author;
								playlistExpander.version = playlist.version;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled builder reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save)
						{
							// Saving comes after the expanded broadcast; savePlaylist sets SAVING
							// and then SAVED or ERROR_SAVING, so the persisted status ends up as
							// the save outcome rather than EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// With no current playlist the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("fr.norvivan.satan.Audio44159.PlaylistManager.action.SAVE".equals(action))
			{
				// If no playlist is loaded, savePlaylist changes this to ERROR_SAVING and
				// broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME"));
			}
			else if ("fr.norvivan.satan.Audio44159.PlaylistManager.action.CANCEL".equals(action))
			{
				// Do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is busy with an earlier request.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("fr.norvivan.satan.Audio44159.PlaylistManager.action.CANCEL".equals(action))
			{
				// Stop the relevant service call
				cancelled = true;
				if (playlistFile != null)
				{
					// Cancel the playlist file
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					// Cancel the playlist expander
					playlistExpander.cancel();
				}
				// The CANCEL intent is still passed to super and queued, but onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
