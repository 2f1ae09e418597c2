package com.evrirex.musicplayernew.tinytunes.data;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.MusicPlayer.helpers.PermissionChecker;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.model.Song;
import com.evrirex.musicplayernew.tinytunes.model.Source;
import com.evrirex.musicplayernew.tinytunes.service.MusicPlaybackService;
import com.evrirex.musicplayernew.tinytunes.utils.SongSourceResolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * tinytunes' SQLite store. Every song queued or downloaded gets a row in "songs"; the play queue
 * ("queue", in insertion order) and the downloads ("downloads") hold copies of those rows. A queue
 * entry has an _id of its own, so a song queued twice is two entries; a download keeps the song id.
 * The chart feeds and their items live in "feeds" and "feed_items".
 */
public class DownloadManager extends SQLiteOpenHelper {
    private static final String TAG = DownloadManager.class.getName();
    /** Add to the play queue. */
    public static final int DEFAULT_QUEUE = 0;
    /** Hand to Android's download manager. */
    public static final int DOWNLOAD_QUEUE = 1;
    /** The play queue, filled from a library playlist. */
    public static final int PLAYLIST_QUEUE = 2;
    public static final String queueTable = "queue";
    private static final String downloadTable = "downloads";
    private static final String SONG_COLUMNS = "title TEXT, artist TEXT, album TEXT, duration TEXT, url TEXT, source TEXT";

    private final ApplicationClassApp app;
    private boolean libraryReadable;

