/*
 * Exercises song and saved-state storage under Robolectric, through the DataBaseManager that
 * Utility gives for the application context. One test follows a song through a plain save, a save
 * with a download made of part files, a resave without media and a deletion of the download. The
 * other writes thirty saved-state rows in one bulk transaction and reads them back in pages of 25.
 */
package com.eldarex.alofokeplay.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DataBaseManagerTest {

    private Context context;
    private DataBaseManager db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = Utility.getDataBaseInstance(context);
    }

    private SongObject song(int identity) {
        SongObject song = new SongObject();
        song.identity = identity;
        song.title = "Tema " + identity;
        return song;
    }

    /**
     * Writes content to a new file in the cache directory and returns its absolute path, which the
     * download test uses as one part of a song's media.
     */
    private String part(String content) throws Exception {
        File file = File.createTempFile("part", null, context.getCacheDir());
        FileOutputStream output = new FileOutputStream(file);
        output.write(content.getBytes());
        output.close();
        return file.getAbsolutePath();
    }

    @Test
    public void downloadSurvivesResaveAndDeleteKeepsTheSong() throws Exception {
        SongObject song = song(9101);
        song.saveSongToDataBase(context);
        String first = part("abc");
        String second = part("def");
        // The media bytes are two part paths joined by ";;", and reading the media back must give
        // the parts' contents in order, "abc" then "def".
        song.saveSongToDataBase(context, (first + ";;" + second).getBytes());

        // Saved again as a list or the queue does: no media, no date.
        song.title = "Tema nuevo";
        song.status = Utility.SONG_STATUS_ONLINE;
        song.saveSongToDataBaseWithoutDate(context);

        SongObject stored = new SongObject();
        stored.loadFromDataBase(context, 9101);
        assertEquals("Tema nuevo", stored.title);
        // The resave asked for ONLINE, but the stored status must stay OFFLINE while the download
        // exists.
        assertEquals(Utility.SONG_STATUS_OFFLINE, stored.status);
        assertArrayEquals("abcdef".getBytes(), db.mediaFromSongWithIdentity(9101));

        boolean recent = false;
        Cursor recents = db.getRecentsSongs();
        while (recents.moveToNext()) {
            // Column 4 of the recents cursor holds the song identity, and every row is scanned.
            recent |= recents.getInt(4) == 9101;
        }
        recents.close();
        assertTrue(recent);

        // Deleting the download must drop its data and both part files but keep the song row,
        // whose title and ONLINE status from the last save come back.
        db.DeleteSongWithIdentity(9101);
        assertNull(db.dataFromSongWithIdentity(9101));
        assertFalse(new File(first).exists() || new File(second).exists());
        stored = new SongObject();
        stored.loadFromDataBase(context, 9101);
        assertEquals("Tema nuevo", stored.title);
        assertEquals(Utility.SONG_STATUS_ONLINE, stored.status);
    }

    @Test
    public void savedStatePagesEndWithNull() {
        String descriptor = "DataBaseManagerTest";
        // Clears rows from earlier runs so the counts below see only these thirty.
        db.deleteSavedState(descriptor);
        db.beginBulkTransaction();
        for (int k = 0; k < 30; k++) {
            RootObject object = new RootObject();
            object.identity = k + 1;
            object.celltype = Utility.CELLTYPE_HEADERPLAY;
            object.saveInstanceStateIntoDataBase(descriptor, k + 1.0F, db);
        }
        db.successBulkTransaction();
        db.endBulkTransaction();

        Cursor page = db.getSavedStateList(descriptor, 0, 25);
        assertEquals(25, page.getCount());
        page.moveToFirst();
        assertEquals(1, page.getInt(page.getColumnIndex("identity")));
        page.close();
        // Offset 25 with limit 25 leaves rows 26 to 30, five in all; offset 50 is past the end and
        // must give null rather than an empty cursor.
        page = db.getSavedStateList(descriptor, 25, 25);
        assertEquals(5, page.getCount());
        page.close();
        assertNull(db.getSavedStateList(descriptor, 50, 25));
    }
}
