package com.draletro.dosendev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the given row layout, the current track's row marked. A tap
 * goes to the TrackClickListener; a long press opens the track's context menu, which the TrackMenuListener
 * fills and to which the adapter adds the playback and cache items (groups 11 to 19, the track's position
 * as the item id).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	/**
	 * The playlist may be null, which shows no rows.
	 */
	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Refreshes every row, since the new playlist may differ anywhere.
		notifyDataSetChanged();
	}

	/** The track of a row, or null when there is no such row. */
	public AudioItem getItem(int position) {
		// Null for a null playlist or for a position such as -1.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		holder.title.setText(playlist.getItem(position).title);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition() is NO_POSITION (-1) while the row is removed or before layout.
			// The listener receives it unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The listener goes first, so its items come before the adapter's; it may also be
			// given -1.
			menuListener.onCreateTrackContextMenu(menu, position);
			AudioItem item = getItem(position);
			// A row with no track gets no playback or cache items.
			if (item == null) {
				return;
			}
			// The current track gets pause, stop and rewind (16 to 18), and any other track gets
			// play (14). The handler finds the track through the item id, which is the position.
			if (playlist.isCurrentIndex(position)) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			}
			else {
				menu.add(14, position, 0, R.string.audio_context_menu_play);
			}
			// Cache items are offered only for downloadable tracks that are not live streams.
			if (item.isDownloadable() && !item.type.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}
}
