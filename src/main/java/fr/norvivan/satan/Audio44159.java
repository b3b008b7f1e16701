/*
 * Activity that shows one playlist in a RecyclerView and plays tapped tracks through a bound
 * AudioService. The playlist lives in Audio44159_PlaylistManager, a started service driven by
 * LOAD, SAVE and EXPAND intents. It answers with local broadcasts, and PlaylistManagerReceiver
 * takes each answer, applies the saved modes and rebinds the adapter. The long-press Track info
 * entry shows dialog 3, whose preparation starts a lookup task. The task's callbacks fill the
 * trackInfo fields and swap dialog 3 for dialog 2. Info fields, pending item and scroll offset go
 * into the instance state so both dialogs survive recreation.
 */
package fr.norvivan.satan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/** The third playlist screen: shows its playlist, plays a tapped track and offers Track info. */
public class Audio44159 extends AndromoActivity
		implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * ParentChecker has no fields, so one static instance serves every screen instance.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private View trackInfoView;

	/**
	 * Text for the info dialog's rows; a null or empty value hides its row. All six are saved and
	 * restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is meant to show; refreshTrackInfoView fills nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Read from the dialog's scroll view in onSaveInstanceState and reapplied after layout in
	 * refreshTrackInfoView.
	 */
	int trackInfoScrollY;
	/**
	 * Set before dialog 3 is shown and cleared when the lookup ends or is cancelled;
	 * onPrepareDialog starts the lookup for it.
	 */
	AudioItem pendingItem;
	/**
	 * Kept so onDestroy and cancelling dialog 3 can cancel the running lookup.
	 */
	StreamInfoTask metadataTask;
	/**
	 * Written by Audio44159_MetadataCallback.onFailure and read in onPrepareDialog; a live stream
	 * with this uri gets no status lookup.
	 */
	volatile String lastFailedUri;

	private AudioService audioService;
	/**
	 * serviceBinding spans the time between bindService and onServiceConnected, so onStart never
	 * binds twice and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private PlaylistManagerReceiver playlistReceiver;
	private MenuItem refreshItem;
	/**
	 * Holds a progress request made before the options menu, and so refreshItem, existed.
	 */
	private boolean refreshInProgress;
	private final Handler handler = new Handler();

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (loaded || "fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The manager hands the playlist over through a static field, not through the
				// intent.
				Playlist managerPlaylist = Audio44159_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					// The playlist file does not keep the modes: the saved ones apply.
					playlist.repeatMode = getSavedRepeatMode();
					playlist.shuffleMode = getSavedShuffleMode();
					refreshPlaylistAdapter();
					// As on the sibling screens, only a plain load saves here; an expansion saves
					// itself.
					if (loaded) {
						savePlaylist();
					}
				}
				// Only expansions start the refresh progress, so only their answer stops it here.
				if (!loaded) {
					stopRefreshProgress();
				}
			} else if ("fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no stored playlist, the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.ERROR".equals(action)
					&& PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra("fr.norvivan.satan.PlaylistManager.extra.STATUS"))) {
				// Errors with any other status leave the progress view as it is.
				stopRefreshProgress();
			}
		}
	}

	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder; the service object is reached through its
			// serviceRef.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			serviceBinding = false;
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only serviceBound is cleared, so the next onStart binds again.
			serviceBound = false;
		}
	};

	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio44159_activity_title); }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected String getActivityTypeForAnalytics() { return "Audio"; }
	/**
	 * Parent candidates come from a string array resource and are resolved by ParentChecker.
	 */
	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override protected boolean isDetailActivity() { return false; }
	/**
	 * Queries the package manager on every call: once in onCreate and again on each Up selection.
	 */
	@Override protected boolean isParentReachable() { return parentChecker.check(this, "material"); }
	@Override protected void setContentView() { setContentView(R.layout.audio_main); }
	@Override protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio44159_activity_title);

		// setHasFixedSize lets RecyclerView skip relayout of itself when the adapter's content
		// changes.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Reads what onSaveInstanceState wrote under the same keys; absent strings come back null
		// and the scroll offset falls back to 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}

		// The manager answers with a broadcast; a load or expansion under way will answer too.
		if (!Audio44159_PlaylistManager.isLoadingOrExpanding(this)) {
			// One day is passed as the maximum age of the stored playlist.
			loadPlaylist(DateUtils.DAY_IN_MILLIS);
		} else if (Audio44159_PlaylistManager.isExpanding(this)) {
			// An expansion still running keeps the refresh spinner showing across recreation.
			startRefreshProgress();
		}
	}

	/**
	 * Starts the manager as a service; the answer reaches PlaylistManagerReceiver, which onStart
	 * registers.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("fr.norvivan.satan.Audio44159.PlaylistManager.action.LOAD", null, this, Audio44159_PlaylistManager.class);
		loadIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME", "Audio44159_playlist.json");
		loadIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Refresh is the one options entry of this screen; it shows a progress view while expanding.
		refreshItem = menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.menu_refresh);
		refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// A progress request made before the menu existed is applied now.
		if (refreshInProgress) {
			startRefreshProgress();
		}
		// false asks the base class for no default items.
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.refresh) {
			expandPlaylist();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/** As on the sibling screens: an expanded playlist is expanded again, a saved one reloaded. */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Any status other than EXPANDED or SAVED leaves the current list as it is.
		PlaylistStatus status = Audio44159_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if it is not running; the two flags stop a second
		// bind while one is pending or live.
		if (!(serviceBound || serviceBinding)) {
			serviceBinding = true;
			Intent startAudioIntent = new Intent("fr.norvivan.satan.audio.action.START", null, this, AudioService.class);
			startAudioIntent.putExtra("fr.norvivan.satan.extra.PLAYER_TYPE", 0);
			bindService(startAudioIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The receiver lives from onStart to onStop, so answers that arrive while stopped are
		// missed; onRestart asks again for a saved or expanded playlist.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.norvivan.satan.Audio44159.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves only when the manager is not already saving or expanding.
		if ((playlist != null) && !Audio44159_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// A pending bind is undone too, since the connection was already handed to bindService.
		if (serviceBound || serviceBinding) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled with interruption allowed, and the references are dropped.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only a lookup in progress saves its item, which onCreate puts back into pendingItem.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live view only while dialog 2 shows; otherwise the key is
		// not written and a restore falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	}

	/**
	 * The playlist is published through the manager's static field before the SAVE intent starts
	 * the service.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("fr.norvivan.satan.Audio44159.PlaylistManager.action.SAVE", null, this, Audio44159_PlaylistManager.class);
		saveIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME", "Audio44159_playlist.json");
		Audio44159_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/** The shuffle and repeat modes the sibling screens store; a missing one reads as off. */
	private Playlist.RepeatMode getSavedRepeatMode() {
		return Playlist.RepeatMode.valueOf(getSharedPreferences("fr.norvivan.satan.AudioActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		return Playlist.ShuffleMode.valueOf(getSharedPreferences("fr.norvivan.satan.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	/** Without a refresh item yet, the request waits in refreshInProgress for the menu. */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			// A ProgressBar as action view replaces the refresh entry until stopRefreshProgress
			// clears it.
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			// The request is consumed once it is shown.
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshInProgress = false;
	}

	/**
	 * Publishes an empty playlist carrying the id and the saved modes; the manager fills it from
	 * the resource arrays and saves it afterwards.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("fr.norvivan.satan.Audio44159.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44159_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Name, expansion mode and id are fixed for this screen; the id is this class's name.
		builder.playlistName = "Audio44159/playlist_370793_266178_44159";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.playlistId = getClass().getName();
		// Published through the manager's static field before the EXPAND intent is sent.
		Audio44159_PlaylistManager.setCurrentPlaylist(builder.build());

		// The tracks come from four resource arrays passed by id; the same JSON file name as load
		// and save is given, with saving after expansion turned on.
		expandIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44159_track_files);
		expandIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44159_track_titles);
		expandIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44159_track_descriptions);
		expandIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44159_track_types);
		expandIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME", "Audio44159_playlist.json");
		expandIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner stops when PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING,
		// arrives.
		startRefreshProgress();
	}

	/** Creates the adapter on first use and later only swaps its playlist. */
	private void refreshPlaylistAdapter() {
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio44159));
		} else {
			((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	/** Nothing is played if the row has no item or the service is not bound yet. */
	@Override
	public final void onItemClick(int position) {
		if ((playlist == null) || (audioService == null) || (playlist.getItem(position) == null)) {
			return;
		}
		// The tapped index becomes current in the playlist before the playlist is handed to the
		// service.
		playlist.setCurrentIndex(position);
		audioService.setPlaylist(playlist);
		// The service gets the whole playlist; the track to play travels as the TRACK_INDEX extra
		// of a play action named by the service.
		audioService.startIndex = 0;
		audioService.setPlayOnLoad(false);
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		playIntent.putExtra("fr.norvivan.satan.extra.TRACK_INDEX", position);
		startService(playIntent);
		// The row marks the new current track.
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// An invalid position adds neither header nor entry.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The entry's item id carries the row position and group 6 marks it;
				// onContextItemSelected checks both.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		}
	}

	/** Only Track info is offered: the adapter's cache and playback entries are not handled here. */
	@Override
	public final boolean offersCacheEntries() {
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		// The item id is the position the entry was added with, checked again against the current
		// playlist.
		if ((menuItem.getGroupId() == 6) && (playlist != null) && playlist.isValidIndex(position)) {
			// Set before showDialog, since preparing dialog 3 reads pendingItem.
			pendingItem = playlist.getItem(position);
			showDialog(3);
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			// Closing or cancelling the track info clears showingTrackInfo.
			case 2:
				// The inflated view is kept so refreshTrackInfoView and onSaveInstanceState can
				// reach its rows and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
			// The lookup progress: cancelling it cancels the running lookup.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								if (metadataTask != null) {
									metadataTask.cancel(true);
									metadataTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						});
				return progressDialog;
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * Preparing dialog 3 starts the lookup for pendingItem. A live stream whose uri equals
	 * lastFailedUri skips the network lookup and shows empty info.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			// Managed dialogs are prepared each time they are shown, so the rows are refilled from
			// the current fields.
			refreshTrackInfoView(this);
		} else if (dialogId == 3) {
			// Copied to a final local so the callbacks keep the item after pendingItem is cleared.
			final AudioItem item = pendingItem;
			if (item == null) {
				// Removal runs on a later pass of the main loop, after this preparation returns.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			} else if (item.sourceType.isLiveStream()) {
				// A null uri also goes straight to empty info.
				if ((item.uri != null) && !item.uri.equals(lastFailedUri)) {
					ShoutcastStatusTask task = new ShoutcastStatusTask(new Audio44159_MetadataCallback(this, item));
					metadataTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(item, MetadataResult.empty());
				}
			} else if (item.isAsset()) {
				// Asset and remote lookups get both a details callback and a failure runnable; a
				// stream status lookup gets only a result callback.
				AssetInfoTask task = new AssetInfoTask(new Audio44159_TrackDetailsCallback(this, item), new Audio44159_TrackInfoFailed(this));
				metadataTask = task;
				try {
					// Asset paths are prefixed with the playlist folder when it is set.
					String fileName = item.uri;
					String folder = (playlist != null) ? playlist.folder : null;
					if ((folder != null) && !"".equals(folder)) {
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3".
						fileName = folder + "/" + fileName;
					}
					// A failed open is handled below by showing the info without details.
					task.execute(getAssets().openFd(fileName));
				} catch (IOException e) {
					e.printStackTrace();
					metadataTask = null;
					pendingItem = null;
					// Posted so the dialog change runs after onPrepareDialog returns.
					handler.post(new Audio44159_ShowTrackInfoWithoutDetails(this, item));
				}
			} else {
				// Any other source is looked up by its uri with the same callbacks as an asset.
				RemoteInfoTask task = new RemoteInfoTask(new Audio44159_TrackDetailsCallback(this, item), new Audio44159_TrackInfoFailed(this));
				metadataTask = task;
				task.execute(item.uri);
			}
		}
	}

	/** Ends the lookup whose progress dialog was just removed. */
	static void clearTrackInfoLookup(Audio44159 activity) {
		activity.metadataTask = null;
		activity.pendingItem = null;
	}

	/** New track info starts scrolled to the top. */
	static void resetTrackInfoScroll(Audio44159 activity) {
		activity.trackInfoScrollY = 0;
	}

	/** Fills the track info dialog's views from the trackInfo fields while the dialog shows. */
	static void refreshTrackInfoView(final Audio44159 activity) {
		View dialogView = activity.trackInfoView;
		// Nothing is filled until showingTrackInfo is set and dialog 2's view exists.
		if (!activity.showingTrackInfo || (dialogView == null)) {
			return;
		}
		TextView titleText = dialogView.findViewById(R.id.title_text);
		if (titleText != null) {
			// A null or empty title shows a stock placeholder string.
			titleText.setText(((activity.trackInfoTitle == null) || (activity.trackInfoTitle.length() <= 0)) ? activity.getString(R.string.track_has_no_title) : activity.trackInfoTitle);
		}
		showInfoRow(dialogView, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
		showInfoRow(dialogView, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
		showInfoRow(dialogView, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
		showInfoRow(dialogView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
		// The saved offset is applied only when a description row is shown.
		if (showInfoRow(dialogView, R.id.description_heading, R.id.description_line, R.id.description_text, activity.trackInfoDescription)) {
			// The saved scroll offset is applied after the dialog has laid out.
			final ScrollView scrollView = dialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, activity.trackInfoScrollY);
					}
				});
			}
		}
	}

	/** Shows a heading, line and text with the value, or hides all three when it is empty. */
	private static boolean showInfoRow(View dialogView, int headingId, int lineId, int textId, String value) {
		boolean show = (value != null) && (value.length() > 0);
		int visibility = show ? View.VISIBLE : View.GONE;
		// The three views share one visibility, so a heading and line never show without their
		// text.
		for (int id : new int[]{headingId, lineId, textId}) {
			View row = dialogView.findViewById(id);
			if (row != null) {
				row.setVisibility(visibility);
			}
		}
		TextView text = dialogView.findViewById(textId);
		if (show && (text != null)) {
			text.setText(value);
		}
		// Returns whether the row shows, so the caller can act on it.
		return show;
	}

	/** Task callbacks may arrive off the main thread, so the dialog work is posted. */
	void showTrackInfo(final AudioItem item, final MetadataResult result) {
		// Clearing here ends the lookup at once, before the posted work runs.
		metadataTask = null;
		pendingItem = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				// The fields are set before showDialog, so preparing dialog 2 fills the rows from
				// them.
				setTrackInfoFields(item, result);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/** A stream's status fills the shoutcast row and adds the stream name under the title. */
	private void setTrackInfoFields(AudioItem item, MetadataResult result) {
		// Compared by reference with MetadataResult.empty(), so a null result or that exact object
		// shows no status.
		if ((result != null) && (result != MetadataResult.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			String title = item.title;
			// Example: title "Live" with stream name "Radio" gives "Live", two line separators,
			// then "Radio".
			if (result.getStreamName().length() > 0) {
				title += lineSeparator + lineSeparator + result.getStreamName();
			}
			trackInfoTitle = title;
			// Any nonzero online value reads as online.
			String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			status += lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.activeListeners);
			status += lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners);
			status += lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners);
			status += lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
			trackInfoShoutcast = status;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// These stay empty for every item here, so their rows are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
}
