/*
 * Shows every artist in the device's external audio library as a list row with the artist name and
 * a bracketed track count, loaded in the background by a CursorLoader sorted by artist name.
 * onCreateView wires the views, installs the click listener, creates an empty adapter and starts
 * loader 0. The loader callbacks then hand each finished cursor to both the adapter and the cursor
 * field. Tapping a row reads that row from the stored cursor and opens LibrarySongActivity on the
 * songs of that artist.
 */
package com.evrirex.musicplayernew.tinytunes.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.AdRotator;
import com.evrirex.musicplayernew.tinytunes.LibrarySongActivity;
import com.evrirex.musicplayernew.tinytunes.MainActivity;

public class ArtistFragment extends Fragment implements LoaderManager.LoaderCallbacks {
	private MainActivity activity;
	private ArtistAdapter adapter;
	private ApplicationClassApp app;
	/**
	 * Latest cursor from the loader, kept so the click handler can read the tapped row; while it
	 * is null a tap only triggers the ad call.
	 */
	private Cursor cursor;
	private ListView listView;
	
	class ArtistAdapter extends SimpleCursorAdapter {
		/**
		 * Row layout inflated for each new view; kept because this adapter binds rows itself
		 * instead of using the from/to column mapping.
		 */
		protected int layoutResId;

		public ArtistAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.layoutResId = layout;
		}

		protected void bindArtistRow(Cursor cursor, View view) {
			String artistName = cursor.getString(cursor.getColumnIndex("artist"));
			// The track count is wrapped in brackets, so an artist with 12 tracks shows "(12)" in
			// the count view.
			String countString = "(" + cursor.getInt(cursor.getColumnIndex("number_of_tracks")) + ")";
			TextView artistCount = (TextView)view.findViewById(R.id.count);
			((TextView)view.findViewById(R.id.title)).setText(artistName);
			artistCount.setText(countString);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			bindArtistRow(cursor, view);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View artistRow = LayoutInflater.from(context).inflate(this.layoutResId, parent, false);
			bindArtistRow(cursor, artistRow);
			return artistRow;
		}
	}

	private void setupListClickListener() {
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AdRotator.rotateAds(getActivity());
				if (ArtistFragment.this.cursor != null) {
					// Moves the stored cursor to the tapped position; list rows and cursor rows
					// line up because the adapter draws from this same cursor.
					ArtistFragment.this.cursor.moveToPosition(position);
					int artistId = ArtistFragment.this.cursor.getInt(ArtistFragment.this.cursor.getColumnIndex("_id"));
					// Songs are read from the general media table, narrowed by a selection built
					// from the artist id, for example "artist_id = 5"; the artist name becomes the
					// screen title.
					ArtistFragment.this.openLibrarySongs(ArtistFragment.this.cursor.getString(ArtistFragment.this.cursor.getColumnIndex("artist")), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "artist_id = " + artistId);
				}
			}
		});
	}

	/**
	 * Passes the title, the selection and the URI as a string as extras, then starts the song
	 * screen from the hosting activity with request code 9, so the result is delivered to the
	 * activity, not to this fragment.
	 */
	private void openLibrarySongs(String title, Uri uri, String filter) {
		Intent intent = new Intent(this.activity, LibrarySongActivity.class);
		intent.putExtra("mediaTitle", title);
		intent.putExtra("mediaFilter", filter);
		intent.putExtra("mediaUri", uri.toString());
		this.activity.startActivityForResult(intent, 9);
	}

	private void initAdapterAndLoader() {
		// Built with no cursor and empty column mappings; rows stay empty until onLoadFinished
		// swaps in data and bindArtistRow fills them.
		this.adapter = new ArtistAdapter(this.activity, R.layout.library_type_rowtiny, null, new String[0], new int[0]);
		this.listView.setAdapter(this.adapter);
		// The adapter must exist before this call, because the loader callbacks swap cursors into
		// it.
		getLoaderManager().initLoader(0, null, this);
	}

	public void setCursor(Loader<Cursor> loader, Cursor newCursor) {
		this.cursor = newCursor;
		this.adapter.swapCursor(newCursor);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Fetches id, name, album count and track count for every artist, ordered by the artist
		// column; the click handler uses the id and the rows use the name and track count.
		return new CursorLoader(this.activity, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[]{"_id", "artist", "number_of_albums", "number_of_tracks"}, null, null, "artist");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.library_maintiny, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View artistListView = inflater.inflate(R.layout.library_type_viewtiny, container, false);
		// Must be set before the adapter and loader are created, since both use the activity as
		// their context.
		this.activity = (MainActivity) getActivity();
		this.app = (ApplicationClassApp) this.activity.getApplication();
		this.listView = (ListView) artistListView.findViewById(android.R.id.list);
		setupListClickListener();
		initAdapterAndLoader();
		return artistListView;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		setCursor(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Detaches the old cursor from the adapter so the list stops reading data the loader has
		// released.
		this.adapter.swapCursor(null);
	}
}
