/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu. onBindViewHolder reads
 * the item and whether it is the current index from the playlist, and its cache status from the
 * current audio cache map, which is looked up again on every bind. createTrackMenu reads the same
 * two sources to choose its entries. Click and long-press listeners are set once per holder in
 * onCreateViewHolder and resolve the row through getAdapterPosition when the event fires, so they
 * follow the holder as it is recycled. setPlaylist swaps the data and redraws every row.
 */
package fr.norvivan.satan;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and audio-cache status, the current track in bold. A tap
 * plays the row; a long press opens its context menu, with the screen's entries first and then
 * the cache and playback entries the screens handle by group id (item id = row).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	/**
	 * Receives the adapter position of a tapped row; when the adapter gets null, taps do nothing.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Called first on each long press, so a screen's own entries come before the cache and
	 * playback entries; when the adapter gets null, only those entries are built.
	 */
	public interface ContextMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);

		/** False for a screen that handles none of the cache and playback entries (groups 11 to 19). */
		default boolean offersCacheEntries() {
			return true;
		}
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Any of the three is null when rowLayout lacks that id, so binding checks each one before
		 * use.
		 */
		final TextView title, description, status;

		ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.title);
			description = itemView.findViewById(R.id.description);
			status = itemView.findViewById(R.id.status);
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Layout resource inflated for every row; it may leave out the description or status view.
	 */
	private final int rowLayout;
	/**
	 * Null means an empty list: the count is 0, getItem returns null and no menu entries beyond
	 * the screen's are added.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn, since any row, and which one is current, may differ in the new
		// playlist.
		notifyDataSetChanged();
	}

	/** The AudioItem of a row, null when there is none. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself.
		View view = LayoutInflater.from(context).inflate(rowLayout, parent, false);
		final ViewHolder holder = new ViewHolder(view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read when the click happens rather than captured at creation, because the holder
				// is reused for other positions; NO_POSITION while the row is being removed or the
				// data awaits a new layout.
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION && itemClickListener != null)
					itemClickListener.onItemClick(position);
			}
		});
		// Also makes the row long-clickable: a long press shows this menu.
		view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION)
					createTrackMenu(menu, position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		boolean current = playlist != null && playlist.isCurrentIndex(position);
		// Set on every bind, true or false, so a recycled row never keeps the selection of the row
		// it showed before.
		holder.itemView.setSelected(current);
		if (holder.title != null) {
			holder.title.setText(item != null ? item.title : "");
			holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		}
		// A null or empty description hides its view.
		setText(holder.description, item != null ? item.description : null);
		// The status string comes from the uri's cache entry; no entry, or a state without a
		// label, gives null and the status view is hidden.
		setText(holder.status, item != null ? statusText(cacheItem(item.uri)) : null);
	}

	/** Hides the view when there is no text. */
	private static void setText(TextView view, String text) {
		if (view != null) {
			view.setText(text);
			// GONE rather than INVISIBLE, so an empty description or status takes no space in the
			// row.
			view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/** The entry of the current audio cache for a uri, null when unknown. */
	private static CacheItem cacheItem(String uri) {
		AudioCacheMap map = AudioCacheService.getCache(AudioCacheService.CURRENT_CACHE_FILE);
		// containsItem is checked first so a uri absent from the map gives null; a null map, when
		// no current cache is loaded, gives null too.
		return map != null && map.containsItem(uri) ? map.getItem(uri) : null;
	}

	private String statusText(CacheItem cached) {
		if (cached == null)
			return null;
		// PLAYING and STREAMING share one label. Any state not listed shows Downloaded only for a
		// saved copy or the DOWNLOADED state, otherwise null hides the status.
		switch (cached.status) {
			case PLAYING:
			case STREAMING:
				return context.getString(R.string.status_playing);
			case PAUSED:
				return context.getString(R.string.status_paused);
			case QUEUED:
				return context.getString(R.string.status_queued);
			case DOWNLOADING:
				return context.getString(R.string.status_downloading);
			default:
				return cached.saved || cached.status == CacheItem.CacheState.DOWNLOADED
						? context.getString(R.string.status_downloaded) : null;
		}
	}

	/**
	 * The screen's entries, then, where it offers them: download and play (11) and download (12) for a downloadable
	 * item not saved nor under way, cancel download (13) while queued or downloading, play (15)
	 * unless the row is playing, pause (16) while it plays, stop (17) while it plays or is paused,
	 * rewind (18) when a position is stored or the row is current, delete the copy (19) when saved.
	 */
	private void createTrackMenu(ContextMenu menu, int position) {
		// The screen's entries are added first so they head the menu.
		if (contextMenuListener != null)
			contextMenuListener.onCreateTrackMenu(menu, position);
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		// A screen that opts out keeps only its own entries; a null listener still gets the cache
		// and playback entries.
		if (item == null || (contextMenuListener != null && !contextMenuListener.offersCacheEntries()))
			return;
		CacheItem cached = cacheItem(item.uri);
		// A uri with no cache entry counts as NONE: not loading, not saved and with no stored
		// position.
		CacheItem.CacheState status = cached != null ? cached.status : CacheItem.CacheState.NONE;
		boolean saved = cached != null && cached.saved;
		boolean loading = status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
		boolean current = playlist.isCurrentIndex(position);
		// Playing and paused require current, because the playlist's playback state describes only
		// its current index. Example: long-pressing row 2 while row 4 plays offers Play but
		// neither Pause nor Stop.
		boolean playing = current && playlist.playbackState == AudioService.PlaybackState.Playing;
		boolean paused = current && playlist.playbackState == AudioService.PlaybackState.Paused;
		// Download entries appear only for a downloadable item that is not a live stream and is
		// neither saved nor queued nor downloading for its uri.
		if (item.isDownloadable() && !item.sourceType.isLiveStream() && !saved && !loading) {
			// The group id names the action and the item id carries the row, so the screen's
			// selection handler finds the item by position.
			menu.add(11, position, Menu.NONE, R.string.menu_download_and_play);
			menu.add(12, position, Menu.NONE, R.string.menu_download);
		}
		if (loading)
			menu.add(13, position, Menu.NONE, R.string.menu_cancel_download);
		if (!playing)
			menu.add(15, position, Menu.NONE, R.string.menu_play);
		if (playing)
			menu.add(16, position, Menu.NONE, R.string.menu_pause);
		if (playing || paused)
			menu.add(17, position, Menu.NONE, R.string.menu_stop);
		// Rewind is offered for the current row, or for any row whose cache entry stored a
		// position above 0.
		if (current || (cached != null && cached.position > 0))
			menu.add(18, position, Menu.NONE, R.string.menu_rewind);
		if (saved)
			menu.add(19, position, Menu.NONE, R.string.menu_delete);
	}
}
