/*
 * Reads the device's audio catalogue from MediaStore through the ContentResolver and turns the
 * rows into model objects: songs, albums (as SongSummary), artists (as AlbumSummary), playlists,
 * genres and folders (as TrackTags). Each method runs one query, walks the cursor from its first
 * row, closes it and returns a new list. A null or empty cursor gives an empty list. Several
 * methods also return an empty list when PermissionChecker reports no storage permission. Folders
 * are derived from the file paths that queryAudioPaths returns, playlist id -1 is routed to the
 * newest-first song query, and per-item counts come from MediaUtils helpers.
 */
package com.evrirex.musicplayernew.MusicPlayer.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.evrirex.musicplayernew.MusicPlayer.model.AlbumSummary;
import com.evrirex.musicplayernew.MusicPlayer.model.Genre;
import com.evrirex.musicplayernew.MusicPlayer.model.Playlist;
import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.MusicPlayer.model.SongSummary;
import com.evrirex.musicplayernew.MusicPlayer.model.TrackTags;
import com.evrirex.musicplayernew.MusicPlayer.util.MediaUtils;
import com.evrirex.musicplayernew.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressWarnings("ResourceType")
public class MediaLibrary {
    /**
     * The one shared instance, created lazily by getInstance. The class keeps no other state, so
     * the instance only groups the query methods.
     */
    private static MediaLibrary instance = null;

    private MediaLibrary() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MediaLibrary getInstance() {
        if (instance == null) {
            instance = new MediaLibrary();
        }

        return instance;
    }

    /**
     * Lists songs newest first by DATE_ADDED, filtered by the selection from
     * MediaUtils.buildSelection. Its only caller here is getSongsByPlaylist, for the id -1 entry
     * that getPlaylists adds.
     */
    private ArrayList<Song> queryRecentSongs(Context context) {
        ArrayList<Song> songList = new ArrayList<>();

        // No selection arguments are passed to the query, so whatever MediaUtils puts in this
        // builder must be a complete SQL condition on its own.
        StringBuilder selection = MediaUtils.buildSelection();
        Cursor songCursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID },
                selection.toString(),
                null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");

        if (songCursor != null && songCursor.moveToFirst()) {
            do {
                // These indexes are positions in the projection array above (0 = _ID, 7 =
                // ALBUM_ID), not looked-up column indexes, so reordering the projection means
                // renumbering every getter here.
                long id = songCursor.getLong(0);
                String title = songCursor.getString(1);
                String artist = songCursor.getString(2);
                int duration = songCursor.getInt(4);
                long albumId = songCursor.getLong(7);

                int trackNumber = songCursor.getInt(5);
                long artistId = songCursor.getInt(6);
                String album = songCursor.getString(3);

                // Song takes the row's album id, and null as its last argument. getAllSongs is the
                // only method that passes a file path there.
                songList.add(new Song(id, title, artist, duration, albumId, null));

            } while (songCursor.moveToNext());
            // The cursor is closed on both branches, including when it exists but has no rows and
            // moveToFirst returned false.
            if (songCursor != null) {
                songCursor.close();
            }
        } else {
            if (songCursor != null) {
                songCursor.close();
            }
        }

