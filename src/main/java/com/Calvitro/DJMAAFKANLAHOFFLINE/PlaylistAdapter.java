/*
 * Binds a Playlist's tracks to RecyclerView rows inflated from a layout the caller chooses, and
 * passes row taps and context-menu creation to two listeners along with the row's adapter
 * position. setPlaylist swaps the data and redraws every row. A null playlist shows as zero rows,
 * so binding is never reached without one.
 */
package com.Calvitro.DJMAAFKANLAHOFFLINE;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, and passes row taps and long presses to the
 * screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnRowClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Created once from the constructor's context and reused for every row inflated in
	 * onCreateViewHolder.
	 */
	private final LayoutInflater inflater;
	private final OnRowClickListener rowClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnRowClickListener rowClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.rowClickListener = rowClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Nothing compares the old and new playlists, so every row is rebound. This also updates
		// the current-track highlight.
		notifyDataSetChanged();
	}

	/**
	 * @return the AudioItem at the position, or null
	 */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself. Passing the parent still
		// gives the row its layout params.
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// The playlist is non-null here: when it is null, getItemCount returns 0 and no row is
		// bound.
		AudioItem item = playlist.getItem(position);
		// The current track's row is activated and its title is bold.
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		holder.titleView.setText(item.title);
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// item.description must not be null. An empty one hides its view with GONE, so a
		// title-only row takes no space for it.
		boolean hasDescription = item.description.length() > 0;
		holder.descriptionView.setText(item.description);
		holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		RowHolder(View view) {
			super(view);
			// Any layout passed as rowLayout needs both row_title and row_description. Otherwise
			// these fields are null and binding fails.
			titleView = (TextView)view.findViewById(R.id.row_title);
			descriptionView = (TextView)view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			// This also makes the row long-clickable, so a long press opens the context menu.
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be NO_POSITION (-1) while the adapter's data is changing, and
			// it is passed on as is.
			rowClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The menu is filled by the listener. The position is taken at the moment the menu is
			// built.
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