    public DownloadManager(ApplicationClassApp app) {
        super(app, "tinytunes.db", null, 1);
        this.app = app;
        refreshLibrary();
        sync();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE songs (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SONG_COLUMNS + ")");
        db.execSQL("CREATE TABLE " + queueTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SONG_COLUMNS + ")");
        db.execSQL("CREATE TABLE " + downloadTable + " (_id INTEGER, " + SONG_COLUMNS + ", download_id INTEGER)");
        db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, last_updated INTEGER)");
        db.execSQL("CREATE TABLE feed_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id INTEGER, title TEXT, feed_image TEXT)");
        Resources resources = app.getResources();
        String[] titles = resources.getStringArray(R.array.feed_titles);
        String[] urls = resources.getStringArray(R.array.feed_urls);
        for (int i = 0; i < titles.length; i++) {
            ContentValues feed = new ContentValues();
            feed.put("title", titles[i]);
            feed.put("url", urls[i]);
            db.insert("feeds", null, feed);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String tableFor(int queue) {
        return queue == DOWNLOAD_QUEUE ? downloadTable : queueTable;
    }

    /** Stores the songs; appends them to the queue or starts their downloads. */
    public void addSongs(int queue, List<Song> songs) {
        if (queue == DOWNLOAD_QUEUE) {
            download(new ArrayList<Song>(songs));
            return;
        }
        for (Song song : songs) {
            ContentValues entry = createEntry(storeSong(song));
            entry.remove("_id");
            insert(queueTable, entry);
        }
        sync();
    }

    /** Queues the media store songs of the cursor; column holds each song's audio id. */
    public void addToQueue(int queue, Cursor cursor, String column) {
        List<Song> songs = new ArrayList<Song>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Song song = new Song();
            song.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            song.setArtist(cursor.getString(cursor.getColumnIndex("artist")));
            song.setAlbum(cursor.getString(cursor.getColumnIndex("album")));
            song.setUrl(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(cursor.getColumnIndex(column))).toString());
            songs.add(song);
        }
        addSongs(queue, songs);
    }

    public void clearQueue(int queue) {
        getWritableDatabase().delete(tableFor(queue), null, null);
        sync();
    }

    /** The song's id in "songs", the row of the same url when there is one. */
    private Integer storeSong(Song song) {
        Cursor cursor = getReadableDatabase().query("songs", new String[]{"_id"}, "url = ?", new String[]{song.getUrl()}, null, null, null);
        Integer songId = cursor.moveToFirst() ? cursor.getInt(0) : null;
        cursor.close();
        if (songId == null) {
            ContentValues values = new ContentValues();
            values.put("title", song.getTitle() != null ? song.getTitle() : song.getName());
            values.put("artist", song.getArtist());
            values.put("album", song.getAlbum());
            values.put("duration", song.getDuration());
            values.put("url", song.getUrl());
            values.put("source", song.getSourceType() != null ? song.getSourceType().name() : null);
            songId = (int) getWritableDatabase().insert("songs", null, values);
        }
        song.setId(songId);
        return songId;
    }

    private static Song toSong(Cursor cursor) {
        Song song = new Song();
        song.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        song.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        song.setArtist(cursor.getString(cursor.getColumnIndex("artist")));
        song.setAlbum(cursor.getString(cursor.getColumnIndex("album")));
        song.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
        song.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        String source = cursor.getString(cursor.getColumnIndex("source"));
        song.setSource(source != null ? Source.valueOf(source) : null);
        return song;
    }

    /** Resolves each song's URL off the main thread and enqueues it with Android's download manager. */
    private void download(final List<Song> songs) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                android.app.DownloadManager downloads = (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
                for (Song song : songs) {
                    try {
                        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(SongSourceResolver.resolve(song)));
                        for (Map.Entry<String, String> header : SongSourceResolver.getHeaders(song).entrySet()) {
                            request.addRequestHeader(header.getKey(), header.getValue());
                        }
                        request.setTitle(song.getTitle());
                        request.setDescription(song.getArtist());
                        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, song.getTitle().replaceAll("[^\\w .()-]", "_") + ".mp3");
                        ContentValues entry = createEntry(storeSong(song));
                        entry.put("download_id", downloads.enqueue(request));
                        insert(downloadTable, entry);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed queueing download of " + song.getTitle(), e);
                    }
                }
                return null;
            }
        }.execute();
    }

    /** Starts MusicPlaybackService and plays the queue position PlaybackOrder holds. */
    public void startPlayback() {
        sync();
        Intent intent = new Intent(app, MusicPlaybackService.class);
        app.startService(intent);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((MusicPlaybackService.LocalBinder) binder).getService().play(null);
                app.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /** All rows of the table; the queue in play order. */
    public Cursor query(String table) {
        return getReadableDatabase().query(table, null, null, null, null, null, "rowid");
    }

    public void insert(String table, ContentValues entry) {
        getWritableDatabase().insert(table, null, entry);
    }

    /** A queue row for the stored song: a copy of its "songs" row. */
    public ContentValues createEntry(Integer songId) {
        ContentValues entry = new ContentValues();
        Cursor cursor = getReadableDatabase().query("songs", null, "_id = ?", new String[]{String.valueOf(songId)}, null, null, null);
        if (cursor.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(cursor, entry);
        }
        cursor.close();
        return entry;
    }

    /** The song's position in the table, or null. */
    public Integer findIndex(String table, Integer songId) {
        Integer index = null;
        Cursor cursor = query(table);
        for (cursor.moveToFirst(); !cursor.isAfterLast() && index == null; cursor.moveToNext()) {
            if (songId.equals(cursor.getInt(cursor.getColumnIndex("_id")))) {
                index = cursor.getPosition();
            }
        }
        cursor.close();
        return index;
    }

    public boolean containsSong(String table, Integer songId) {
        return findIndex(table, songId) != null;
    }

    /** Sets the app's queue size and current song (null when the index is outside the queue). */
    public void sync() {
        Cursor cursor = query(queueTable);
        app.setQueueSize(cursor.getCount());
        app.setCurrentSong(cursor.moveToPosition(new PlaybackOrder(app).getCurrentIndex()) ? toSong(cursor) : null);
        cursor.close();
    }

    /** The queued songs in play order. */
    public List<Song> getQueue() {
        List<Song> songs = new ArrayList<Song>();
        Cursor cursor = query(queueTable);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            songs.add(toSong(cursor));
        }
        cursor.close();
        return songs;
    }

    public void deletePlaylist(long playlistId) {
        app.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id = ?", new String[]{String.valueOf(playlistId)});
    }

    /** Whether the device library may be read, as last seen by refreshLibrary(). */
    public boolean canOpenLibrary() {
        return libraryReadable;
    }

    /** Playing a library playlist needs the library. */
    public boolean canPlay() {
        return libraryReadable;
    }

    public void refreshLibrary() {
        libraryReadable = PermissionChecker.hasStoragePermission(app);
    }

    public Feed getFeed(int feedId) {
        Feed feed = null;
        Cursor cursor = getReadableDatabase().query("feeds", null, "_id = ?", new String[]{String.valueOf(feedId)}, null, null, null);
        if (cursor.moveToFirst()) {
            feed = new Feed();
            feed.setId(feedId);
            feed.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            int updated = cursor.getColumnIndex("last_updated");
            feed.setLastUpdated(cursor.isNull(updated) ? null : new Date(cursor.getLong(updated)));
        }
        cursor.close();
        return feed;
    }

    /** The feed's items: _id, title, feed_image. */
    public Cursor getFeedCursor(int feedId) {
        return getReadableDatabase().query("feed_items", new String[]{"_id", "title", "feed_image"}, "feed_id = ?", new String[]{String.valueOf(feedId)}, null, null, "_id");
    }

    /** The feeds: _id, title. */
    public Cursor getFeeds() {
        return getReadableDatabase().query("feeds", new String[]{"_id", "title"}, null, null, null, null, "_id");
    }

    /** Replaces the feed's items and stores its last update, in one transaction. */
    public void replaceFeedItems(Feed feed, List<ContentValues> items) {
        SQLiteDatabase db = getWritableDatabase();
        String[] feedId = new String[]{String.valueOf(feed.getId())};
        db.beginTransaction();
        try {
            db.delete("feed_items", "feed_id = ?", feedId);
            for (ContentValues item : items) {
                ContentValues row = new ContentValues();
                row.put("feed_id", feed.getId());
                row.put("title", item.getAsString("title"));
                row.put("feed_image", item.getAsString("feed_image"));
                db.insert("feed_items", null, row);
            }
            ContentValues updated = new ContentValues();
            updated.put("last_updated", feed.getLastUpdated() != null ? feed.getLastUpdated().getTime() : null);
            db.update("feeds", updated, "_id = ?", feedId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
