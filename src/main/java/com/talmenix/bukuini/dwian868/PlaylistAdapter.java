/*
 * Turns the Playlist held by the adapter into RecyclerView rows and routes each row's tap and long
 * press back to the screen. onBindViewHolder builds a row's status text from the Playlist's
 * current index and playbackState and from the item's entry in the shared download-cache map.
 * RowHolder passes a long press first to the screen's ContextMenuListener and then to
 * addCacheEntries, so the screen's entries come before the cache entries. Call setPlaylist
 * whenever the playlist object is replaced so that every row is bound again.
 */
package com.talmenix.bukuini.dwian868;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * The screens' track list: one row per playlist item with its title, description and a short
 * mark for the current track's play state and the item's download-cache state. A tap goes to the
 * ItemClickListener; a long press opens the row's context menu, built by the ContextMenuListener
 * and completed here with the download-cache entries (groups 11 to 19) that apply to the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	// The download cache's shared map
	private static final String CACHE_MAP = "audio_cache.dat";

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Layout inflated for every row; it must contain row_title, row_description and row_status,
	 * which RowHolder casts to TextView.
	 */
	private final int rowLayoutRes;
	/**
	 * May be null, in which case the list shows no rows and the context menu gets no cache
	 * entries.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		// notifyDataSetChanged rebinds every visible row, so play and cache marks refresh
		// together.
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	// The AudioItem at a position, or null
	public Object getItem(int position) {
		return (playlist == null) ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		// A null playlist gives 0 rows, so onBindViewHolder never runs without a playlist and does
		// not check for null.
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		StringBuilder mark = new StringBuilder();
		// Only the current row gets a play word: "playing", "paused", or "current" for any other
		// state.
		if(playlist.isCurrentIndex(position)) {
			if(playlist.playbackState == AudioService.PlaybackState.Playing) mark.append("playing");
			else if(playlist.playbackState == AudioService.PlaybackState.Paused) mark.append("paused");
			else mark.append("current");
		}
		CacheItem cacheItem = getCacheItem(item);
		String cacheMark = null;
		// A cached file always shows "downloaded", whatever its state. Otherwise only the four
		// listed states give a mark, and every other state gives none.
		if(cacheItem == null) {
			// Not in the cache
		} else if(cacheItem.cached) cacheMark = "downloaded";
		else if((cacheItem.state == CacheItem.CacheState.QUEUED) ||
				(cacheItem.state == CacheItem.CacheState.DOWNLOADING) ||
				(cacheItem.state == CacheItem.CacheState.CANCELLED) ||
				(cacheItem.state == CacheItem.CacheState.ERROR)) {
			// The state name in lower case, e.g. DOWNLOADING gives "downloading".
			cacheMark = cacheItem.state.name().toLowerCase(Locale.US);
		}
		// The separator is added only after a play word, e.g. the current row while Playing and
		// still downloading shows "playing, downloading".
		if(cacheMark != null) mark.append((mark.length() > 0) ? ", " : "").append(cacheMark);
		holder.status.setText(mark);
	}

	// The item's entry in the download cache, or null
	private static CacheItem getCacheItem(AudioItem item) {
		// With no map for CACHE_MAP, no row gets a cache mark or cache entries.
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_MAP);
		return ((map != null) && map.hasItem(item.uri)) ? map.getItem(item.uri) : null;
	}

	/**
	 * Offers the download-cache entries that apply to the row: download (and play) a remote file
	 * not yet cached, cancel its download, play/resume/pause/stop/restart depending on whether it
	 * is the current track and its play state, delete the cached file. The item id is the row.
	 */
	private void addCacheEntries(ContextMenu menu, int position) {
		AudioItem item = (playlist == null) ? null : playlist.getItem(position);
		// With no item at the position, only the entries from the screen's listener remain.
		if(item == null) return;
		CacheItem cacheItem = getCacheItem(item);
		boolean cached = (cacheItem != null) && cacheItem.cached;
		CacheItem.CacheState cacheState = (cacheItem == null) ? CacheItem.CacheState.NONE : cacheItem.state;
		// The group id tells the screen which action was chosen and the item id tells it the row,
		// so the handler needs both.
		boolean current = playlist.isCurrentIndex(position);
		AudioService.PlaybackState state = playlist.playbackState;
		boolean playing = current && (state == AudioService.PlaybackState.Playing);
		boolean paused = current && (state == AudioService.PlaybackState.Paused);

		// Download entries only apply to a downloadable file that is not a live stream and not
		// cached yet.
		if(item.isDownloadable() && (! item.type.isLiveStream()) && (! cached)) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		// Play is offered for any row that is not current, or for the current row once it is
		// Stopped. For example, the current row while Paused offers resume, stop and restart, but
		// not play.
		if((! current) || (state == AudioService.PlaybackState.Stopped)) {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if(paused) menu.add(15, position, 0, R.string.audio_context_menu_resume);
		if(playing) menu.add(16, position, 0, R.string.audio_context_menu_pause);
		if(playing || paused) menu.add(17, position, 0, R.string.audio_context_menu_stop);
		// Restart is offered for the current row in every state, Stopped included.
		if(current) menu.add(18, position, 0, R.string.audio_context_menu_restart);
		if(cached) menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
	}

	/** One row's views; it reports taps and builds the row's context menu. */
	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title, description, status;

		RowHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			status = (TextView) view.findViewById(R.id.row_status);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// NO_POSITION means the row's data is being changed, so the tap is dropped rather than
			// sent with a stale index.
			int position = getAdapterPosition();
			if((position != RecyclerView.NO_POSITION) && (clickListener != null)) {
				clickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			int position = getAdapterPosition();
			if(position == RecyclerView.NO_POSITION) return;
			if(menuListener != null) menuListener.onCreateItemContextMenu(menu, position);
			addCacheEntries(menu, position);
		}
	}
}
