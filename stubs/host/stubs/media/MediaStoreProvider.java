/*
 * Stands for the device's media store (android.provider.MediaStore, authority "media") under
 * Robolectric, where none exists. An in-memory SQLite database holds audio, albums, artists,
 * genres, playlists and playlist members, filled from the input a test or run gives it, and
 * answers MediaStore's external audio uris: audio/media[/#], albums[/#], artists[/#], genres[/#],
 * genres/#/members, playlists[/#], playlists/#/members[/#] (query; insert, update and delete where
 * playlists are written; delete on audio/media) and albumart/# (openFile: the album's art file).
 * Album, artist and genre ids come from the names; deleting a song or a playlist drops its playlist
 * members, as the real store does. Changes notify the uri written; cursors watch content://media.
 *
 * API (test/run side):
 *   MediaStoreProvider store = MediaStoreProvider.install();     // registers it for "media", empty
 *   store.addSong(new Track(title, artist, album, genre, durationMs, path, dateAddedSeconds)) -> id
 *   store.loadSongsFile(File)   // lines "title|artist|album|genre|duration (ms or m:ss)|path|date
 *                               // added (epoch s)"; '#' starts a comment, a relative path is taken
 *                               // from the file's folder; returns the number of songs added
 *   store.loadFolder(File)      // every .mp3/.wav/.ogg/.m4a/.flac below the folder: ID3v1 tags when
 *                               // the file has them, else "Artist - Title" from the name and the
 *                               // folder's name as album; duration from WAV/MP3 headers; date added
 *                               // from the file's time; cover.jpg/cover.png/folder.jpg is the art
 *   store.addPlaylist(name, songIds...) -> id
 * The app still needs storage permission granted (READ_EXTERNAL_STORAGE) to list the songs.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    /** One song as the input gives it; art (an image file) is optional. */
    public static class Track {
        public String title, artist, album, genre, path, art;
        public long duration, dateAdded;

        public Track(String title, String artist, String album, String genre, long duration, String path, long dateAdded) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.genre = genre;
            this.duration = duration;
            this.path = path;
            this.dateAdded = dateAdded;
        }
    }

    private static final Uri ROOT = Uri.parse("content://media");
    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ALBUMS_ID = 4, ARTISTS = 5, ARTISTS_ID = 6,
            GENRES = 7, GENRES_ID = 8, GENRE_MEMBERS = 9, PLAYLISTS = 10, PLAYLISTS_ID = 11,
            PLAYLIST_MEMBERS = 12, PLAYLIST_MEMBERS_ID = 13, ALBUMART_ID = 14;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"audio/media", "audio/media/#", "audio/albums", "audio/albums/#", "audio/artists",
                "audio/artists/#", "audio/genres", "audio/genres/#", "audio/genres/#/members", "audio/playlists",
                "audio/playlists/#", "audio/playlists/#/members", "audio/playlists/#/members/#", "audio/albumart/#"};
        for (int i = 0; i < paths.length; i++) {
            // The volume segment is a wildcard, so any volume name, internal or external, reaches
            // the same tables. The real store keeps each volume's media apart.
            MATCHER.addURI("media", "*/" + paths[i], i + 1);
        }
    }

    private static MediaStoreProvider last;
    private SQLiteDatabase db;

    /** Registers a new, empty store for "media"; the one installed before is closed. */
    public static MediaStoreProvider install() {
        if (last != null) {
            last.db.close();
        }
        last = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        return last;
    }

    @Override
    public boolean onCreate() {
        // The database lives only in memory and is closed when install() makes a new provider. The
        // real store keeps its data across runs.
        db = SQLiteDatabase.create(null);
        for (String sql : new String[]{
                "CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)",
                "CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE, artist TEXT, album_art TEXT)",
                "CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)",
                "CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, genre TEXT,"
                        + " duration INTEGER, _data TEXT, _display_name TEXT, date_added INTEGER, is_music INTEGER,"
                        + " track INTEGER, artist_id INTEGER, album_id INTEGER, genre_id INTEGER)",
                "CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, date_added INTEGER, date_modified INTEGER)",
                "CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER,"
                        + " play_order INTEGER)",
                "CREATE TRIGGER audio_cleanup AFTER DELETE ON audio BEGIN"
                        + " DELETE FROM audio_playlists_map WHERE audio_id = old._id; END",
                "CREATE TRIGGER playlists_cleanup AFTER DELETE ON playlists BEGIN"
                        + " DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END",
                "CREATE VIEW album_info AS SELECT al._id AS _id, al._id AS album_id, al.album AS album,"
                        + " al.artist AS artist, COUNT(*) AS numsongs, al.album_art AS album_art"
                        + " FROM albums al JOIN audio a ON a.album_id = al._id GROUP BY al._id",
                "CREATE VIEW artist_info AS SELECT artist_id AS _id, artist_id, artist,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                        + " FROM audio GROUP BY artist_id",
                "CREATE VIEW genre_info AS SELECT _id, name FROM genres WHERE _id IN (SELECT genre_id FROM audio)",
                "CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio",
                "CREATE VIEW playlist_members AS SELECT m._id AS _id, m.audio_id AS audio_id,"
                        + " m.playlist_id AS playlist_id, m.play_order AS play_order, a.title AS title,"
                        + " a.artist AS artist, a.album AS album, a.genre AS genre, a.duration AS duration,"
                        + " a._data AS _data, a._display_name AS _display_name, a.date_added AS date_added,"
                        + " a.is_music AS is_music, a.track AS track, a.artist_id AS artist_id,"
                        + " a.album_id AS album_id FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id"}) {
            db.execSQL(sql);
        }
        return true;
    }

    /** Adds one song (album, artist and genre are found or made by name); returns its id. */
    public long addSong(Track t) {
        String artist = t.artist != null ? t.artist : "<unknown>";
        String album = t.album != null ? t.album : "<unknown>";
        ContentValues v = new ContentValues();
        v.put("title", t.title);
        v.put("artist", artist);
        v.put("album", album);
        v.put("genre", t.genre);
        v.put("duration", t.duration);
        v.put("_data", t.path);
        v.put("_display_name", t.path == null ? null : new File(t.path).getName());
        v.put("date_added", t.dateAdded);
        // Every song is marked as music with track number 0. The real store sets these values from
        // each scanned file.
        v.put("is_music", 1);
        v.put("track", 0);
        v.put("artist_id", idFor("artists", "artist", artist, null));
        v.put("album_id", idFor("albums", "album", album, t));
        if (t.genre != null) {
            v.put("genre_id", idFor("genres", "name", t.genre, null));
        }
        long id = db.insert("audio", null, v);
        changed(Uri.parse("content://media/external/audio/media/" + id));
        return id;
    }

    public long addPlaylist(String name, long... songIds) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        long id = ContentUris.parseId(insert(Uri.parse("content://media/external/audio/playlists"), v));
        for (long songId : songIds) {
            v = new ContentValues();
            v.put("audio_id", songId);
            insert(Uri.parse("content://media/external/audio/playlists/" + id + "/members"), v);
        }
        return id;
    }

    private long idFor(String table, String column, String name, Track t) {
        Cursor c = db.query(table, new String[]{"_id"}, column + " = ?", new String[]{name}, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put(column, name);
        if (t != null) {
            v.put("artist", t.artist != null ? t.artist : "<unknown>");
            v.put("album_art", t.art);
        }
        return db.insert(table, null, v);
    }

    public int loadSongsFile(File file) throws IOException {
        int count = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f.length < 7) {
                throw new IOException("expected 7 fields separated by '|': " + line);
            }
            String d = f[4].trim();
            long duration = d.contains(":")
                    ? (Long.parseLong(d.substring(0, d.indexOf(':'))) * 60 + Long.parseLong(d.substring(d.indexOf(':') + 1))) * 1000
                    : Long.parseLong(d);
            File path = new File(f[5].trim());
            if (!path.isAbsolute()) {
                path = new File(file.getAbsoluteFile().getParentFile(), f[5].trim());
            }
            addSong(new Track(f[0].trim(), blankToNull(f[1]), blankToNull(f[2]), blankToNull(f[3]), duration,
                    path.getPath(), Long.parseLong(f[6].trim())));
            count++;
        }
        return count;
    }

    private static String blankToNull(String s) {
        return s.trim().isEmpty() ? null : s.trim();
    }

    public int loadFolder(File folder) throws IOException {
        int count = 0;
        File[] files = folder.listFiles();
        if (files == null) {
            return 0;
        }
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
            if (f.isDirectory()) {
                count += loadFolder(f);
            } else if (Arrays.asList("mp3", "wav", "ogg", "m4a", "flac").contains(ext)) {
                String base = name.substring(0, dot);
                int dash = base.indexOf(" - ");
                Track t = new Track(dash < 0 ? base : base.substring(dash + 3), dash < 0 ? null : base.substring(0, dash),
                        folder.getName(), null, duration(f, ext), f.getAbsolutePath(), f.lastModified() / 1000);
                readId3v1(f, t);
                for (String cover : new String[]{"cover.jpg", "cover.png", "folder.jpg"}) {
                    if (new File(folder, cover).isFile()) {
                        t.art = new File(folder, cover).getAbsolutePath();
                        break;
                    }
                }
                addSong(t);
                count++;
            }
        }
        return count;
    }

    /**
     * Only the 128-byte ID3v1 tag at the end of the file is read. ID3v2 tags, which the real media
     * scanner also reads, are ignored, so a file tagged only with ID3v2 keeps the title and artist
     * taken from its file name.
     */
    private static void readId3v1(File f, Track t) throws IOException {
        if (f.length() < 128) {
            return;
        }
        byte[] tag = new byte[128];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(f.length() - 128);
            in.readFully(tag);
        }
        if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
            String title = field(tag, 3), artist = field(tag, 33), album = field(tag, 63);
            if (!title.isEmpty()) t.title = title;
            if (!artist.isEmpty()) t.artist = artist;
            if (!album.isEmpty()) t.album = album;
        }
    }

    private static String field(byte[] tag, int from) {
        int end = from;
        while (end < from + 30 && tag[end] != 0) end++;
        return new String(tag, from, end - from, StandardCharsets.ISO_8859_1).trim();
    }

    private static final int[] MP3_KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MP3_KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

    /** Milliseconds: WAV from its byte rate, MP3 from its first frame's bit rate (constant rate); else 0. */
    private static long duration(File f, String ext) throws IOException {
        // OGG, M4A and FLAC files, WAV files shorter than 44 bytes, and MP3 files with no frame
        // header in the first 64 KiB all get 0 here. The real scanner reads the duration of every
        // format it scans. WAV is read as a plain 44-byte header, and MP3 as a constant bit rate
        // from its first frame.
        byte[] b = new byte[(int) Math.min(f.length(), 64 * 1024)];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.readFully(b);
        }
        if (ext.equals("wav") && b.length >= 44) {
            long byteRate = (b[28] & 0xff) | (b[29] & 0xff) << 8 | (b[30] & 0xff) << 16 | (long) (b[31] & 0xff) << 24;
            return byteRate == 0 ? 0 : (f.length() - 44) * 1000 / byteRate;
        }
        if (ext.equals("mp3")) {
            int start = 0;
            if (b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                start = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
            }
            for (int i = start; i + 2 < b.length; i++) {
                if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe6) == 0xe2) {  // frame sync, layer III
                    int kbps = ((b[i + 1] & 0x08) != 0 ? MP3_KBPS_V1 : MP3_KBPS_V2)[(b[i + 2] & 0xf0) >> 4];
                    return kbps == 0 ? 0 : (f.length() - i) * 8 / kbps;
                }
            }
        }
        return 0;
    }

    /** The table or view, and the where clause with its arguments, that a uri names. */
    private static class Target {
        String table, where;
        List<String> args = new ArrayList<>();

        Target(String table, String where, String... args) {
            this.table = table;
            this.where = where;
            this.args.addAll(Arrays.asList(args));
        }
    }

    private static Target target(Uri uri, boolean write) {
        List<String> seg = uri.getPathSegments();
        int match = MATCHER.match(uri);
        if (write && match != MEDIA && match != MEDIA_ID && match != PLAYLISTS && match != PLAYLISTS_ID
                && match != PLAYLIST_MEMBERS && match != PLAYLIST_MEMBERS_ID) {
            throw new UnsupportedOperationException("read-only: " + uri);
        }
        switch (match) {
            case MEDIA: return new Target("audio", null);
            case MEDIA_ID: return new Target("audio", "_id = ?", seg.get(3));
            case ALBUMS: return new Target("album_info", null);
            case ALBUMS_ID: return new Target("album_info", "_id = ?", seg.get(3));
            case ARTISTS: return new Target("artist_info", null);
            case ARTISTS_ID: return new Target("artist_info", "_id = ?", seg.get(3));
            case GENRES: return new Target("genre_info", null);
            case GENRES_ID: return new Target("genre_info", "_id = ?", seg.get(3));
            case GENRE_MEMBERS: return new Target("genre_members", "genre_id = ?", seg.get(3));
            case PLAYLISTS: return new Target("playlists", null);
            case PLAYLISTS_ID: return new Target("playlists", "_id = ?", seg.get(3));
            case PLAYLIST_MEMBERS:
                return new Target(write ? "audio_playlists_map" : "playlist_members", "playlist_id = ?", seg.get(3));
            case PLAYLIST_MEMBERS_ID:
                return new Target(write ? "audio_playlists_map" : "playlist_members", "playlist_id = ? AND _id = ?",
                        seg.get(3), seg.get(5));
            default: throw new IllegalArgumentException("unknown uri: " + uri);
        }
    }

    private static String where(Target t, String selection) {
        if (t.where == null) return selection;
        return selection == null ? t.where : t.where + " AND (" + selection + ")";
    }

    private static String[] args(Target t, String[] selectionArgs) {
        List<String> all = new ArrayList<>(t.args);
        if (selectionArgs != null) all.addAll(Arrays.asList(selectionArgs));
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri, false);
        if (sortOrder == null && t.table.equals("playlist_members")) {
            sortOrder = "play_order";
        }
        Cursor c = db.query(t.table, projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), ROOT);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        long now = System.currentTimeMillis() / 1000;
        ContentValues v = new ContentValues(values);
        if (match == PLAYLISTS) {
            if (!v.containsKey("date_added")) v.put("date_added", now);
            v.put("date_modified", now);
        } else if (match == PLAYLIST_MEMBERS) {
            String playlistId = uri.getPathSegments().get(3);
            v.put("playlist_id", playlistId);
            if (!v.containsKey("play_order")) {
                v.put("play_order", android.database.DatabaseUtils.longForQuery(db,
                        "SELECT IFNULL(MAX(play_order), 0) + 1 FROM audio_playlists_map WHERE playlist_id = ?",
                        new String[]{playlistId}));
            }
        } else {
            // Only playlists and playlist members can be inserted. An insert on audio/media, which
            // the real store accepts, throws here.
            throw new UnsupportedOperationException("insert not supported: " + uri);
        }
        long id = db.insert(match == PLAYLISTS ? "playlists" : "audio_playlists_map", null, v);
        if (id < 0) {
            return null;
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri, true);
        int n = db.update(t.table, values, where(t, selection), args(t, selectionArgs));
        if (n > 0) changed(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri, true);
        int n = db.delete(t.table, where(t, selection), args(t, selectionArgs));
        if (n > 0) changed(uri);
        return n;
    }

    /** albumart/#: the album's art file, as Glide and MediaUtils.getAlbumArt read it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (MATCHER.match(uri) == ALBUMART_ID) {
            Cursor c = db.query("albums", new String[]{"album_art"}, "_id = ?",
                    new String[]{uri.getLastPathSegment()}, null, null, null);
            if (c.moveToFirst()) path = c.getString(0);
            c.close();
        }
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("no file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any uri. The real store returns directory and item types for
        // its audio uris.
        return null;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
