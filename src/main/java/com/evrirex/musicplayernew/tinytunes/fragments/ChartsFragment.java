/*
 * Fills a one-line list with the title column of the download manager's feed cursor. That cursor
 * is held for the whole life of the view, because the click handler reads the tapped row's title
 * straight from it; it is closed only in onDestroyView.
 */
package com.evrirex.musicplayernew.tinytunes.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.FeedActivity;

/**
 * The search tab of tinytunes' MainActivity: lists the chart feeds; a tap opens FeedActivity.
 */
public class ChartsFragment extends Fragment {
	private Cursor cursor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = (ListView) inflater.inflate(R.layout.charts_viewtiny, container, false);
		// Kept in a field because both the click listener and onDestroyView need it after this
		// method returns.
		cursor = ((ApplicationClassApp) getActivity().getApplication()).getDownloadManager().getFeeds();
		listView.setAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1,
				cursor, new String[]{"title"}, new int[]{android.R.id.text1}, 0));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Lines the shared cursor up with the tapped row before its title is read.
				cursor.moveToPosition(position);
				Intent intent = new Intent(getActivity(), FeedActivity.class);
				// SimpleCursorAdapter takes row ids from the cursor's "_id" column, so this is the
				// feed's id narrowed to int.
				intent.putExtra("feed_id", (int) id);
				intent.putExtra("feed_title", cursor.getString(cursor.getColumnIndex("title")));
				startActivity(intent);
			}
		});
		return listView;
	}

	@Override
	public void onDestroyView() {
		// Closed before super so the cursor lives exactly as long as the list that shows it.
		cursor.close();
		super.onDestroyView();
	}
}
