/*
 * Exercises ActivityPlaylistEditor from both of its callers: ActivityAddToPlaylist creating a list
 * around one song, and FragmentPlaylist editing a saved list by renaming it, adding a song found
 * through ActivitySearch, dragging a row and removing one. The helpers act as a device would,
 * finding a playlist row by title, clicking rows by adapter position, sending raw touch events to
 * a DynamicListView's move handle and passing each result back to its caller. Every save is
 * checked through the caller's own list afterwards, by the song ids of the CollectionObject in
 * order and by its offline subtext.
 */
package com.eldarex.alofokeplay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import com.eldarex.alofokeplay.HostedAppTest;
import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.fragments.FragmentPlaylist;
import com.eldarex.alofokeplay.utilities.CollectionObject;
import com.eldarex.alofokeplay.utilities.DynamicListView;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

public class ActivityPlaylistEditorTest extends HostedAppTest {

    private static SongObject song(int identity, String title) {
        // Only the celltype, title and identity are set; the checks compare songs by identity
        // alone.
        SongObject song = new SongObject(Utility.CELLTYPE_SONGOBJECT, title);
        song.identity = identity;
        return song;
    }

    private static ArrayList<Integer> identities(ArrayList<SongObject> songs) {
        // Keeps list order, so toString gives a comparable string such as "[5002, 5001, 5004]".
        ArrayList<Integer> result = new ArrayList<>();
        for (SongObject song : songs) {
            result.add(song.identity);
        }
        return result;
    }

    /** The position of the playlist row with that title, or -1. */
    private static int listPosition(ListView listView, String title) {
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            RootObject row = (RootObject) adapter.getItem(i);
            // Both celltype and title must match, so a song row with the same title is not taken
            // for the playlist.
            if (row.celltype.equals(Utility.CELLTYPE_PLAYLIST) && row.title.equals(title)) {
                return i;
            }
        }
        return -1;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the editor with the intent its caller sent. */
    private static ActivityPlaylistEditor openEditor(ShadowActivity.IntentForResult request) {
        // A caller could start a different screen for result, so the component is checked before
        // the editor is built.
        assertEquals(ActivityPlaylistEditor.class.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityPlaylistEditor.class, request.intent).setup().get();
    }

    private static void save(ActivityPlaylistEditor editor, Activity caller, Intent request) {
        // Saving must finish the editor; its result code and intent then go to the caller together
        // with the caller's own request intent.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue(editor.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // The caller updates its list when it receives the result; idling runs that work before
        // the checks.
        idle();
    }

    /**
     * Depth-first through the view tree, returning the first SearchView found, so its place in the
     * layout does not matter.
     */
    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(ListView listView, int position) {
        // performItemClick needs the row's child view, and ListView numbers its children from the
        // first visible row: position 5 with first visible 2 is child 3.
        listView.performItemClick(listView.getChildAt(position - listView.getFirstVisiblePosition()), position, 0);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at that point in the list's coordinates, with no modifier keys;
        // recycle returns it to the pool once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the row at position by its move handle below the row after it. */
    private static void dragDown(DynamicListView listView, int position) {
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = row.findViewById(R.id.imageViewMove);
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        // The handle's rectangle is turned into the list's coordinates, since the list receives
        // the touches and hit-tests them.
        listView.offsetDescendantRectToMyCoords(handle, rect);
        float x = rect.centerX();
        float y = rect.centerY();
        touch(listView, MotionEvent.ACTION_DOWN, x, y);
        // 1.2 row heights is more than one row, so the dragged row passes the next row only:
        // dragging 5001 in 5001, 5002, 5003, 5004 gives 5002, 5001, 5003, 5004.
        touch(listView, MotionEvent.ACTION_MOVE, x, y + row.getHeight() * 1.2f);
        touch(listView, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.2f);
        idle();
    }

    @Test
    public void listCreatedFromAddToPlaylistKeepsItsSong() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, ActivityAddToPlaylist.class).putExtra("selectSong", song(5004, "Luna de Santiago"));
        ActivityAddToPlaylist addToPlaylist = Robolectric.buildActivity(ActivityAddToPlaylist.class, intent).setup().get();

