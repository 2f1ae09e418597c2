package com.evrirex.musicplayernew.MusicPlayer.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.evrirex.musicplayernew.MusicPlayer.model.Song;
import com.evrirex.musicplayernew.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * MediaStore work for the player: playlists, song deletion, ringtone, counts, album art, and
 * formatting of times. Every query closes its cursor.
 */
public class MediaUtils {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * The DATA path of a song's content uri, or "" when the song is not in MediaStore.
     */
    public static String getFilePath(Context context, Uri uri) {
        String path = "";
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * The album's art, or null when it has none.
     */
    public static Bitmap getAlbumArt(Context context, long albumId) {
        try {
            InputStream in = context.getContentResolver().openInputStream(getAlbumArtUri(albumId));
            if (in == null) {
                return null;
            }
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }

    public static long[] getSongIds(List<Song> songs) {
        long[] ids = new long[songs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).getId();
        }
        return ids;
    }

    /**
     * Selection of the music files with a title.
     */
    public static StringBuilder buildSelection() {
        StringBuilder selection = new StringBuilder();
        selection.append(MediaStore.Audio.Media.IS_MUSIC).append(" != 0");
        selection.append(" AND ").append(MediaStore.Audio.Media.TITLE).append(" != ''");
        return selection;
    }

    private static int count(Context context, Uri uri, String selection, String[] args) {
        int count = 0;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media._ID},
                selection, args, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Number of songs in "Recently added", the list MediaLibrary.getSongsByPlaylist gives for -1.
     */
    public static int countRecentSongs(Context context) {
        return count(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, buildSelection().toString(), null);
    }

    public static int countPlaylistSongs(Context context, long playlistId) {
        return count(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), null, null);
    }

    public static int countGenreSongs(Context context, long genreId) {
        return count(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId), null, null);
    }

    /**
     * Songs directly inside the folder, not in its subfolders, as MediaLibrary.searchSongs lists them.
     */
    public static int countFolderSongs(Context context, String folderPath) {
        return count(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.AudioColumns.DATA + " LIKE ? AND " + MediaStore.Audio.AudioColumns.DATA + " NOT LIKE ? ",
                new String[]{"%" + folderPath + "%", "%" + folderPath + "/%/%"});
    }

    /**
     * "m:ss", for example 185000 gives "3:05".
     */
    public static String formatDuration(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * "h:mm:ss" from one hour on, "m:ss" below.
     */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Makes the song the phone's ringtone. Where the app may not yet change system settings, opens
     * the screen that allows it instead.
     */
    public static void setAsRingtone(Activity activity, Song song) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            return;
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, uri);
        Toast.makeText(activity, activity.getString(R.string.ringtone_set, song.getTitle()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes the song from MediaStore and its file from the device.
     */
    public static void deleteSong(Context context, long songId) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        String path = getFilePath(context, uri);
        context.getContentResolver().delete(uri, null, null);
        if (path.length() > 0) {
            new File(path).delete();
        }
    }

    /**
     * Appends the song at the end of the playlist.
     */
    public static void addSongToPlaylist(Context context, long songId, long playlistId) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, countPlaylistSongs(context, playlistId) + 1);
        context.getContentResolver().insert(uri, values);
    }

    public static void removeFromPlaylist(Context context, long songId, long playlistId) {
        context.getContentResolver().delete(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?",
                new String[]{String.valueOf(songId)});
    }

    public static void createPlaylist(Context context, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
    }

    public static void renamePlaylist(Context context, String name, long playlistId) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(playlistId)});
    }

    public static void deletePlaylist(Context context, long playlistId) {
        context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(playlistId)});
    }

    /**
     * Songs whose title or artist contains the query, ignoring case.
     */
    public static ArrayList<Song> filterSongs(List<Song> songs, String query) {
        String q = query.toLowerCase(Locale.getDefault());
        ArrayList<Song> filtered = new ArrayList<>();
        for (Song song : songs) {
            if ((song.getTitle() != null && song.getTitle().toLowerCase(Locale.getDefault()).contains(q))
                    || (song.getArtist() != null && song.getArtist().toLowerCase(Locale.getDefault()).contains(q))) {
                filtered.add(song);
            }
        }
        return filtered;
    }

    /**
     * Whether the point, in the parent's coordinates, lies on the view (its translation included).
     */
    public static boolean isOverDragView(View view, int x, int y) {
        int left = view.getLeft() + (int) (view.getTranslationX() + 0.5f);
        int top = view.getTop() + (int) (view.getTranslationY() + 0.5f);
        return x >= left && x <= left + view.getWidth() && y >= top && y <= top + view.getHeight();
    }
}
