/*
 * Points the parent's song loader at a playlist's member list whenever a playlist id is set.
 */
package com.evrirex.musicplayernew.tinytunes.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

public class PlaylistSongView extends LibrarySongView {
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle data){
		Integer playlistId = library.getPlaylistId();
		// Without an id, the inherited URI and flags are left as they were.
		if(playlistId != null){
			contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external",playlistId);
			isPlaylist = true;
			playlistLoaded = true;
		}
		return super.onCreateLoader(loaderId, data);
	};
}