        // In ActivityAddToPlaylist, the add action asks for a new list and opens the editor with
        // the selected song in it.
        shadowOf(addToPlaylist).clickMenuItem(R.id.action_add);
        ShadowActivity.IntentForResult request = shadowOf(addToPlaylist).getNextStartedActivityForResult();
        assertEquals(Utility.ACTIVITY_RESULT_IDENTITY_PLAYLISTEDITOR, request.requestCode);
        ActivityPlaylistEditor editor = openEditor(request);
        // A new list starts with the one song passed as "selectSong".
        assertEquals(1, ((ListView) editor.findViewById(R.id.listView)).getAdapter().getCount());

        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("Para el carro");
        save(editor, addToPlaylist, request.intent);

        ListView lists = addToPlaylist.findViewById(R.id.listView);
        CollectionObject list = (CollectionObject) lists.getAdapter().getItem(listPosition(lists, "Para el carro"));
        assertEquals("[5004]", identities(list.objects).toString());
        // The saved list holds only 5004, and its subtext is the offline status.
        assertEquals(Utility.SONG_STATUS_OFFLINE, list.subtext);
    }

    @Test
    public void listRenamedExtendedReorderedAndTrimmedShowsSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<SongObject> songs = new ArrayList<>();
        songs.add(song(5001, "Noche en el Cibao"));
        songs.add(song(5002, "Tambora y Güira"));
        songs.add(song(5003, "Corazón de Acordeón"));
        Utility.getDataBaseInstance(context).saveList(context, "lista-1", "Merengue", songs);
        Utility.getDataBaseInstance(context).updateListWithIdentity("lista-1");

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentPlaylist fragment = new FragmentPlaylist();
        // A plain FragmentActivity hosts FragmentPlaylist; commitNow creates the fragment's view
        // at once so the list can be read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView playlists = fragment.getView().findViewById(R.id.listView);
        // Tapping the playlist row makes the host start the editor for result.
        click(playlists, listPosition(playlists, "Merengue"));
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        ActivityPlaylistEditor editor = openEditor(request);
        EditText title = editor.findViewById(R.id.editTextTitle);
        assertEquals("Merengue", title.getText().toString());
        title.setText("Merengue de siempre");

        // Add "Luna de Santiago" through the search screen.
        shadowOf(editor).clickMenuItem(R.id.action_add);
        // The editor's add action opens ActivitySearch for a result.
        ShadowActivity.IntentForResult searchRequest = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ActivitySearch.class.getName(), searchRequest.intent.getComponent().getClassName());
        ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class, searchRequest.intent).setup().get();
        idle();
        ListView results = search.findViewById(R.id.listView);
        // The query goes through the search field; the results come from the server stand-in.
        findSearchView(search.getWindow().getDecorView()).setQuery("Luna", false);
        int found = -1;
        // Polls up to 100 times, sleeping 50 ms each time, about five seconds, so the server's
        // answer can arrive and be shown before 5004 is looked for.
        for (int wait = 0; wait < 100 && found < 0; wait++) {
            Thread.sleep(50);
            idle();
            for (int i = 0; results.getAdapter() != null && i < results.getAdapter().getCount(); i++) {
                RootObject row = (RootObject) results.getAdapter().getItem(i);
                if (row.celltype.equals(Utility.CELLTYPE_SONGOBJECT) && row.identity == 5004) {
                    found = i;
                }
            }
        }
        click(results, found);
        // Back is sent as a key event so the search screen finishes with the song it picked as its
        // result.
        search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(editor).receiveResult(searchRequest.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idle();

        // 5001, 5002, 5003, 5004: move the first song down one place, then remove 5003.
        DynamicListView listView = editor.findViewById(R.id.listView);
        // The three saved songs plus 5004 from the search.
        assertEquals(4, listView.getAdapter().getCount());
        dragDown(listView, 0);
        View row = listView.getChildAt(2 - listView.getFirstVisiblePosition());
        // After the drag the order is 5002, 5001, 5003, 5004, so position 2 still holds 5003.
        assertEquals(5003, ((RootObject) listView.getAdapter().getItem(2)).identity);
        // The row's edit action removes the song, leaving 5002, 5001, 5004.
        row.findViewById(R.id.imageViewEditAction).performClick();
        idle();

        save(editor, host, request.intent);

        // The rename replaces the list rather than adding a second one, so the old title is gone.
        assertEquals(-1, listPosition(playlists, "Merengue"));
        CollectionObject list = (CollectionObject) playlists.getAdapter().getItem(listPosition(playlists, "Merengue de siempre"));
        assertEquals("[5002, 5001, 5004]", identities(list.objects).toString());
        assertEquals(Utility.SONG_STATUS_OFFLINE, list.subtext);
    }
}
