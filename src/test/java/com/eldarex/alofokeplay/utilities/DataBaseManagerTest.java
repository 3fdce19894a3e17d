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
import java.util.ArrayList;
import java.util.Arrays;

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

    private String part(String content) throws Exception {
        File file = File.createTempFile("part", null, context.getCacheDir());
        FileOutputStream output = new FileOutputStream(file);
        output.write(content.getBytes());
        output.close();
        return file.getAbsolutePath();
    }

    private ArrayList<Integer> identities(ArrayList<SongObject> songs) {
        ArrayList<Integer> result = new ArrayList<>();
        for (SongObject song : songs) {
            result.add(song.identity);
        }
        return result;
    }

    @Test
    public void downloadSurvivesResaveAndDeleteKeepsTheSong() throws Exception {
        SongObject song = song(9101);
        song.saveSongToDataBase(context);
        String first = part("abc");
        String second = part("def");
        song.saveSongToDataBase(context, (first + ";;" + second).getBytes());

        // Saved again as a list or the queue does: no media, no date.
        song.title = "Tema nuevo";
        song.status = Utility.SONG_STATUS_ONLINE;
        song.saveSongToDataBaseWithoutDate(context);

        SongObject stored = new SongObject();
        stored.loadFromDataBase(context, 9101);
        assertEquals("Tema nuevo", stored.title);
        assertEquals(Utility.SONG_STATUS_OFFLINE, stored.status);
        assertArrayEquals("abcdef".getBytes(), db.mediaFromSongWithIdentity(9101));

        boolean recent = false;
        Cursor recents = db.getRecentsSongs();
        while (recents.moveToNext()) {
            recent |= recents.getInt(4) == 9101;
        }
        recents.close();
        assertTrue(recent);

        db.DeleteSongWithIdentity(9101);
        assertNull(db.dataFromSongWithIdentity(9101));
        assertFalse(new File(first).exists() || new File(second).exists());
        stored = new SongObject();
        stored.loadFromDataBase(context, 9101);
        assertEquals("Tema nuevo", stored.title);
        assertEquals(Utility.SONG_STATUS_ONLINE, stored.status);
    }

    @Test
    public void listsKeepSongOrderAndQueueTheirDeletion() {
        db.deleteAllLists();
        assertNull(db.listsFromDataBase(context));

        db.saveList(context, "lista-1", "Mi lista", new ArrayList<>(Arrays.asList(song(9202), song(9201))));
        db.updateListWithIdentity("lista-1");
        db.insertListSongRelated("lista-1", 9202, 2);

        ArrayList<CollectionObject> lists = db.listsFromDataBase(context);
        assertEquals(1, lists.size());
        assertEquals("Mi lista", lists.get(0).title);
        assertEquals(Utility.SONG_STATUS_OFFLINE, lists.get(0).subtext);
        assertEquals(Arrays.asList(9202, 9201, 9202), identities(lists.get(0).objects));

        db.deleteListWithIdentity(context, "lista-1");
        assertNull(db.listsFromDataBase(context));
        assertEquals("lista-1", Utility.getSharedPreference(context, Utility.SYNC_PLAYLIST_DELETEQUEUE));
    }

    @Test
    public void savedStatePagesEndWithNull() {
        String descriptor = "DataBaseManagerTest";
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
        page = db.getSavedStateList(descriptor, 25, 25);
        assertEquals(5, page.getCount());
        page.close();
        assertNull(db.getSavedStateList(descriptor, 50, 25));
    }

    @Test
    public void playQueueRoundTrip() {
        ArrayList<SongObject> previous = new ArrayList<>(Arrays.asList(song(9302), song(9303)));
        ArrayList<SongObject> next = new ArrayList<>(Arrays.asList(song(9304), song(9305)));
        ArrayList<SongObject> follow = new ArrayList<>(Arrays.asList(song(9306)));
        db.saveCurrentPlaylist(context, song(9301), previous, next, follow);

        // Rebuilt as PlayerService.loadPlaylistFromDataBase does.
        int current = 0;
        ArrayList<SongObject> loadedPrevious = new ArrayList<>();
        ArrayList<SongObject> loadedNext = new ArrayList<>();
        ArrayList<SongObject> loadedFollow = new ArrayList<>();
        Cursor cursor = db.currentPlaylist();
        while (cursor.moveToNext()) {
            SongObject song = new SongObject();
            song.loadFromDataBase(context, cursor.getInt(0));
            String type = cursor.getString(1);
            if (type.equals("current")) {
                current = cursor.getInt(0);
            } else if (type.equals("previous")) {
                loadedPrevious.add(0, song);
            } else if (type.equals("next")) {
                loadedNext.add(song);
            } else if (type.equals("follow")) {
                loadedFollow.add(song);
            }
        }
        cursor.close();

        assertEquals(9301, current);
        assertEquals(Arrays.asList(9302, 9303), identities(loadedPrevious));
        assertEquals(Arrays.asList(9304, 9305), identities(loadedNext));
        assertEquals(Arrays.asList(9306), identities(loadedFollow));
        assertEquals("Tema 9305", loadedNext.get(1).title);
    }
}
