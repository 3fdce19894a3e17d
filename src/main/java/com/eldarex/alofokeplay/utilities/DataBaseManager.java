package com.eldarex.alofokeplay.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The app's SQLite store: songs and their downloads, likes, follows, notifications, playlists,
 * the saved play queue, the saved screen state and the image cache.
 * One instance per process (Utility.getDataBaseInstance), used from the main thread and from
 * background tasks alike.
 */
public class DataBaseManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "alofokeplay.db";
    private static final int DATABASE_VERSION = 1;

    // A download is stored as the paths of its part files joined by this separator.
    private static final String MEDIA_SEPARATOR = ";;";

    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private static final String[] SCHEMA = {
            "CREATE TABLE songs (identity INTEGER PRIMARY KEY, title TEXT NOT NULL DEFAULT '', "
                    + "artistsText TEXT DEFAULT '', artistsData BLOB, categoriesText TEXT DEFAULT '', categoriesData BLOB, "
                    + "mediaUrl TEXT DEFAULT '', mediaData BLOB, status TEXT DEFAULT '', thumbSmall TEXT, thumbMedium TEXT, "
                    + "hlsauto TEXT DEFAULT '', hlslow TEXT DEFAULT '', hlsmedium TEXT DEFAULT '', hlshigh TEXT DEFAULT '', "
                    + "date TEXT NOT NULL DEFAULT '', playedAt INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE likes (_id INTEGER PRIMARY KEY AUTOINCREMENT, identity INTEGER NOT NULL UNIQUE)",
            "CREATE TABLE follows (_id INTEGER PRIMARY KEY AUTOINCREMENT, identity INTEGER NOT NULL UNIQUE)",
            "CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, identity INTEGER NOT NULL UNIQUE, "
                    + "date TEXT NOT NULL DEFAULT '', type TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', "
                    + "read INTEGER NOT NULL DEFAULT 0, objectid INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE lists (identity INTEGER PRIMARY KEY AUTOINCREMENT, reference TEXT NOT NULL UNIQUE, "
                    + "title TEXT NOT NULL DEFAULT '', status TEXT NOT NULL DEFAULT '')",
            "CREATE TABLE listsongs (_id INTEGER PRIMARY KEY AUTOINCREMENT, reference TEXT NOT NULL, "
                    + "songIdentity INTEGER NOT NULL, position INTEGER NOT NULL)",
            "CREATE INDEX listsongs_reference ON listsongs(reference, position)",
            "CREATE TABLE currentplaylist (_id INTEGER PRIMARY KEY AUTOINCREMENT, songId INTEGER NOT NULL, "
                    + "type TEXT NOT NULL, position INTEGER NOT NULL)",
            "CREATE TABLE savedstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "contextDescriptor TEXT NOT NULL, contextOrder REAL NOT NULL, "
                    + "identity INTEGER, title TEXT, subtext TEXT, reference TEXT, count INTEGER, section INTEGER, "
                    + "celltype TEXT, stableId INTEGER, artistsText TEXT, categoriesText TEXT, album TEXT, "
                    + "thumbSmall TEXT, thumbMedium TEXT, mediaUrl TEXT, artistsData BLOB, categoriesData BLOB, "
                    + "progress INTEGER, status TEXT, listened INTEGER, downloaded INTEGER, likes INTEGER, "
                    + "addlists INTEGER, shares INTEGER, downloading INTEGER, hlsauto TEXT, hlslow TEXT, "
                    + "hlsmedium TEXT, hlshigh TEXT, orderValue INTEGER, date TEXT, type TEXT, "
                    + "notificationdate TEXT, objectid INTEGER, read INTEGER)",
            "CREATE TABLE images (url TEXT PRIMARY KEY, data BLOB NOT NULL, persist INTEGER NOT NULL, date INTEGER NOT NULL)"
    };

    // Column order read by SongObject.loadFromDataBase(Cursor); column 10 is not read.
    private static final String SONG_PROJECTION =
            "IFNULL(s.artistsData, X''), s.artistsText, IFNULL(s.categoriesData, X''), s.categoriesText, s.identity, "
                    + "s.mediaUrl, s.title, s.status, s.thumbMedium, s.thumbSmall, s.date, "
                    + "s.hlsauto, s.hlslow, s.hlsmedium, s.hlshigh";

    public DataBaseManager(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // Screens read while a background task holds the saved-state transaction.
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    private SQLiteDatabase database() {
        return getWritableDatabase();
    }

    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    private static String notNull(String value) {
        return value == null ? "" : value;
    }

    /////////////////////////////////////
    // Saved screen state
    /////////////////////////////////////

    public void beginBulkTransaction() {
        database().beginTransactionNonExclusive();
    }

    public void successBulkTransaction() {
        database().setTransactionSuccessful();
    }

    public void endBulkTransaction() {
        SQLiteDatabase db = database();
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    public void insertSavedState(ContentValues cv) {
        database().insertWithOnConflict("savedstate", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteSavedState(String contextDescriptor) {
        database().delete("savedstate", "contextDescriptor = ?", args(contextDescriptor));
    }

    /**
     * One page of a screen's saved rows in their saved order, or null when the page is empty.
     */
    public Cursor getSavedStateList(String contextDescriptor, int offset, int limit) {
        Cursor cursor = database().rawQuery(
                "SELECT * FROM savedstate WHERE contextDescriptor = ? ORDER BY contextOrder ASC, _id ASC LIMIT ? OFFSET ?",
                args(contextDescriptor, limit, offset));
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    public void clearSavedState() {
        database().delete("savedstate", null, null);
    }

    /////////////////////////////////////
    // Songs and downloads
    /////////////////////////////////////

    /**
     * Saves a song by identity. Without media the stored download and status stay; with media the
     * song becomes offline. Without a date the stored play date stays.
     */
    public void InsertSong(byte[] artistsData, String artistsText, byte[] categoriesData, String categoriesText,
                           byte[] mediaData, int identity, String date, String mediaUrl, String title, String status,
                           String thumbMedium, String thumbSmall, String hlsauto, String hlslow, String hlsmedium,
                           String hlshigh) {
        SQLiteDatabase db = database();
        db.beginTransactionNonExclusive();
        try {
            ContentValues values = new ContentValues();
            values.put("artistsData", artistsData != null ? artistsData : new byte[0]);
            values.put("artistsText", notNull(artistsText));
            values.put("categoriesData", categoriesData != null ? categoriesData : new byte[0]);
            values.put("categoriesText", notNull(categoriesText));
            values.put("mediaUrl", notNull(mediaUrl));
            values.put("title", notNull(title));
            values.put("thumbMedium", thumbMedium);
            values.put("thumbSmall", thumbSmall);
            values.put("hlsauto", notNull(hlsauto));
            values.put("hlslow", notNull(hlslow));
            values.put("hlsmedium", notNull(hlsmedium));
            values.put("hlshigh", notNull(hlshigh));

            if (date != null && date.length() > 0) {
                values.put("date", date);
                values.put("playedAt", System.currentTimeMillis());
            }

            boolean downloaded = false;
            boolean exists = false;
            Cursor cursor = db.rawQuery("SELECT mediaData IS NOT NULL FROM songs WHERE identity = ?", args(identity));
            if (cursor.moveToFirst()) {
                exists = true;
                downloaded = cursor.getInt(0) == 1;
            }
            cursor.close();

            if (mediaData != null) {
                values.put("mediaData", mediaData);
                values.put("status", Utility.SONG_STATUS_OFFLINE);
            } else if (!downloaded) {
                // Only a stored download makes a song offline; device songs keep their source.
                values.put("status", Utility.MEDIA_SOURCE_ANDROID.equals(status) ? Utility.MEDIA_SOURCE_ANDROID : Utility.SONG_STATUS_ONLINE);
            }

            if (exists) {
                db.update("songs", values, "identity = ?", args(identity));
            } else {
                values.put("identity", identity);
                db.insert("songs", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Cursor songFromIdentity(int identity) {
        return database().rawQuery("SELECT " + SONG_PROJECTION + " FROM songs s WHERE s.identity = ?", args(identity));
    }

    /**
     * The downloaded songs.
     */
    public Cursor songsFromDataBase() {
        return database().rawQuery("SELECT " + SONG_PROJECTION + " FROM songs s WHERE s.mediaData IS NOT NULL AND s.status = ?",
                args(Utility.SONG_STATUS_OFFLINE));
    }

    /**
     * The played songs, last played first.
     */
    public Cursor getRecentsSongs() {
        return database().rawQuery("SELECT " + SONG_PROJECTION + " FROM songs s WHERE s.date <> '' ORDER BY s.playedAt DESC", null);
    }

    private String[] mediaPaths(int identity) {
        byte[] data = dataFromSongWithIdentity(identity);
        if (data == null || data.length == 0) {
            return null;
        }
        return new String(data, StandardCharsets.UTF_8).split(MEDIA_SEPARATOR);
    }

    /**
     * The audio of a downloaded song: its part files read in order, or null when it cannot be read.
     */
    public byte[] mediaFromSongWithIdentity(int identity) {
        String[] paths = mediaPaths(identity);
        if (paths == null) {
            return null;
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            for (String path : paths) {
                FileInputStream input = new FileInputStream(path);
                try {
                    int count;
                    while ((count = input.read(buffer)) > 0) {
                        output.write(buffer, 0, count);
                    }
                } finally {
                    input.close();
                }
            }
            return output.toByteArray();
        } catch (Exception e) {
            Utility.LogException("mediaFromSongWithIdentity", e);
            return null;
        }
    }

    /**
     * The stored download (the joined part-file paths), or null when the song is not downloaded.
     */
    public byte[] dataFromSongWithIdentity(int identity) {
        byte[] data = null;
        Cursor cursor = database().rawQuery("SELECT mediaData FROM songs WHERE identity = ? AND mediaData IS NOT NULL", args(identity));
        if (cursor.moveToFirst()) {
            data = cursor.getBlob(0);
        }
        cursor.close();
        return data;
    }

    private void deleteMediaFiles(String[] paths) {
        if (paths != null) {
            for (String path : paths) {
                new File(path).delete();
            }
        }
    }

    private void clearDownload(int identity) {
        ContentValues values = new ContentValues();
        values.putNull("mediaData");
        values.put("status", Utility.SONG_STATUS_ONLINE);
        database().update("songs", values, "identity = ?", args(identity));
    }

    /**
     * Removes a song's download and its files; the song itself stays.
     */
    public void DeleteSongWithIdentity(int identity) {
        deleteMediaFiles(mediaPaths(identity));
        clearDownload(identity);
    }

    public void deleteAllDownloadMusic(Context context) {
        for (int identity : downloadedIdentities()) {
            DeleteSongWithIdentity(identity);
        }
    }

    private ArrayList<Integer> downloadedIdentities() {
        ArrayList<Integer> identities = new ArrayList<>();
        Cursor cursor = database().rawQuery("SELECT identity FROM songs WHERE mediaData IS NOT NULL", null);
        while (cursor.moveToNext()) {
            identities.add(cursor.getInt(0));
        }
        cursor.close();
        return identities;
    }

    public void deleteAllSongs() {
        database().delete("songs", null, null);
    }

    /**
     * Drops unusable songs and downloads whose part files are gone.
     */
    public void clearErrorSongs() {
        database().delete("songs", "identity <= 0 OR title = ''", null);
        for (int identity : downloadedIdentities()) {
            String[] paths = mediaPaths(identity);
            boolean complete = paths != null;
            if (paths != null) {
                for (String path : paths) {
                    complete = complete && new File(path).exists();
                }
            }
            if (!complete) {
                DeleteSongWithIdentity(identity);
            }
        }
    }

    /////////////////////////////////////
    // Image cache
    /////////////////////////////////////

    public byte[] getImage(String url) {
        byte[] data = null;
        Cursor cursor = database().rawQuery("SELECT data FROM images WHERE url = ?", args(url));
        if (cursor.moveToFirst()) {
            data = cursor.getBlob(0);
        }
        cursor.close();
        return data;
    }

    public void insertImage(String url, byte[] data, int persist) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("data", data);
        values.put("persist", persist);
        values.put("date", System.currentTimeMillis());
        database().insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes the images older than their persist level allows: 7 days for normal, 30 for high,
     * 90 for super high.
     */
    public void clearExpiredImage() {
        long now = System.currentTimeMillis();
        database().delete("images",
                "(persist = ? AND date < ?) OR (persist = ? AND date < ?) OR (persist = ? AND date < ?)",
                args(Utility.CACHE_PERSIST_NORMAL, now - 7 * DAY_MILLIS,
                        Utility.CACHE_PERSIST_HIGH, now - 30 * DAY_MILLIS,
                        Utility.CACHE_PERSIST_SUPERHIGH, now - 90 * DAY_MILLIS));
    }

    public void clearAllImages() {
        database().delete("images", null, null);
        ImageDownloader.clearMemoryCache();
    }

    /////////////////////////////////////
    // Likes and follows
    /////////////////////////////////////

    private void insertIdentity(String table, int identity) {
        ContentValues values = new ContentValues();
        values.put("identity", identity);
        database().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private boolean existIdentity(String table, int identity) {
        Cursor cursor = database().rawQuery("SELECT 1 FROM " + table + " WHERE identity = ?", args(identity));
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public void clearLikes() {
        database().delete("likes", null, null);
    }

    public void InsertLike(int identity) {
        insertIdentity("likes", identity);
    }

    public boolean ExistLike(int identity) {
        return existIdentity("likes", identity);
    }

    public Cursor AllLikes() {
        return database().rawQuery("SELECT identity FROM likes ORDER BY _id", null);
    }

    public void clearFollows() {
        database().delete("follows", null, null);
    }

    public void InsertFollow(int identity) {
        insertIdentity("follows", identity);
    }

    public boolean ExistFollow(int identity) {
        return existIdentity("follows", identity);
    }

    public Cursor AllFollows() {
        return database().rawQuery("SELECT identity FROM follows ORDER BY _id", null);
    }

    /////////////////////////////////////
    // Notifications
    /////////////////////////////////////

    public void insertNotification(int identity, String date, String type, String title, int read, int objectId) {
        ContentValues values = new ContentValues();
        values.put("identity", identity);
        values.put("date", notNull(date));
        values.put("type", notNull(type));
        values.put("title", notNull(title));
        values.put("read", read);
        values.put("objectid", objectId);
        database().insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean existNotification(int identity) {
        return existIdentity("notifications", identity);
    }

    /**
     * Columns: identity, date, type, title, read, objectid; newest first.
     */
    public Cursor getAllNotifications() {
        return database().rawQuery("SELECT identity, date, type, title, read, objectid FROM notifications ORDER BY _id DESC", null);
    }

    public void deleteNotification(String type, String title, String date) {
        database().delete("notifications", "type = ? AND title = ? AND date = ?", args(notNull(type), notNull(title), notNull(date)));
    }

    public void clearNotifications() {
        database().delete("notifications", null, null);
    }

    /////////////////////////////////////
    // Playlists
    /////////////////////////////////////

    /**
     * Every playlist with its songs in order, or null when there is none. A list waiting to be
     * uploaded has the subtext SONG_STATUS_OFFLINE.
     */
    public ArrayList<CollectionObject> listsFromDataBase(Context context) {
        ArrayList<CollectionObject> lists = new ArrayList<>();
        SQLiteDatabase db = database();
        Cursor cursor = db.rawQuery("SELECT identity, reference, title, status FROM lists ORDER BY identity", null);
        while (cursor.moveToNext()) {
            CollectionObject list = new CollectionObject(Utility.CELLTYPE_PLAYLIST, cursor.getString(2));
            list.identity = cursor.getInt(0);
            list.stableId = list.identity;
            list.reference = cursor.getString(1);
            list.subtext = cursor.getString(3);

            Cursor songs = db.rawQuery("SELECT " + SONG_PROJECTION + " FROM listsongs l JOIN songs s ON s.identity = l.songIdentity "
                    + "WHERE l.reference = ? ORDER BY l.position, l._id", args(list.reference));
            while (songs.moveToNext()) {
                SongObject song = new SongObject();
                if (song.loadFromDataBase(songs)) {
                    list.objects.add(song);
                }
            }
            songs.close();

            list.count = list.objects.size();
            lists.add(list);
        }
        cursor.close();
        return lists.size() > 0 ? lists : null;
    }

    private void markListForUpload(String listReference) {
        ContentValues values = new ContentValues();
        values.put("status", Utility.SONG_STATUS_OFFLINE);
        database().update("lists", values, "reference = ?", args(listReference));
    }

    public void insertListSongRelated(String listReference, int songIdentity, int position) {
        ContentValues values = new ContentValues();
        values.put("reference", listReference);
        values.put("songIdentity", songIdentity);
        values.put("position", position);
        database().insert("listsongs", null, values);
        markListForUpload(listReference);
    }

    /**
     * Creates or replaces a playlist with its title and songs in this order, marked for upload.
     * The songs are saved too.
     */
    public void saveList(Context context, String listReference, String title, ArrayList<SongObject> songs) {
        SQLiteDatabase db = database();
        db.beginTransactionNonExclusive();
        try {
            ContentValues values = new ContentValues();
            values.put("reference", listReference);
            values.put("title", notNull(title));
            values.put("status", Utility.SONG_STATUS_OFFLINE);
            if (db.update("lists", values, "reference = ?", args(listReference)) == 0) {
                db.insert("lists", null, values);
            }
            db.delete("listsongs", "reference = ?", args(listReference));
            for (int i = 0; i < songs.size(); i++) {
                songs.get(i).saveSongToDataBaseWithoutDate(context);
                ContentValues relation = new ContentValues();
                relation.put("reference", listReference);
                relation.put("songIdentity", songs.get(i).identity);
                relation.put("position", i);
                db.insert("listsongs", null, relation);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes a playlist and queues its reference in SYNC_PLAYLIST_DELETEQUEUE (comma-joined) for
     * SyncManager.
     */
    public void deleteListWithIdentity(Context context, String listReference) {
        SQLiteDatabase db = database();
        db.delete("listsongs", "reference = ?", args(listReference));
        db.delete("lists", "reference = ?", args(listReference));

        String queue = Utility.getSharedPreference(context, Utility.SYNC_PLAYLIST_DELETEQUEUE);
        if (queue == null || queue.length() == 0 || queue.equals("-")) {
            queue = listReference;
        } else {
            queue = queue + "," + listReference;
        }
        Utility.setSharedPreference(context, Utility.SYNC_PLAYLIST_DELETEQUEUE, queue);
    }

    /**
     * Marks the list uploaded; result is the list reference the server answered with.
     */
    public void updateListWithIdentity(String result) {
        ContentValues values = new ContentValues();
        values.put("status", Utility.SONG_STATUS_ONLINE);
        database().update("lists", values, "reference = ?", args(result));
    }

    public void deleteAllLists() {
        SQLiteDatabase db = database();
        db.delete("listsongs", null, null);
        db.delete("lists", null, null);
    }

    /////////////////////////////////////
    // Play queue
    /////////////////////////////////////

    /**
     * Rows: songId, type ("current", "previous", "next", "follow"), position, _id. Previous songs
     * come newest first, as PlayerService inserts each one at the front.
     */
    public Cursor currentPlaylist() {
        return database().rawQuery("SELECT songId, type, position, _id FROM currentplaylist ORDER BY _id", null);
    }

    private void insertQueueSong(Context context, SongObject song, String type, int position) {
        if (song == null || song.identity <= 0) {
            return;
        }
        song.saveSongToDataBaseWithoutDate(context);
        ContentValues values = new ContentValues();
        values.put("songId", song.identity);
        values.put("type", type);
        values.put("position", position);
        database().insert("currentplaylist", null, values);
    }

    private void insertQueueSongs(Context context, ArrayList<SongObject> songs, String type, boolean reverse) {
        if (songs == null) {
            return;
        }
        // A copy, as the player changes its lists on the main thread meanwhile.
        ArrayList<SongObject> copy = new ArrayList<>(songs);
        for (int i = 0; i < copy.size(); i++) {
            insertQueueSong(context, copy.get(reverse ? copy.size() - 1 - i : i), type, i);
        }
    }

    public void saveCurrentPlaylist(Context context, SongObject current, ArrayList<SongObject> previous,
                                    ArrayList<SongObject> next, ArrayList<SongObject> follow) {
        SQLiteDatabase db = database();
        db.beginTransactionNonExclusive();
        try {
            db.delete("currentplaylist", null, null);
            insertQueueSong(context, current, "current", 0);
            insertQueueSongs(context, previous, "previous", true);
            insertQueueSongs(context, next, "next", false);
            insertQueueSongs(context, follow, "follow", false);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clearPlaylist() {
        database().delete("currentplaylist", null, null);
    }
}