        return songList;

    }


    /**
     * Returns the DATA column, the stored file path, of every audio row, with no filter and no
     * sort order. It returns an empty list without storage permission. getFolders is its consumer.
     */
    private ArrayList<String> queryAudioPaths(Context context) {
        ArrayList<String> pathList = new ArrayList<>();

        if (PermissionChecker.hasStoragePermission(context)) {
            String[] projection = {
                    MediaStore.Audio.Media.DATA,
            };

            Cursor songCursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    null);

            if (songCursor != null && songCursor.moveToFirst()) {
                int pathCol = songCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);

                do {
                    String path = songCursor.getString(pathCol);
                    pathList.add(path);
                } while (songCursor.moveToNext());

                if (songCursor != null) {
                    songCursor.close();
                }
            } else {
                if (songCursor != null) {
                    songCursor.close();
                }
            }
        }

        return pathList;
    }


    /**
     * Builds one SongSummary per album row, sorted by album name. NUMBER_OF_SONGS is read as a
     * string and passed to Integer.parseInt, which throws NumberFormatException if the value is
     * null or not numeric.
     */
    public ArrayList<SongSummary> getAlbums(Context context) {
        ArrayList<SongSummary> albumList = new ArrayList<>();

        if (PermissionChecker.hasStoragePermission(context)) {
            Cursor albumCursor = context.getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                            MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS},
                    null,
                    null,
                    MediaStore.Audio.Albums.ALBUM + " ASC");

            if (albumCursor != null && albumCursor.moveToFirst()) {
                do {
                    albumList.add(new SongSummary(albumCursor.getLong(albumCursor.getColumnIndex(
                            MediaStore.Audio.Albums._ID)),
                            albumCursor.getString(albumCursor.getColumnIndex(
                                    MediaStore.Audio.Albums.ALBUM)),
                            albumCursor.getString(albumCursor.getColumnIndex(
                                    MediaStore.Audio.Albums.ARTIST)),
                            Integer.parseInt(albumCursor.getString(albumCursor.getColumnIndex(
                                    MediaStore.Audio.Albums.NUMBER_OF_SONGS)))));
                } while (albumCursor.moveToNext());
            }
            // Closing outside the if handles the empty-cursor case as well as the filled one.
            if (albumCursor != null) {
                albumCursor.close();
            }
        }

        return albumList;
    }

    /**
     * Returns music rows sorted by title. An albumId of 42 gives the selection "is_music != 0 and
     * album_id = 42". An albumId of 0 or less drops the album filter and returns all music. A null
     * projection fetches every column, and the column indexes are then looked up by name.
     */
    public ArrayList<Song> getSongsByAlbum(Context context, long albumId) {
        ArrayList<Song> songList = new ArrayList<>();

        String qSelection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        if (albumId > 0) {
            qSelection += " and " + MediaStore.Audio.Media.ALBUM_ID + " = " + albumId;
        }

        Cursor songCursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                qSelection,
                null,
                MediaStore.Audio.Media.TITLE + " ASC");

        if (songCursor != null && songCursor.moveToFirst()) {
            int titleCol = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int idCol = songCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int artistCol = songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int durationCol = songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

            do {
                long id = songCursor.getLong(idCol);
                String title = songCursor.getString(titleCol);
                String artist = songCursor.getString(artistCol);
                int duration = songCursor.getInt(durationCol);

                // Every Song gets the albumId argument, not a value from the row, so with albumId
                // 0 all returned songs carry 0 as their album id.
                songList.add(new Song(id, title, artist, duration, albumId, null));
            } while (songCursor.moveToNext());

            if (songCursor != null) {
                songCursor.close();
            }
        } else {
            if (songCursor != null) {
                songCursor.close();
            }
        }

        return songList;
    }

    /**
     * Despite its name, this matches searchTerm against the DATA file path as a folder, not
     * against titles or artists. It returns the songs stored directly in that folder, sorted by
     * title, or an empty list without storage permission.
     */
    public ArrayList<Song> searchSongs(Context context, String searchTerm) {
        ArrayList<Song> songList = new ArrayList<>();

        if (PermissionChecker.hasStoragePermission(context)) {
            // matches files directly inside the given folder, but not inside its subfolders
            String qSelection = MediaStore.Audio.AudioColumns.DATA + " LIKE ? AND " +
                    MediaStore.Audio.AudioColumns.DATA + " NOT LIKE ? ";

            // Example: for "/sdcard/Music" the args are "%/sdcard/Music/%" and
            // "%/sdcard/Music/%/%". "/sdcard/Music/a.mp3" matches, "/sdcard/Music/Live/b.mp3" and
            // "/sdcard/Musical/c.mp3" are excluded. A "%" or "_" inside searchTerm also acts as a
            // LIKE wildcard.
            String[] qSelectionArgs = { "%" + searchTerm + "/%", "%" + searchTerm + "/%/%" };

            // Querying the same table as getAllSongs, so the same column names apply.
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor songCursor = context.getContentResolver().query(
                    contentUri,
                    null,
                    qSelection,
                    qSelectionArgs,
                    MediaStore.Audio.Media.TITLE + " ASC");

            if (songCursor != null && songCursor.moveToFirst()) {
                int titleCol = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int idCol = songCursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int artistCol = songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int durationCol = songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int albumCol = songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

                do {
                    long id = songCursor.getLong(idCol);
                    String title = songCursor.getString(titleCol);
                    String artist = songCursor.getString(artistCol);
                    int duration = songCursor.getInt(durationCol);
                    long albumId = songCursor.getLong(albumCol);

                    songList.add(new Song(id, title, artist, duration, albumId, null));
                } while (songCursor.moveToNext());

                if (songCursor != null) {
                    songCursor.close();
                }
            } else {
                if (songCursor != null) {
                    songCursor.close();
                }
            }
        }

        return songList;
    }

    /**
     * When skipRecent is false, the first entry is a synthetic playlist with id -1, a name from
     * string resources and a count from MediaUtils.countRecentSongs. getSongsByPlaylist recognises
     * -1 and returns queryRecentSongs. Real playlists follow, sorted by name.
     */
    public ArrayList<Playlist> getPlaylists(Context context, boolean skipRecent) {
        ArrayList<Playlist> playlistList = new ArrayList<>();

        if (PermissionChecker.hasStoragePermission(context)) {
            if (!skipRecent) {
                int count = MediaUtils.countRecentSongs(context);

                playlistList.add(new Playlist(
                        -1L,
                        context.getString(R.string.recently_added),
                        count));
            }

            Cursor playlistCursor = context.getContentResolver().query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                    null,
                    null,
                    MediaStore.Audio.Playlists.NAME + " ASC");

            if (playlistCursor != null && playlistCursor.moveToFirst()) {
                do {
                    long id = playlistCursor.getLong(playlistCursor.getColumnIndex(
                            MediaStore.Audio.Playlists._ID));

                    // Each playlist's size costs one extra query through
                    // MediaUtils.countPlaylistSongs, so the work grows with the number of
                    // playlists.
                    playlistList.add(new Playlist(
                            id,
                            playlistCursor.getString(playlistCursor.getColumnIndex(
                                    MediaStore.Audio.Playlists.NAME)),
                            MediaUtils.countPlaylistSongs(context, id)));
                } while (playlistCursor.moveToNext());
            }
            if (playlistCursor != null) {
                playlistCursor.close();
            }
        }

        return playlistList;
    }

    /**
     * Builds one AlbumSummary per artist row, sorted by artist name, holding the id, the name, the
     * track count and the album count, in that order.
     */
    public ArrayList<AlbumSummary> getArtists(Context context) {
        ArrayList<AlbumSummary> artistList = new ArrayList<>();

        if (PermissionChecker.hasStoragePermission(context)) {
            Cursor artistCursor = context.getContentResolver().query(
                    MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                            MediaStore.Audio.Artists.NUMBER_OF_TRACKS, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS},
                    null,
                    null,
                    MediaStore.Audio.Artists.ARTIST + " ASC");

            if (artistCursor != null && artistCursor.moveToFirst()) {
                do {
                    artistList.add(new AlbumSummary(artistCursor.getLong(artistCursor.getColumnIndex(
                            MediaStore.Audio.Artists._ID)),
                            artistCursor.getString(artistCursor.getColumnIndex(
                                    MediaStore.Audio.Artists.ARTIST)),
                            artistCursor.getInt(artistCursor.getColumnIndex(
                                    MediaStore.Audio.Artists.NUMBER_OF_TRACKS)),
                            artistCursor.getInt(artistCursor.getColumnIndex(
                                    MediaStore.Audio.Artists.NUMBER_OF_ALBUMS))));
                } while (artistCursor.moveToNext());
            }
            if (artistCursor != null) {
                artistCursor.close();
            }
        }

        return artistList;
    }

    /**
     * Same selection pattern as getSongsByAlbum: an artistId of 0 or less returns every music row.
     * Unlike that method, each Song takes its album id from the row.
     */
    public ArrayList<Song> getSongsByArtist(Context context, long artistId) {
        ArrayList<Song> songList = new ArrayList<>();

        String qSelection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        if (artistId > 0) {
            qSelection += " and " + MediaStore.Audio.Media.ARTIST_ID + " = " + artistId;
        }

        Cursor songCursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                qSelection,
                null,
                MediaStore.Audio.Media.TITLE + " ASC");

        if (songCursor != null && songCursor.moveToFirst()) {
            int titleCol = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int idCol = songCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int artistCol = songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int durationCol = songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int albumCol = songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

            do {
                long id = songCursor.getLong(idCol);
                String title = songCursor.getString(titleCol);
                String artist = songCursor.getString(artistCol);
                int duration = songCursor.getInt(durationCol);
                long albumId = songCursor.getLong(albumCol);

                songList.add(new Song(id, title, artist, duration, albumId, null));
            } while (songCursor.moveToNext());

            if (songCursor != null) {
                songCursor.close();
            }
        } else {
            if (songCursor != null) {
                songCursor.close();
            }
        }

        return songList;
    }

    /**
     * Returns genres sorted by name. Each genre's song count comes from a separate
     * MediaUtils.countGenreSongs query.
     */
    public ArrayList<Genre> getGenres(Context context) {
        ArrayList<Genre> genreList = new ArrayList<>();

        if (PermissionChecker.hasStoragePermission(context)) {
            Cursor genreCursor = context.getContentResolver().query(
                    MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME},
                    null,
                    null,
                    MediaStore.Audio.Genres.NAME + " ASC");

            if (genreCursor != null && genreCursor.moveToFirst()) {
                do {
                    long id = genreCursor.getLong(genreCursor.getColumnIndex(
                            MediaStore.Audio.Genres._ID));

                    genreList.add(new Genre(
                            id,
                            genreCursor.getString(genreCursor.getColumnIndex(
                                    MediaStore.Audio.Genres.NAME)),
                            MediaUtils.countGenreSongs(context, id)));
                } while (genreCursor.moveToNext());
            }
            if (genreCursor != null) {
                genreCursor.close();
            }
        }

        return genreList;
    }

    /**
     * Queries the member table of one genre on the "external" volume, so the genre id is part of
     * the URI and no selection is needed.
     */
    public ArrayList<Song> getSongsByGenre(Context context, long genreId) {
        ArrayList<Song> songList = new ArrayList<>();

        String[] projection = new String[] {
                MediaStore.Audio.Genres.Members.TITLE,
                MediaStore.Audio.Genres.Members._ID,
                MediaStore.Audio.Genres.Members.ARTIST,
                MediaStore.Audio.Genres.Members.DURATION,
                MediaStore.Audio.Genres.Members.ALBUM_ID
        };

        // The sort uses the Media TITLE constant. It names the same "title" column that the
        // Genres.Members projection selects.
        Cursor songCursor = context.getContentResolver().query(
                MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                projection,
                null,
                null,
                MediaStore.Audio.Media.TITLE + " ASC");

        if (songCursor != null && songCursor.moveToFirst()) {
            int titleCol = songCursor.getColumnIndex(MediaStore.Audio.Genres.Members.TITLE);
            int idCol = songCursor.getColumnIndex(MediaStore.Audio.Genres.Members._ID);
            int artistCol = songCursor.getColumnIndex(MediaStore.Audio.Genres.Members.ARTIST);
            int durationCol = songCursor.getColumnIndex(MediaStore.Audio.Genres.Members.DURATION);
            int albumCol = songCursor.getColumnIndex(MediaStore.Audio.Genres.Members.ALBUM_ID);

            do {
                long id = songCursor.getLong(idCol);
                String title = songCursor.getString(titleCol);
                String artist = songCursor.getString(artistCol);
                int duration = songCursor.getInt(durationCol);
                long albumId = songCursor.getLong(albumCol);

                songList.add(new Song(id, title, artist, duration, albumId, null));
            } while (songCursor.moveToNext());

            if (songCursor != null) {
                songCursor.close();
            }
        } else {
            if (songCursor != null) {
                songCursor.close();
            }
        }

        return songList;
    }

    /**
     * Groups audio files by the folder that directly contains them. Each path is split on "/". The
     * next-to-last segment is the folder name, and the segments before it, each followed by "/",
     * form the parent path. For example, "/storage/emulated/0/Music/a.mp3" splits into "",
     * storage, emulated, 0, Music, a.mp3 (6 parts). That gives the title "Music", the path
     * "/storage/emulated/0/" and the key "/storage/emulated/0/Music".
     */
    public ArrayList<TrackTags> getFolders(Context context) {
        ArrayList<TrackTags> folderList = new ArrayList<>();

        ArrayList<String> audioPaths = queryAudioPaths(context);

        if (audioPaths != null && audioPaths.size() > 0) {
            for (int i = 0; i < audioPaths.size(); i++) {
                String audioPath = audioPaths.get(i);

                // A path with no "/" splits into one part. That part, the file name itself,
                // becomes the folder name and the name plus "/" becomes the path. With two parts,
                // such as "Music/a.mp3", the title is "Music" and the parent path is empty.
                int audioPathSize = audioPath.split("/").length;
                String rootFolder = audioPath.split("/")[(audioPathSize > 1 ? audioPathSize - 2 : 0)];
                String rootFolderPath = "";

                if (audioPathSize > 1) {
                    for (int j = 0; j < audioPathSize - 2; j++) {
                        rootFolderPath += audioPath.split("/")[j] + "/";
                    }
                } else {
                    rootFolderPath += audioPath.split("/")[0] + "/";
                }

                Log.d("Folder", "Path: " + audioPath);
                Log.d("Folder", "Root folder: " + rootFolder);
                Log.d("Folder", "Root folder path: " + rootFolderPath);
                Log.d("Folder", "--------------------------------------");

                // each folder is listed once, keyed by its full path
                boolean isAdded = false;

                for (int j = 0; j < folderList.size(); j++) {
                    // This compares getPath() + getTitle() with rootFolderPath + rootFolder, so
                    // it relies on the constructor below storing rootFolder as the title and
                    // rootFolderPath as the path. The scan is linear for every path.
                    if ((folderList.get(j).getPath() + folderList.get(j).getTitle()).equals(rootFolderPath + rootFolder)) {
                        isAdded = true;
                        break;
                    }
                }

                if (!isAdded) {
                    // TrackTags is built as (folder name, parent path, song count). The count is
                    // queried with the full folder path, parent path plus name.
                    folderList.add(new TrackTags(rootFolder, rootFolderPath, MediaUtils.countFolderSongs(context, rootFolderPath + rootFolder)));
                }
            }
        }

        // Sorts by folder name alone, with String.compareTo, which is case-sensitive: "Zebra"
        // sorts before "apple". Collections.sort is stable, so two folders with the same name
        // under different parents keep the order in which they were first found.
        Collections.sort(folderList, new Comparator<TrackTags>() {
            public int compare(TrackTags o1, TrackTags o2) {
                return (o1.getTitle().compareTo(o2.getTitle()));
            }
        });

        return folderList;
    }

    /**
     * An id of -1 is the synthetic playlist from getPlaylists and returns queryRecentSongs. Any
     * other id reads that playlist's member table, with songs sorted by title.
     */
    public ArrayList<Song> getSongsByPlaylist(Context context, long playlistId) {
        ArrayList<Song> songList = new ArrayList<>();

        if (playlistId == -1L) {
            return queryRecentSongs(context);
        } else {
            // AUDIO_ID is the id of the audio row itself, not of the membership row, so these Song
            // ids line up with the ids from the other song queries.
            String[] projection = new String[] {
                    MediaStore.Audio.Playlists.Members.TITLE,
                    MediaStore.Audio.Playlists.Members.AUDIO_ID,
                    MediaStore.Audio.Playlists.Members.ARTIST,
                    MediaStore.Audio.Playlists.Members.DURATION,
                    MediaStore.Audio.Playlists.Members.ALBUM_ID
            };

            Cursor songCursor = context.getContentResolver().query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                    projection,
                    null,
                    null,
                    MediaStore.Audio.Media.TITLE + " ASC");

            if (songCursor != null && songCursor.moveToFirst()) {
                // The Genres.Members constants name the same columns as the Playlists.Members ones
                // in the projection, since both come from MediaStore.Audio.AudioColumns.
                int titleCol = songCursor.getColumnIndex(MediaStore.Audio.Genres.Members.TITLE);
                int idCol = songCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                int artistCol = songCursor.getColumnIndex(MediaStore.Audio.Genres.Members.ARTIST);
                int durationCol = songCursor.getColumnIndex(MediaStore.Audio.Genres.Members.DURATION);
                int albumCol = songCursor.getColumnIndex(MediaStore.Audio.Genres.Members.ALBUM_ID);

                do {
                    long id = songCursor.getLong(idCol);
                    String title = songCursor.getString(titleCol);
                    String artist = songCursor.getString(artistCol);
                    int duration = songCursor.getInt(durationCol);
                    long albumId = songCursor.getLong(albumCol);

                    songList.add(new Song(id, title, artist, duration, albumId, null));
                } while (songCursor.moveToNext());

                if (songCursor != null) {
                    songCursor.close();
                }
            } else {
                if (songCursor != null) {
                    songCursor.close();
                }
            }

            return songList;
        }
    }

   /**
    * Reads every row of the audio table, with no IS_MUSIC filter, sorted by title. It returns an
    * empty list without storage permission. This is the only method that gives each Song its DATA
    * file path.
    */
   public ArrayList<Song> getAllSongs(Context context) {
        ArrayList<Song> songList = new ArrayList<>();

        if (PermissionChecker.hasStoragePermission(context)) {
            Cursor songCursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    MediaStore.Audio.Media.TITLE + " ASC");

            if (songCursor != null && songCursor.moveToFirst()) {
                int titleCol = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int idCol = songCursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int artistCol = songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int durationCol = songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int albumIdCol = songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int filePathCol = songCursor.getColumnIndex(MediaStore.Audio.Media.DATA);

                String thisArtist;
                String thisTitle;
                int duration;
                long id, albumId;
                String filePath;


                do {
                    thisTitle = songCursor.getString(titleCol);
                    id = songCursor.getLong(idCol);
                    thisArtist = songCursor.getString(artistCol);
                    duration = songCursor.getInt(durationCol);
                    albumId = songCursor.getLong(albumIdCol);
                    filePath = songCursor.getString(filePathCol);

                    songList.add(new Song(id, thisTitle, thisArtist, duration, albumId, filePath));
                } while (songCursor.moveToNext());

                if (songCursor != null) {
                    songCursor.close();
                }
            } else {
                if (songCursor != null) {
                    songCursor.close();
                }
            }
        }

        return songList;
    }
}
