/*
 * Shows media store rows in a multiple-choice list filled by a CursorLoader that each load() call
 * restarts. Checking rows starts one action mode, kept on the application object, whose title
 * follows the checked count and which ends when nothing is checked. A menu tap copies the checked
 * rows into a MatrixCursor and appends them to the default queue. It then either starts playback
 * at the first added song or reports the count in a toast. isPlaylist picks which column is read
 * as the song id, both when copying and when queueing.
 */
package com.evrirex.musicplayernew.tinytunes.fragments;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.AdRotator;
import com.evrirex.musicplayernew.tinytunes.MainActivity;
import com.evrirex.musicplayernew.tinytunes.data.DownloadManager;
import com.evrirex.musicplayernew.tinytunes.data.PlaybackOrder;

/**
 * The songs of a media store uri and filter, loaded with a loader. Taps select songs; the action
 * mode plays the selection (queued, playback starts, the queue tab opens) or adds it to the queue.
 */
public class LibrarySongView extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Copied by getSelection in this order into the first three columns of its MatrixCursor.
	 */
	private static final String[] SONG_COLUMNS = {"title", "artist", "album"};

	/** What is loaded: the playlist named by load(), if any. */
	public static class Library {
		private final ContentResolver resolver;
		private String playlistName;

		Library(ContentResolver resolver) {
			this.resolver = resolver;
		}

		/** The id of the loaded playlist, or null when no playlist (or none of that name) is loaded. */
		public Integer getPlaylistId() {
			Integer playlistId = null;
			if (playlistName != null) {
				// The name is passed as a bound argument; when several playlists share it, only
				// the first row returned is used.
				Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "name = ?", new String[]{playlistName}, null);
				if (cursor.moveToFirst()) {
					playlistId = cursor.getInt(0);
				}
				// Closed whether or not a row was found.
				cursor.close();
			}
			return playlistId;
		}
	}

	protected Library library;
	protected Uri contentUri;
	private String filter;
	/** The rows are playlist members, whose song id is "audio_id". */
	protected boolean isPlaylist = false;
	/** A playlist's members are loaded, in play order. */
	protected boolean playlistLoaded = false;

	private ApplicationClassApp app;
	private ListView listView;
	private SimpleCursorAdapter adapter;

	private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.library_song_contexttiny, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the framework the menu needs no redraw.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			AdRotator.rotateAds(getActivity());
			DownloadManager queue = app.getDownloadManager();
			// Read before addToQueue so that, taking it as the queue's length, it is where the
			// first added song lands: with 5 songs queued, the selection takes 5, 6, … and
			// playback starts at 5.
			int queueSize = app.getQueueSize();
			Cursor selection = getSelection();
			// Both menu items queue the selection; they differ only in what follows.
			queue.addToQueue(DownloadManager.DEFAULT_QUEUE, selection, isPlaylist ? "audio_id" : "_id");
			if (item.getItemId() == R.id.library_song_play) {
				new PlaybackOrder(app).setPosition(queueSize);
				queue.startPlayback();
				Intent intent = new Intent(getActivity(), MainActivity.class);
				intent.putExtra("tab", R.string.queue_tab);
				startActivity(intent);
			} else {
				Toast.makeText(getActivity(), getString(R.string.added_to_queue, selection.getCount()), Toast.LENGTH_SHORT).show();
			}
			// Closed only after the toast, which still reads its row count.
			selection.close();
			// Finishing leads to onDestroyActionMode, which clears the shared mode and the checks.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			app.setActionMode(null);
			listView.clearChoices();
			// Asks the list to lay out again so rows drop their checked look after clearChoices.
			listView.requestLayout();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.library_type_viewtiny, container, false);
		app = (ApplicationClassApp) getActivity().getApplication();
		library = new Library(getActivity().getContentResolver());
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.library_type_rowtiny, null,
				new String[]{"title", "artist"}, new int[]{R.id.title, R.id.count}, 0);
		listView = (ListView) view.findViewById(android.R.id.list);
		// Multiple mode keeps a checked flag per position, which getSelection and updateActionMode
		// read back.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				updateActionMode();
			}
		});
		return view;
	}

	/** Loads the songs of uri that match filter; playlistName names the playlist uri belongs to. */
	public void load(Uri uri, String filter, String playlistName) {
		contentUri = uri;
		this.filter = filter;
		library.playlistName = playlistName;
		// onCreateLoader reads contentUri, filter and playlistLoaded, so they must be set first;
		// restarting discards any query still running for the old uri.
		getLoaderManager().restartLoader(0, null, this);
	}

	public void selectAll() {
		for (int i = 0; i < adapter.getCount(); i++) {
			// setItemChecked does not fire the click listener, so the action mode is updated once
			// after the loop.
			listView.setItemChecked(i, true);
		}
		updateActionMode();
	}

	private void updateActionMode() {
		int count = listView.getCheckedItemCount();
		if (count > 0) {
			if (app.getActionMode() == null) {
				// Started only when none exists, so repeated taps reuse one mode that other
				// screens can also see through app.
				app.setActionMode(((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback));
			}
			app.getActionMode().setTitle(getString(R.string.selected, count));
		} else if (app.getActionMode() != null) {
			// This leads to onDestroyActionMode, which sets app's mode back to null.
			app.getActionMode().finish();
		}
	}

	/** The checked rows: title, artist, album and the song id column. */
	private Cursor getSelection() {
		String idColumn = isPlaylist ? "audio_id" : "_id";
		MatrixCursor selection = new MatrixCursor(new String[]{"title", "artist", "album", idColumn});
		Cursor cursor = adapter.getCursor();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A row is copied only if it is checked and the cursor can reach it.
			if (listView.isItemChecked(i) && cursor.moveToPosition(i)) {
				Object[] row = new Object[4];
				for (int c = 0; c < 3; c++) {
					row[c] = cursor.getString(cursor.getColumnIndex(SONG_COLUMNS[c]));
				}
				row[3] = cursor.getLong(cursor.getColumnIndex(idColumn));
				selection.addRow(row);
			}
		}
		return selection;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null projection returns every column and the filter is a selection without arguments;
		// rows sort by play_order for a loaded playlist, otherwise by title.
		return new CursorLoader(getActivity(), contentUri, null, filter, null, playlistLoaded ? "play_order" : "title");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor, unlike changeCursor, leaves the old cursor open; the loader owns and closes
		// it.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}
}
