/*
 * Lists the device's external audio playlists by name and lets the user open, play or delete one.
 * Playlists arrive through loader 0 as a cursor held by both the adapter and the cursor field. A
 * tap opens LibrarySongActivity on the playlist's members URI, while a long press stores the
 * playlist id in selectedPlaylistId and shows a contextual action mode. That action mode is kept
 * on the application object, where updateActionModeTitle, clearSelection and the callback all
 * reach it. Deleting clears the selection, which ends the action mode, then restarts the loader so
 * the list refreshes.
 */
package com.evrirex.musicplayernew.tinytunes.fragments;

import android.content.ContentResolver;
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
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.evrirex.musicplayernew.tinytunes.data.DownloadManager;
import com.evrirex.musicplayernew.tinytunes.data.PlaybackOrder;

public class PlaylistFragment extends Fragment implements LoaderManager.LoaderCallbacks {
	private MainActivity activity;
	private PlaylistAdapter adapter;
	private ApplicationClassApp app;
	private DownloadManager playlistManager;
	private ListView listView;
	private Cursor cursor;
	private ContentResolver contentResolver;
	/**
	 * Id of the long-pressed playlist; null means nothing is selected, and in that case
	 * updateActionModeTitle ends the action mode.
	 */
	private Long selectedPlaylistId;
	private PlaybackOrder playbackOrder;
	/**
	 * Contextual bar callback; onDestroyActionMode resets both the selection and the app's stored
	 * mode, whether the user closes the bar or finish() is called.
	 */
	protected ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			PlaylistFragment.this.selectedPlaylistId = null;
			PlaylistFragment.this.app.setActionMode(null);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.playlist_contexttiny, menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
			switch (menuItem.getItemId()) {
				case R.id.delete_playlist:
					AdRotator.rotateAds(PlaylistFragment.this.getActivity());
					// Deletes by the id the long press stored before the bar appeared.
					PlaylistFragment.this.playlistManager.deletePlaylist(PlaylistFragment.this.selectedPlaylistId.longValue());
					PlaylistFragment.this.selectedPlaylistId = null;
					// With the id now null, this call goes to clearSelection, which finishes the
					// action mode.
					PlaylistFragment.this.updateActionModeTitle();
					// Restarts loader 0 so the deleted playlist leaves the list.
					PlaylistFragment.this.reloadPlaylists();
					break;
				case R.id.playlist_menu_play:
					AdRotator.rotateAds(PlaylistFragment.this.getActivity());
					// When the manager reports that playback cannot start, nothing happens and the
					// bar stays open.
					if (PlaylistFragment.this.playlistManager.canPlay()) {
						// Members of the selected playlist; every column is fetched, but only
						// audio_id is read into the queue.
						Cursor playlistCursor = PlaylistFragment.this.contentResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", PlaylistFragment.this.selectedPlaylistId.longValue()), null, null, null, null);
						// The playlist queue is cleared first so the new tracks replace the old
						// queue rather than being added after it.
						PlaylistFragment.this.playlistManager.clearQueue(DownloadManager.PLAYLIST_QUEUE);
						PlaylistFragment.this.playlistManager.addToQueue(DownloadManager.PLAYLIST_QUEUE, playlistCursor, "audio_id");
						PlaylistFragment.this.selectedPlaylistId = null;
						// Playback begins at the first queued track.
						PlaylistFragment.this.playbackOrder.setPosition(0);
						PlaylistFragment.this.playlistManager.startPlayback();
						PlaylistFragment.this.activity.onPlaybackStarted();
						playlistCursor.close();
						break;
					}
					break;
			}
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Nothing needs refreshing when the bar is prepared again, so false is returned.
			return false;
		}
	};

	class PlaylistAdapter extends SimpleCursorAdapter {
		protected int layoutResId;

		public PlaylistAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.layoutResId = layout;
		}

		/**
		 * Only the playlist name is bound; playlist rows have no count.
		 */
		protected void bindPlaylistRow(Cursor cursor, View view) {
			((TextView)view.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("name")));
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			bindPlaylistRow(cursor, view);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View playlistRow = LayoutInflater.from(context).inflate(this.layoutResId, parent, false);
			bindPlaylistRow(cursor, playlistRow);
			return playlistRow;
		}
	}

	private void openLibrarySongs(String title, Uri uri, String filter) {
		Intent intent = new Intent(this.activity, LibrarySongActivity.class);
		intent.putExtra("mediaTitle", title);
		intent.putExtra("mediaFilter", filter);
		intent.putExtra("mediaUri", uri.toString());
		this.activity.startActivityForResult(intent, 9);
	}

	private void setupAdapter() {
		// Built with no cursor and empty column mappings; rows fill in once onLoadFinished swaps
		// data in.
		this.adapter = new PlaylistAdapter(this.activity, R.layout.library_type_rowtiny, null, new String[0], new int[0]);
		this.listView.setAdapter(this.adapter);
		getLoaderManager().initLoader(0, null, this);
	}

	private void reloadPlaylists() {
		// The loader manager belongs to an attached fragment, so while the fragment is not added
		// the refresh is skipped.
		if (isAdded()) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	private void setupListListeners() {
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AdRotator.rotateAds(getActivity());
				// A tap opens the playlist only when a cursor has loaded and the manager allows
				// opening the library.
				if (PlaylistFragment.this.cursor != null && PlaylistFragment.this.playlistManager.canOpenLibrary()) {
					int playlistId;
					PlaylistFragment.this.cursor.moveToPosition(position);
					playlistId = PlaylistFragment.this.cursor.getInt(PlaylistFragment.this.cursor.getColumnIndex("_id"));
					// Songs come from the members URI for that id with no selection, so every
					// member of the playlist is listed.
					PlaylistFragment.this.openLibrarySongs(PlaylistFragment.this.cursor.getString(PlaylistFragment.this.cursor.getColumnIndex("name")), MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), null);
				}
			}
		});
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				AdRotator.rotateAds(getActivity());
				if (PlaylistFragment.this.cursor != null) {
					PlaylistFragment.this.cursor.moveToPosition(position);
					// The id is boxed so that null can stand for no selection.
					PlaylistFragment.this.selectedPlaylistId = Long.valueOf(PlaylistFragment.this.cursor.getLong(PlaylistFragment.this.cursor.getColumnIndex("_id")));
					PlaylistFragment.this.updateActionModeTitle();
				}
				// Returning true consumes the long press, so no normal click fires after it.
				return true;
			}
		});
	}

	public void updateActionModeTitle() {
		if (this.selectedPlaylistId != null) {
			// The action mode starts only once; later long presses reuse the stored one and only
			// change its title.
			if (this.app.getActionMode() == null) {
				this.app.setActionMode(this.activity.startSupportActionMode(this.actionModeCallback));
			}
			// Looks up the playlist name by id, for example the selection "_id = 7" for id 7, and
			// reads the first row.
			Cursor playlistCursor = this.activity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"name"}, "_id = " + this.selectedPlaylistId, null, null);
			playlistCursor.moveToFirst();
			String playlistTitle = playlistCursor.getString(playlistCursor.getColumnIndex("name"));
			playlistCursor.close();
			this.app.getActionMode().setTitle(playlistTitle);
			return;
		}
		// Reached when there is no selection.
		clearSelection();
	}

	public void setCursor(Loader<Cursor> loader, Cursor newCursor) {
		this.cursor = newCursor;
		this.adapter.swapCursor(newCursor);
	}

	public void clearSelection() {
		this.selectedPlaylistId = null;
		// finish() triggers onDestroyActionMode, which also clears the mode stored on the app.
		if (this.app.getActionMode() != null) {
			this.app.getActionMode().finish();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Fetches only id and name, sorted by name: the id serves taps and long presses, the name
		// serves rows and the bar title.
		return new CursorLoader(this.activity, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"_id", "name"}, null, null, "name");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.library_maintiny, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View playlistView = inflater.inflate(R.layout.library_type_viewtiny, container, false);
		this.activity = (MainActivity) getActivity();
		this.app = (ApplicationClassApp) this.activity.getApplication();
		this.contentResolver = this.activity.getContentResolver();
		// Queue, playback and deletion calls all go through the app's download manager.
		this.playlistManager = this.app.getDownloadManager();
		// The play action sets this order's position to 0 before starting playback.
		this.playbackOrder = new PlaybackOrder(this.app);
		this.listView = (ListView) playlistView.findViewById(android.R.id.list);
		setupListListeners();
		setupAdapter();
		return playlistView;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		setCursor(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Detaches the old cursor from the adapter so the list stops reading released data.
		this.adapter.swapCursor(null);
	}
}
