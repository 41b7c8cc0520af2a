/*
 * Feeds a playlist to a list view, one row per item, and refreshes the list when the playlist is
 * replaced.
 */
package com.bratania.antitikus;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List rows of a playlist: title and description, the current track's title in bold.
 */
public class AudioListAdapter extends BaseAdapter {
	private final Audio158906 activity;
	private Playlist playlist;

	public AudioListAdapter(Audio158906 activity, Playlist playlist) {
		this.activity = activity;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Without a playlist the list is empty.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids are not stable across playlist changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if(view == null) {
			// A recycled row is reused as it is, so every field is set again below each time.
			view = LayoutInflater.from(activity).inflate(R.layout.audio_list_item, parent, false);
		}

		AudioItem item = getItem(position);
		TextView title = (TextView) view.findViewById(R.id.item_title);
		TextView description = (TextView) view.findViewById(R.id.item_description);

		if(title != null) {
			title.setText((item != null) ? item.getTitle() : "");
			// The style is set for every row, not only the current one, so a reused bold row is
			// reset to normal.
			title.setTypeface(null, playlist != null && playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		}

		if(description != null) {
			description.setText((item != null) ? item.getDescription() : "");
		}

		return view;
	}
}
