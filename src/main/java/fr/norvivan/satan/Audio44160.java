/*
 * Runs a screen that lists one audio playlist and controls a bound playback service by sending it
 * intents, then mirrors the service's state in the seek bar, time texts, title and play/pause
 * buttons. onStart binds the playback and cache services and registers local broadcast receivers,
 * and onStop saves the playlist, cancels the cache sync, unbinds and unregisters them. The
 * playlist is either built at once from string-array resources or loaded and expanded by a
 * separate playlist manager service, which reports back through broadcasts that swap in the new
 * playlist. Row cache states are reconciled off the main thread, and context-menu actions cover
 * ringtones, sharing, downloads and track-info dialogs.
 */
package fr.norvivan.satan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio44160 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * One static checker for the whole class, consulted by isParentReachable with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
    /**
     * Stays -1 until onCreate fills it with the fallback icon id, which later picks the app name
     * used in share texts.
     */
    int appIconId = -1;
	private boolean changingConfiguration;
	private int displayRotation = -1;
	private View trackInfoView;
	/**
	 * Current phase of the time-text blink. Each Blinker tick applies it and then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Ringtone-type request code (1, 2 or 3) kept while the write-settings screen or a permission
	 * dialog is open. -1 means no request is waiting.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist row that the waiting ringtone request applies to. It is set and cleared together
	 * with pendingRequestCode.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * These flags decide which context-menu entries onCreateTrackMenu adds and whether share
	 * appears as a toolbar action. onContextItemSelected checks them again before acting.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	private int toolbarColor;
	/**
	 * Values shown in the track-info dialog (id 2). They are saved in onSaveInstanceState and
	 * restored in onCreate, so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog is meant to be visible. Either dialog button or a cancel clears
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's description. It is captured on save and reapplied after
	 * layout.
	 */
	int trackInfoScrollY;
	/**
	 * Row whose info lookup is in progress or about to start. A non-null value restored in
	 * onCreate also counts as showing info when the playlist max age is chosen.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	StreamInfoTask metadataTask;
	/**
	 * Compared with a live stream's uri before a network lookup: an equal uri skips the lookup. It
	 * is carried across recreation through the saved state.
	 */
	volatile String lastFailedUri;

	/**
	 * Starting tints, replaced in applyThemeColors. themeColor tints the main controls and texts,
	 * and indicatorColor tints the shuffle and repeat indicators when they are off.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;

	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Row to play once both the service and the playlist are ready, taken from the launching
	 * intent. Whichever runs first, onServiceConnected or refreshPlaylistAdapter, consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * serviceBound is set when the connection callback arrives, and serviceBinding from the moment
	 * bindService is called. Together they keep onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * True when the track arrays call for expansion by the playlist manager. Only then are the
	 * playlist saved, reloaded and refreshed through that service.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for playback of the first row once the service and playlist meet. The shown code only
	 * ever clears it.
	 */
	private boolean refreshPending;
	/**
	 * Set when a refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean refreshInProgress;
	/**
	 * Keeps the refresh item in the options menu. When false, the item is removed.
	 */
	private boolean refreshAvailable;
	private MenuItem refreshItem;
	/**
	 * At most one sync task is kept here. syncCache cancels the old one before starting another.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * One Toast is reused, so quick repeated mode changes replace the visible text instead of
	 * stacking toasts.
	 */
	private Toast toast = null;
	/**
	 * Last text given to setTitleText, even when no title view was found. It is compared with the
	 * no_track string to decide whether the title may be overwritten or cleared.
	 */
	private String statusText;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it.
	 * showTrackInfo and the info-lookup fallbacks use it.
	 */
	private final Handler handler = new Handler();

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlayerHandle cacheListener;

	/**
	 * Brings the cache service's per-uri records in line with the playlist, the cache settings,
	 * the files on disk and the playback service, off the main thread. It returns true when any
	 * record was changed, so the rows are redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute. syncCache does this, and every step reads the activity's
		 * playlist and services through it.
		 */
		Audio44160 activity;

		/**
		 * Works in one of two modes. With a playback service it also updates play, pause and stop
		 * states and queues downloads. Without one it only reconciles the saved and downloaded
		 * flags.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			Playlist p = activity.playlist;

			if ((p != null) && (activity.cacheService != null)) {
				boolean useCache = CacheSettings.isEnabled();
				boolean queueDownloads = CacheSettings.isQueueEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, the current item becomes
					// AudioItem.empty(), so no row matches it as current.
					boolean playlistHasTarget = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistHasTarget ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// The loop checks isCancelled on each pass, so a sync replaced by syncCache
					// stops early. Earlier record changes stay in place.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						// Cache records are keyed by the item's uri.
						String key = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						if (activity.cacheService.isAvailable(key)) {
							CacheItem cacheItem = activity.cacheService.getItem(key);
							if (cacheItem.saved) {
								// A saved flag is kept only while caching is on and the file
								// still exists. Otherwise it is cleared, so the row stops offering
								// the cached copy.
								if (!(useCache && activity.isCacheFileAvailable(cacheItem.filePath))) {
									activity.cacheService.setSaved(key, false);
									result = true;
								}
							} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								if (useCache && activity.isCacheFileAvailable(cacheItem.filePath)) {
									activity.cacheService.setSaved(key, true);
								} else {
									activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState itemState = cacheItem.status;
							// Queued records get a download request only when queued downloads are
							// enabled and the item is downloadable and not a live stream.
							if (queueDownloads && itemState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.sourceType.isLiveStream()) {
									activity.cacheService.requestDownload(item.uri);
								}
							} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
									&& (!playlistHasTarget || !isCurrent)) {
								activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}

						// The current row's record mirrors the service: STREAMING or PLAYING while
						// audio plays, and PAUSED while paused. A stopped service leaves it
						// unchanged.
						if (playlistHasTarget && isCurrent) {
							if (activity.audioService.isPlaying()) {
								CacheItem.CacheState playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								activity.cacheService.setStatus(key, playState);
								result = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				} else {
					// No playback service is bound yet, so only the saved and downloaded
					// reconciliation runs. Play states and queued downloads are left for a later
					// sync.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						if (activity.cacheService.isAvailable(key)) {
							CacheItem cacheItem = activity.cacheService.getItem(key);
							if (cacheItem.saved) {
								if (useCache && activity.isCacheFileAvailable(cacheItem.filePath)) {
									continue;
								}
								activity.cacheService.setSaved(key, false);
							} else {
								if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (useCache && activity.isCacheFileAvailable(cacheItem.filePath)) {
									activity.cacheService.setSaved(key, true);
								} else {
									activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			}
			return result;
		}

		/**
		 * Left empty, so a cancelled sync triggers no redraw.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast holds. Nothing is redrawn when
			// no record changed.
			boolean refreshViews = (Boolean)result;
			if (isCancelled() || !refreshViews) {
				return;
			}
			if (activity.recyclerView != null) {
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"fr.norvivan.satan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"fr.norvivan.satan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Told of every change in the audio cache: the rows are redrawn and brought in line again.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows are redrawn now with the current records, and the sync redraws them again
			// if it changes any.
			syncCache();
			if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts a fresh AsyncTask each time, because a task instance can run only once. The previous
	 * task is cancelled with interruption, so only the newest sync does its work.
	 */
	private void syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Applies playback broadcasts to the controls. They are ignored unless the service holds this
	 * screen's playlist, checked through isPlaylistActive.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("fr.norvivan.satan.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("fr.norvivan.satan.extra.STATE");
				intent.getIntExtra("fr.norvivan.satan.extra.PLAYER_TYPE", 0);
				// The extra must name a PlaybackState constant, because valueOf throws for a null
				// or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// A new track is loading: the title comes from the service, progress goes back
					// to 0:00 and any pause blink stops.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// While paused, the current-time text blinks until stopBlinking restores it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Stopped:
						// On stop the title is cleared unless it already shows the no_track text,
						// which is left in place.
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					default:
						break;
				}
				// Each state change redraws the rows, so per-row play markers follow the service.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if ("fr.norvivan.satan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("fr.norvivan.satan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("fr.norvivan.satan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text shows no_track. A real text is blanked when the service
				// is stopped and the title already shows something other than no_track.
				String text = intent.getStringExtra("fr.norvivan.satan.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTitleText(text);
			} else if ("fr.norvivan.satan.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("fr.norvivan.satan.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one, gets the saved modes, is synced with the service and is shown. A missing saved playlist
	 * triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("fr.norvivan.satan.Audio44160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field changes. It is true when the service has no
				// playlist or holds the old one, and only then is the new playlist handed to the
				// service.
				boolean isCurrent = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist)));

				// The saved preferences override whatever modes the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist p = Audio44160_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// The loaded playlist is saved straight back through the manager after it has
					// been set up.
					savePlaylist();

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();
					if ((audioService != null) && isPlaylistActive()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("fr.norvivan.satan.Audio44160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt from the resources. The
				// result arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("fr.norvivan.satan.Audio44160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrent = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist p = Audio44160_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					// Same steps as the loaded case, but without saving, since expandPlaylist asks
					// the manager to save after expanding.
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager has no current playlist to hand over.
				stopRefreshProgress();
			} else if ("fr.norvivan.satan.Audio44160.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("fr.norvivan.satan.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name. Only
					// ERROR_EXPANDING has an effect here: it stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Each tick toggles the current-time text between visible and invisible. stopBlinking stops
	 * the ticks and leaves the text visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null)
				return;
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Runs when the playback service is bound. It takes the service from the binder, refreshes the
	 * controls and then settles which playlist the service and this screen share.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updatePlayerControls();
			if ((audioService != null) && isPlaylistActive()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null) {
				if ((audioService != null)) {
					Playlist otherPlaylist = audioService.getPlaylist();
					// An empty service receives this playlist without auto-playing it. If the
					// service already holds the same playlist, this screen adopts the service's
					// instance so both see one current index and state.
					if ((otherPlaylist == null) || (otherPlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
					} else if (playlist.isSamePlaylist(otherPlaylist)) {
						playlist = otherPlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
						if (pa != null) {
							pa.setPlaylist(otherPlaylist);
						}
					}
					// A row requested by the launching intent is played once and then forgotten.
					// Otherwise a pending refresh plays row 0.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						refreshPending = false;
					} else {
						if (refreshPending) {
							playTrackAt(0);
							refreshPending = false;
						}
					}
				}
			}
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes. audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

    /**
     * Once the cache service is bound, it selects and preloads its record files, and the rows are
     * synced against it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrent("audio_cache.dat");
			cacheService.preload("Audio44160_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Moves the seek bar and time text to the service position, then reposts itself one second
	 * later for as long as the service plays. It stops when audioService or seekBar is null, and
	 * onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else {
				// A position of -1 means the service has none. SeekBar clamps the progress to its
				// range and the text shows 0:00.
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio44160_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A bar color of -1 leaves the control bar as it is. The title color goes on to
	 * applyThemeColors, where -1 means the colors are resolved from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int barColor, int titleColor) {
		if (barColor != -1) {
			toolbarColor = barColor;
			LinearLayout bar = findViewById(R.id.music_controls);
			if (bar != null) {
				bar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the share text for one row and wraps it in the listening_to string. For example,
	 * title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)", followed by a
	 * space and the uri when the item is shareable. A row without a title uses its uri alone, and
	 * a null item gives an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if ((title == null) || (title.length() <= 0)) {
				title = item.uri;
				if ((title != null) && (title.length() > 0)) {
					s = item.uri;
				}
			} else {
				s = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					s += " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasAlbum) {
						s += album;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					s += ")";
				}
				if (item.isShareable()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * Routes the control-bar buttons by view id. Play, pause and stop go to the service as
	 * intents. Previous and next only move the local cursor when the service plays another
	 * playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int i = view.getId();
		if (i == R.id.play) {
			if (audioService != null) {
				// The service receives this playlist before the play intent, and the intent starts
				// at the playlist's current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("fr.norvivan.satan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("fr.norvivan.satan.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else {
			if (i == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (i == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (i == R.id.prev) {
				// When the service plays this playlist, it chooses the previous track. Otherwise
				// only the local cursor moves and the rows are redrawn.
				if (isPlaylistActive()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (i == R.id.next) {
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (i == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
				// playlist's own field.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (i == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step shows its own
				// toast.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Sets up the controls and the list, restores the dialog and refresh state, then gets a
	 * playlist. If the manager is busy, its broadcasts deliver the playlist later. Otherwise it is
	 * either loaded and expanded through the manager or built straight from the resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio44160_activity_title);

		// The control bar starts as a ViewStub and is inflated from music_controls. If inflation
		// yields nothing, the stub is hidden.
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id given in their own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View result = musicControlsStub.inflate();
			if (result == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only after the stub is inflated, since that is when they
		// exist.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIconId == -1) {
			appIconId = AppInfo.getFallbackIconId(this);
		}

		// A track-info dialog that was showing or loading before recreation sets showInfo. That
		// choice changes the max age used for loading the playlist below.
		boolean showInfo = false;
		if (savedInstanceState != null) {
			showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showInfo;
			lastFailedUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// An AutoPlayTrack extra names a row to start once the service binds, and -1 means
			// none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// The manager is idle. An expandable playlist is loaded from its saved JSON, normally with
		// a one-day max age, and with 0 while track info is being restored. Any other playlist is
		// built here from four string arrays.
		if (!Audio44160_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.needsExpansion(this, R.array.Audio44160_track_types, R.array.Audio44160_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				boolean limitPlaylistAge = !showingTrackInfo && !showInfo;
				loadPlaylistWithMaxAge(limitPlaylistAge ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistName = "Audio44160/playlist_370793_266178_44160";
				builder.setResources(
						this,
						R.array.Audio44160_track_files,
						R.array.Audio44160_track_titles,
						R.array.Audio44160_track_descriptions,
						R.array.Audio44160_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();

				refreshPlaylistAdapter();
			}
		} else {
			// The manager is still working, and its result will come through the receiver
			// registered in onStart. Only a fresh start recomputes the refresh flags, because
			// after recreation they come from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this, R.array.Audio44160_track_types, R.array.Audio44160_track_files);
				refreshAvailable = playlistExpandable;
			}
			if (Audio44160_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadInto(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes the colors come from the toolbar theme until a swatch color arrives.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadInto(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Inflates the options menu, pins share as an icon when enabled and keeps or drops the refresh
	 * item. A spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshAvailable) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Dialog 2 shows the track info, and either of its exits clears showingTrackInfo. Dialog 3 is
	 * an indeterminate spinner whose cancel stops the lookup. removeDialog discards the cached
	 * dialog, so the next showDialog(3) builds and prepares a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			case 2:
			 	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						}
						).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}
						).create();
				break;
			case 3:
				ProgressDialog p = new ProgressDialog(this);
				p.setMessage(getString(R.string.getting_track_info));
				p.setIndeterminate(true);
				p.setOnCancelListener(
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
						}
						);
				dialog = p;
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			refreshTrackInfoView(this);
		} else if (dialogId == 3) {
			// Preparing dialog 3 starts the metadata lookup for pendingItem. A live stream whose
			// uri equals lastFailedUri skips the network lookup and shows empty info.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.sourceType.isLiveStream()) {
					if (differsFromLastFailedUri(item.uri)) {
						pendingItem = item;
						// Live streams use the stream-status lookup. Other rows use a details
						// callback fed by an asset lookup or a remote one.
						Audio44160_MetadataCallback l = new Audio44160_MetadataCallback(this, item);

						ShoutcastStatusTask task = new ShoutcastStatusTask(l);
						metadataTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, MetadataResult.empty());
					}
				} else {
					pendingItem = item;
					Audio44160_TrackDetailsCallback l = new Audio44160_TrackDetailsCallback(this, item);

					// Bundled assets are opened under the playlist folder when one is set. For
					// example, folder "music" and uri "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(l, new Audio44160_TrackInfoFailed(this));
						metadataTask = task;
						try {
							String fileName = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(
										new Audio44160_ShowTrackInfoWithoutDetails(this, item)
								);
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(l, new Audio44160_TrackInfoFailed(this));
						metadataTask = task;
						task.execute(item.uri);
					}
				}
			} else if (handler != null) {
				handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						}
				);
			}
		}
	}

	/**
	 * Ends the lookup whose progress dialog (the spinner) was just removed: nothing is left to
	 * cancel, nor to restart after recreation.
	 */
	static void clearTrackInfoLookup(Audio44160 activity) {
		activity.metadataTask = null;
		activity.pendingItem = null;
	}

	/**
	 * New track info starts scrolled to the top.
	 */
	static void resetTrackInfoScroll(Audio44160 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Static entry point for other classes in the package that receive the activity as a
	 * parameter.
	 */
	static void refreshTrackInfoView(Audio44160 activity) {
		activity.refreshTrackInfoView();
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields while the dialog shows.
	 */
	private void refreshTrackInfoView() {
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleText = trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty title shows the track_has_no_title text, so the title row is never
				// blank.
				String titleString = ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle;
				titleText.setText(titleString);
			}

			// Artist, album, year, stream status and description each hide their heading, divider
			// line and text together when the value is empty. Otherwise all three are shown.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied in a posted runnable so it runs after the
					// new text is laid out.
					final ScrollView a = trackInfoView.findViewById(R.id.scrollview);
					if (a != null) {
						a.post(
								new Runnable() {
									@Override
									public void run() {
										a.scrollTo(0, trackInfoScrollY);
									}
								}
						);
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Records the list position and the playback state on every pause, so they survive the process
	 * being killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		changingConfiguration = false;
	}

	/**
	 * An expandable playlist is checked again on return: an already expanded status expands again,
	 * and a saved one is reloaded with the one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio44160_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Undoes what onStart set up, so a later onStart registers and binds again from scratch.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is still saving or expanding.
		if (playlistExpandable && !Audio44160_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The playback connection is unbound even when the bind has not yet completed.
		if (serviceBound || serviceBinding) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulling these makes progressUpdater stop, and makes the setters find the views again
		// later.
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. The shuffle entries do not mark the event as handled, so the base
	 * class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position and state are saved before the playlist is rebuilt and
				// replaced.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			 	break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.share:
			{
				String nowPlayingText = "";
				Intent shareIntent = null;
				// With a service track, the text is the service title (unless it is no_track)
				// followed by the uri when the item is shareable. Otherwise the local current row
				// is described. If the text is still empty, the app name is used.
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if ((title != null) && (title.length() > 0)) {
						if (!title.equals(getString(R.string.no_track))) {
							nowPlayingText = getString(R.string.listening_to, title);
						}
					}
					AudioItem item = audioService.getCurrentItem();
					if ((item != null) && item.isShareable()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += item.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem item = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(item);
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
				}
				shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);

		 		startActivity(shareIntent);
				handled = true;

			}
			break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
		// The pending values are cleared afterwards in every case, granted or not.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request code 50 is the system write-settings screen opened by requestWriteSettingsAccess.
	 * With access now allowed, the stored ringtone request goes on. Otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		boolean handled = false;
		switch (requestCode) {
			case 50:
				boolean canWrite = canWriteSettings();
				if (canWrite) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						requestRingtoneAccess(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		if (!handled) {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being rebuilt for a configuration change. onPause resets it.
		changingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog, status and refresh state that onCreate reads back. The scroll offset is
	 * stored only while the info dialog shows, and otherwise it is restored as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View s = trackInfoView.findViewById(R.id.scrollview);
			if (s != null) {
				trackInfoScrollY = s.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four receivers. Each one is guarded by its flag or
	 * field, so repeated starts do not duplicate them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind while the first is still pending.
		if (!(serviceBound || serviceBinding)) {
			serviceBinding = true;
			Intent startAudioIntent = new Intent("fr.norvivan.satan.audio.action.START", null, this, AudioService.class);
			startAudioIntent.putExtra("fr.norvivan.satan.extra.PLAYER_TYPE", 0);
			bindService(startAudioIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind is tried again on the
			// next start.
			cacheBound = bindService(new Intent("fr.norvivan.satan.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter di = new IntentFilter("fr.norvivan.satan.broadcast.STATE_CHANGED");
			di.addAction("fr.norvivan.satan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			di.addAction("fr.norvivan.satan.broadcast.POSITION_CHANGED");
			di.addAction("fr.norvivan.satan.broadcast.TRACK_CHANGED");
			di.addAction("fr.norvivan.satan.broadcast.ERROR");
			di.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, di);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter spi = new IntentFilter("fr.norvivan.satan.SetRingtoneService.RINGTONE_SET");
			spi.addAction("fr.norvivan.satan.SetRingtoneService.ERROR");
			spi.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, spi);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter psi = new IntentFilter("fr.norvivan.satan.Audio44160.PlaylistManager.broadcast.PLAYLIST_LOADED");
			psi.addAction("fr.norvivan.satan.Audio44160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			psi.addAction("fr.norvivan.satan.Audio44160.PlaylistManager.broadcast.PLAYLIST_SAVED");
			psi.addAction("fr.norvivan.satan.Audio44160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			psi.addAction("fr.norvivan.satan.Audio44160.PlaylistManager.broadcast.ERROR");
			psi.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, psi);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter ci = new IntentFilter("fr.norvivan.satan.AudioCache.broadcast.STATUS_CHANGE");
			ci.addAction("fr.norvivan.satan.AudioCache.broadcast.DOWNLOADING");
			ci.addAction("fr.norvivan.satan.AudioCache.broadcast.DOWNLOADED");
			ci.addAction("fr.norvivan.satan.AudioCache.broadcast.DELETED");
			ci.addAction("fr.norvivan.satan.AudioCache.broadcast.LOADED");
			ci.addAction("fr.norvivan.satan.AudioCache.broadcast.ERROR");
			ci.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, ci);
		}
		updatePlayerControls();
	}

	/**
	 * Stores the first fully visible row (0 when there is none), the playlist's playback state
	 * name and its current index. commit writes synchronously. refreshPlaylistAdapter later
	 * scrolls back to listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The views are looked up on first use and kept, because the control bar comes from an
	 * inflated stub.
	 */
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * statusText is recorded even when no title view exists, so it is still saved and compared
	 * later.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Negative positions are ignored. Any other row starts playing.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action and its item id encodes the row, and
	 * onContextItemSelected decodes them. The ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the group id chosen in onCreateTrackMenu or in the row menus. Most branches fall
	 * through to return true even when nothing happened, and item id -1 and unknown groups go to
	 * the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			// Setting a ringtone, notification or alarm sound first needs permission to write
			// system settings. Without it, the request and row are stored and the user is asked
			// first.
			case 1: {
				if (showRingtoneOption) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						requestRingtoneAccess(1, position);
					} else {
						requestWriteSettingsAccess(1, position);
					}
					return true;
				}
			}
			break;

			case 2: {
				if (showNotificationOption) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						requestRingtoneAccess(2, position);
					} else {
						requestWriteSettingsAccess(2, position);
					}
					return true;
				}
			}
			break;

			case 3: {
				if (showAlarmOption) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						requestRingtoneAccess(3, position);
					} else {
						requestWriteSettingsAccess(3, position);
					}
					return true;
				}
			}
			break;

			case 4: {
				if (showShareOption) {
					Intent sharingIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String nowPlayingText = buildNowPlayingText(item);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId));
							}
							sharingIntent = new Intent("android.intent.action.SEND");
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
						return true;
					}
				}
			}
			break;

			// The info lookup starts when dialog 3 is prepared, which reads the item stored in
			// pendingItem just before.
			case 6: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.sourceType.isLiveStream();
						pendingItem = item;
						showDialog(3);
					}
				}
			}
			break;

			// Downloads the row and then plays it. The play intent, carrying the playlist id and a
			// load intent for the saved JSON, is wrapped in a PendingIntent and handed to the
			// cache. When the cache service is not bound, a DOWNLOAD intent to it carries the same
			// request.
			case 11: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if ((item != null) && item.isDownloadable() && !item.sourceType.isLiveStream()) {
						int id = PendingIdGenerator.next();
						String title = item.title;
						Intent playbackIntent = new Intent("fr.norvivan.satan.audio.action.PLAY", null, this, AudioService.class);
						playbackIntent.putExtra("fr.norvivan.satan.extra.TRACK_INDEX", position);
						playbackIntent.putExtra("fr.norvivan.satan.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playbackIntent.putExtra("fr.norvivan.satan.extra.PLAYLIST_ID", playlist.id);
						}
						playbackIntent.putExtra("fr.norvivan.satan.extra.PLAYLIST_MANAGER_PREFIX", Audio44160_PlaylistManager.getActionPrefix());

						if ((title != null) && !title.isEmpty()) {
							playbackIntent.putExtra("fr.norvivan.satan.extra.TITLE", title);
						}
						Intent loadIntent = Audio44160_PlaylistManager.createLoadIntent(this, "Audio44160_playlist.json");
						playbackIntent.putExtra("fr.norvivan.satan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));
						PendingIntent playbackPendingIntent = PendingIntent.getService(this, id, playbackIntent, 0);
						if (playbackPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, true, playbackPendingIntent);
						} else {
							Intent downloadIntent = new Intent("fr.norvivan.satan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("fr.norvivan.satan.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("fr.norvivan.satan.extra.AUTOPLAY", true);
							downloadIntent.putExtra("fr.norvivan.satan.extra.AUTOPLAY_INTENT", playbackPendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;

			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if ((item != null) && item.isDownloadable() && !item.sourceType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(item.uri);
						} else {
							Intent downloadIntent = new Intent("fr.norvivan.satan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("fr.norvivan.satan.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("fr.norvivan.satan.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
			} break;

			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
						return true;
					}
				}
			} break;

			case 14:
			case 15: {
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} break;

			// Pause and stop act only when the row is the current track of the playlist the
			// service holds, and the menu event is consumed either way.
			case 16: {
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
			} return true;

			case 17: {
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
			} return true;

			// Moves the row back to the start. The current track seeks to 0 in the service, and
			// the cache's stored position for the uri is set to 0. Rows are redrawn only when a
			// reset happened.
			case 18: {
				boolean positionReset = false;
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(position), 0);
						}
						positionReset = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(position), 0);
						positionReset = true;
					}
					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			} break;

			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent deleteIntent = new Intent("fr.norvivan.satan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("fr.norvivan.satan.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
			} break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	/**
	 * Checks the submenu entries that match the saved modes each time the menu opens. Any repeat
	 * mode not listed falls back to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int selection;
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					selection = R.id.shuffle_mode_off;
				} else {
					selection = R.id.shuffle_mode_on;
				}
				MenuItem item = shuffleMenu.findItem(selection);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int selection;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
					default: {
						selection = R.id.repeat_mode_off;
					}
					break;

					case ALL_TRACKS: {
						selection = R.id.repeat_mode_all;
					}
					break;

					case ONE_TRACK: {
						selection = R.id.repeat_mode_single;
					}
					break;
				}
				MenuItem item = repeatMenu.findItem(selection);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, and saves it under
	 * REPEAT_MODE for getSavedRepeatMode. A null message, as sent by the menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Turning shuffle on reshuffles the local playlist. The service's playlist takes the mode, but
	 * is shuffled only when hasSameItems says it differs from the local one. The mode is saved
	 * under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist other = null;
		if (audioService != null) {
			other = audioService.getPlaylist();
		}
		if (other != null) {
			other.shuffleMode = mode;
			boolean shouldShuffle;
			if ((playlist != null) && other.hasSameItems(playlist)) {
				shouldShuffle = false;
			} else {
				shouldShuffle = true;
			}
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (shouldShuffle) {
					other.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable, and every other mode uses the plain repeat drawable.
	 * OFF and unknown modes are tinted with indicatorColor, the others with themeColor, by the
	 * final color filter.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		int color;
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorColor;
				} break;
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = themeColor;
				} break;
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					color = themeColor;
				} break;
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorColor;
				} break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only changes its tint to themeColor. Other modes
	 * reset the drawable and use indicatorColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		int color;
		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorColor;
					break;
				case SHUFFLE:
					color = themeColor;
					break;
				default:
					indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String text) {
		if ((text == null) || (text.length() <= 0)) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Shows an OK and Cancel dialog. Dismissing it with back or an outside touch goes to
	 * cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Stores the request and row, then asks the user before opening the system write-settings
	 * screen for this package. The answer comes to onActivityResult under code 50, and any refusal
	 * clears the stored values.
	 */
	private void requestWriteSettingsAccess(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:fr.norvivan.satan"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Stores the request and row first, so the permission callback and the rationale dialog can
	 * still reach them. Codes 1, 2 and 3 become the ringtone, notification and alarm types that
	 * getSoundTypeName accepts.
	 */
	private void requestRingtoneAccess(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Without the grant, storage access still has to be asked for. The request code passed on
		// routes the answer to onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the permission is requested only after the user confirms.
			// The stored request code goes with it, so the answer finds its sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio44160.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// The permission is already held, so the sound is set at once and nothing is left pending.
		switch (requestCode) {
			case 1: {
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
			} break;
			case 2: {
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			} break;
			case 3: {
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
			} break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist matches with this screen's
	 * playlist.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Finds the seek bar again and either binds it to the service's track or resets every control
	 * to the no-track state.
	 */
	private void updatePlayerControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					int i;
					String timeText;
					// The title comes from the service only while it is unset or shows no_track,
					// so a stream's now-playing text or an error is kept.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						timeText = audioService.getTrackTitle();
						setTitleText(timeText);
					}
					i = audioService.getPosition();
					if (i != -1) {
						seekBar.setProgress(i);
						timeText = TimeFormat.format(i);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					i = audioService.getDuration();
					if (i != -1) {
						timeText = TimeFormat.format(i);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					// Starts the once-per-second progress loop when audio is already playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek the service, and only while this playlist is active. The
				// time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if ((fromUser) && (audioService != null)) {
									if (isPlaylistActive()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormat.format(progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
				);
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// No service or another playlist is active: everything shows zero, the title shows
			// no_track and the rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter a = recyclerView.getAdapter();
			if (a != null) {
				a.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Marks row i as current, then plays it through the service, but only if the adapter has an
	 * item there and a service is bound.
	 */
	private void playTrackAt(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (a != null) {
			item = (AudioItem)a.getItem(i);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPlayOnLoad(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio44160.this, audioService.getClass());
				playIntent.putExtra("fr.norvivan.satan.extra.TRACK_INDEX", i);
				startService(playIntent);
				// Clearing titleView makes the next setTitleText look the view up again.
				titleView = null;
				// If the connection has dropped, the play intent is also used to bind again, and
				// onServiceConnected refreshes the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	/**
	 * Write-settings access needs a runtime check only from API 23 on. Earlier versions always
	 * report true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Needs mounted external storage and a valid non-live row. The ringtone type is refused on
	 * devices without telephony, while notification and alarm sounds are still allowed.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			).show();
			return;
		}

		AudioItem selectedItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				selectedItem = playlist.getItem(trackIndex);
			}
			if (selectedItem != null) {
				if (selectedItem.sourceType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else {
					boolean noTelephony = !hasTelephony();

					if (noTelephony && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("fr.norvivan.satan.SetRingtoneService.AUDIO_ITEM", selectedItem);
						serviceIntent.putExtra("fr.norvivan.satan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("fr.norvivan.satan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing until the time view has been found, because the view must be made visible again
	 * when blinking stops.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The playlist is handed over through the manager's static current playlist, and the intent
	 * names the file. The outcome comes back as a broadcast.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("fr.norvivan.satan.Audio44160.PlaylistManager.action.SAVE", null, this, Audio44160_PlaylistManager.class);
		saveIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME", "Audio44160_playlist.json");
		Audio44160_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The manager loads the named JSON file with the given max age. Its answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(long milliseconds) {
		Intent loadIntent = new Intent("fr.norvivan.satan.Audio44160.PlaylistManager.action.LOAD", null, this, Audio44160_PlaylistManager.class);
		loadIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME", "Audio44160_playlist.json");
		loadIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
		startService(loadIntent);
	}

	/**
	 * Registers a new playlist with the current modes but no tracks as the manager's current
	 * playlist. The resource ids go with the intent, so the manager fills the tracks, saves the
	 * file and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("fr.norvivan.satan.Audio44160.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44160_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistName = "Audio44160/playlist_370793_266178_44160";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.playlistId = getClass().getName();
		Audio44160_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44160_track_files);
		expandIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44160_track_titles);
		expandIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44160_track_descriptions);
		expandIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44160_track_types);
		expandIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.FILENAME", "Audio44160_playlist.json");
		expandIntent.putExtra("fr.norvivan.satan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshProgress();
	}

	/**
	 * If the refresh item does not exist yet, only refreshInProgress is set, and
	 * onCreateOptionsMenu starts the spinner when the menu is built.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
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
	 * The pause button shows only while audio plays from this screen's playlist. Otherwise play
	 * shows, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean active = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(active ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shared preferences file holding the repeat and shuffle modes. The list position lives in
	 * getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("fr.norvivan.satan.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored, and valueOf throws on an unknown stored name. The
	 * fallbacks to the playlist or the service apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Creates the adapter, or points the existing one at the current playlist, then scrolls back
	 * to the saved listIndex. With a service bound, a pending auto-play row (or row 0 for a
	 * pending refresh) starts only if the service is stopped, or paused on another playlist.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio44160
			));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist == null) || (audioService == null)) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			if (!refreshPending) {
				return;
			}
			boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
				playTrackAt(0);
			}
		}
		refreshPending = false;
	}

	/**
	 * Hands a freshly loaded playlist to the service. When the service already holds a differing
	 * version of the same playlist, its current track is located in the new list first. A
	 * different playlist in the service is left untouched.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService == null) {
			return;
		}
		if (newPlaylist == null) {
			return;
		}
		Playlist p = audioService.getPlaylist();
		if (p != null) {
			Playlist.prepare();
			if (!p.matches(playlist)) {
				if (!p.isSamePlaylist(newPlaylist)) {
					return;
				}
				int currentTrack = p.getCurrentIndex();
				// The service's own index is kept only if it still points at the playing item.
				// Otherwise the item is searched for in the new list, first as an item and then by
				// uri, and -1 means not found.
				if ((currentTrack == -1) ||
						!AudioItem.isSameItem(p.getItem(currentTrack), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						currentTrack = newPlaylist.indexOf(item);
						if (currentTrack == -1) {
							currentTrack = newPlaylist.indexOf(item.uri);
						}
					} else {
						currentTrack = -1;
					}
				}
				if (newPlaylist.isValidIndex(currentTrack)) {
					newPlaylist.setCurrentIndex(currentTrack);
				}
			}
			// The new playlist takes over the service's playback state, so row markers stay
			// correct.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * False for a null or empty value or with no cache service. Otherwise it checks that the path
	 * the cache service maps this value to exists.
	 */
	private boolean isCacheFileAvailable(String key) {
		return (cacheService != null) && (key != null) && (key.length() > 0)
				&& new File(cacheService.getFilePath(key)).exists();
	}

	/**
	 * A null uri counts as not different, so a live row without a uri shows empty info instead of
	 * a network lookup.
	 */
	private boolean differsFromLastFailedUri(String uri) {
		return uri != null && !uri.equals(lastFailedUri);
	}

	/**
	 * May be called from a lookup callback. The lookup state is cleared at once, and the dialog
	 * changes are posted to the handler: the spinner is removed, the fields are filled, the scroll
	 * is reset and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final MetadataResult result) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							setTrackInfoFields(item, result);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							differsFromLastFailedUri(item.uri);
						}
					}
			);
		}
	}

	/**
	 * MetadataResult.empty() is compared by reference, so only that instance or null takes the
	 * plain branch. Artist, album and year are always blanked, which hides those sections in the
	 * dialog.
	 */
	private void setTrackInfoFields(AudioItem item, MetadataResult result) {
		if ((result != null) && (result != MetadataResult.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			String title = item.title;
			// A stream name goes under the title after a blank line, for example "Title", two
			// separators, then "Radio Name".
			if (result.getStreamName().length() > 0) {
				title += lineSeparator + lineSeparator + result.getStreamName();
			}
			trackInfoTitle = title;

			// Any non-zero online value shows as online.
			String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			// Listener counts, peak, maximum and bitrate are added as separate lines below the
			// online status.
			status += lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.activeListeners);
			status += lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners);
			status += lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners);
			status += lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
			trackInfoShoutcast = status;
		} else {
			trackInfoTitle = item.title;
            trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * A backColor of -1 takes the toolbar theme's color, and if the theme id does not resolve, the
	 * earlier themeColor is kept. The indicator tint is then the theme's secondary color for that
	 * base, and the controls and texts are tinted to match.
	 */
	private void applyThemeColors(int backColor) {
		if (backColor == -1) {
			int themeId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				backColor = ThemeAttributes.getToolbarColor(ThemeAttributes.getTheme(this, themeId));
				themeColor = backColor;
			}
		} else {
			themeColor = backColor;
		}
		indicatorColor = themeColor;
		int toolbarThemeId = ThemeAttributes.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			indicatorColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getTheme(this, toolbarThemeId), themeColor);
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(themeColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(themeColor);
		}
	}
}
