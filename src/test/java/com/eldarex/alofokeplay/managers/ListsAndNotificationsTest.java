/*
 * Drives the app's playlist menu, add-to-playlist, share, push messaging, notifications screen and
 * sync flows under Robolectric, and checks both what the screens show and what reached the music
 * server in the same process. The server's state is read by reflection from the static service
 * field of MusicServer, because the app has no call that reads it back. Each test signs a user in,
 * seeds the local database through DataBaseManager, then builds activities or fragments and acts
 * on their views. Work that runs off the main thread is awaited with waitUntil polling. idle()
 * drains the paused main looper so that posted UI work runs before the next assertion.
 */
package com.eldarex.alofokeplay.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.eldarex.alofokeplay.HostedAppTest;
import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.activities.ActivityAddToPlaylist;
import com.eldarex.alofokeplay.activities.ActivityMain;
import com.eldarex.alofokeplay.activities.ActivityPlaylistEditor;
import com.eldarex.alofokeplay.fragments.FragmentNotifications;
import com.eldarex.alofokeplay.fragments.FragmentPlaylist;
import com.eldarex.alofokeplay.services.EldarexMessagingService;
import com.eldarex.alofokeplay.utilities.CollectionObject;
import com.eldarex.alofokeplay.utilities.DataBaseManager;
import com.eldarex.alofokeplay.utilities.NotificationObject;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import musicserver.MusicServer;

/**
 * Playlists, adding to them, sharing, push messages, the notifications screen and the sync,
 * against the music server stand-in on 127.0.0.1.
 */
public class ListsAndNotificationsTest extends HostedAppTest {

    private DataBaseManager db() {
        return Utility.getDataBaseInstance(app);
    }

    /**
     * Builds a minimal song with only the song cell type, a title and an identity, which is enough
     * for saveList and for identities().
     */
    private static SongObject song(int identity, String title) {
        SongObject song = new SongObject(Utility.CELLTYPE_SONGOBJECT, title);
        song.identity = identity;
        return song;
    }

    private static ArrayList<SongObject> songs(SongObject... songs) {
        return new ArrayList<>(Arrays.asList(songs));
    }

    /**
     * Reads the lists again from the database on every call, so waitUntil lambdas see later
     * writes. Lists are matched by reference, and the result is null when no list matches or when
     * listsFromDataBase returns null with no lists stored.
     */
    private CollectionObject localList(String reference) {
        ArrayList<CollectionObject> lists = db().listsFromDataBase(app);
        for (int i = 0; lists != null && i < lists.size(); i++) {
            if (lists.get(i).reference.equals(reference)) {
                return lists.get(i);
            }
        }
        return null;
    }

    private static String identities(List<? extends RootObject> objects) {
        // Joins the identities with commas and no leading separator. For example, two songs 5013
        // and 5020 give "5013,5020", and an empty list gives "".
        StringBuilder text = new StringBuilder();
        for (RootObject object : objects) {
            text.append(text.length() > 0 ? "," : "").append(object.identity);
        }
        return text.toString();
    }

    /** The rows of a list with that cell type. */
    private static ArrayList<RootObject> rows(ListView listView, String celltype) {
        // Keeps adapter order and returns an empty list while the ListView has no adapter, so
        // callers can poll the size before the screen has loaded.
        ArrayList<RootObject> rows = new ArrayList<>();
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // The cast assumes every adapter item is a RootObject; a cell type must match exactly.
            if (((RootObject) adapter.getItem(i)).celltype.equals(celltype)) {
                rows.add((RootObject) adapter.getItem(i));
            }
        }
        return rows;
    }

    /**
     * Compares by reference (==), not equals, so the row must be the very object the adapter
     * holds, such as one returned by rows(). The result is -1 when the adapter no longer holds it.
     */
    private static int position(ListView listView, RootObject row) {
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (listView.getAdapter().getItem(i) == row) {
                return i;
            }
        }
        return -1;
    }

    private static View rowView(ListView listView, RootObject row) {
        // getChildAt indexes only the laid-out children, so the adapter position is shifted by the
        // first visible position. A row scrolled out of view gives null.
        return listView.getChildAt(position(listView, row) - listView.getFirstVisiblePosition());
    }

    /** The playlists page, shown. */
    private static FragmentPlaylist playlistsPage(ActivityMain main) {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(3, false);
        // After jumping to pager item 3 without animation, idling lets the pager add that page's
        // fragment and build its view before the fragments are searched.
        idle();
        FragmentPlaylist fragment = null;
        // Keeps the last FragmentPlaylist found among the manager's fragments; the result is null
        // if there is none.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            fragment = page instanceof FragmentPlaylist ? (FragmentPlaylist) page : fragment;
        }
        return fragment;
    }

    private static void idle() {
        // Runs every task queued on the paused main looper up to the current clock time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // What the server stand-in or a screen keeps, read from its fields: the app has no call that reads these back.
    @SuppressWarnings("unchecked")
    private static <T> T field(Object of, String name) {
        try {
            // A Class argument means a static field, read with a null receiver; otherwise the
            // field is looked up on the object's runtime class. getDeclaredField searches only
            // that exact class, so a field declared on a superclass fails as an AssertionError.
            Field field = (of instanceof Class ? (Class<?>) of : of.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            // The cast to T is unchecked, so a wrong expected type surfaces only where the caller
            // uses the value.
            return (T) field.get(of instanceof Class ? null : of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object serverUser(String userId) {
        // The server keeps its users in a map keyed by Integer, so the string id is parsed first;
        // a non-numeric id throws NumberFormatException.
        Map<Integer, Object> users = field(field(MusicServer.class, "service"), "users");
        return users.get(Integer.valueOf(userId));
    }

    /** The user's lists on the server: reference -> "name: tracks". */
    private static Map<String, String> serverLists(String userId) {
        // Each entry reads like "lista-1" -> "Merengue de siempre: [5001, 5003]", with the tracks
        // rendered by their own toString. The map is a HashMap, so its string form has a fixed
        // order only when it holds one entry.
        Map<String, String> lists = new HashMap<>();
        Map<String, Object> playlists = field(serverUser(userId), "playlists");
        for (Map.Entry<String, Object> list : playlists.entrySet()) {
            lists.put(list.getKey(), field(list.getValue(), "name") + ": " + field(list.getValue(), "tracks"));
        }
        return lists;
    }

    private static String serverNotificationStatus(int identity) {
        List<Object> notifications = field(field(MusicServer.class, "service"), "notifications");
        for (Object notification : notifications) {
            // The field comes back as Object and is unboxed by the int cast; a non-Integer value
            // would throw ClassCastException.
            if ((int) field(notification, "identity") == identity) {
                return field(notification, "status");
            }
        }
        return null;
    }

    /** The song's counters as the player shows them (listened, downloaded, likes, addlists, shares). */
    private SongObject interactions(int songId) {
        // Takes the first element of the result as the song's counters, so callers compare the
        // counters before and after an action.
        return (SongObject) Utility.DataFromSongInteractions(app, songId, 0, 0).get(0);
    }

    /** Long-presses the row and picks the item at that position of the context menu it opens. */
    private static void chooseFromContextMenu(ListView listView, RootObject row, int position) {
        // assertTrue fails the test if the long press was not handled. The latest dialog is then
        // the context menu, and its item is chosen by position; idle runs the chosen action.
        assertTrue(rowView(listView, row).performLongClick());
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(position);
        idle();
    }

    /** Opens the main screen, plays the first song of Recents and returns the player's list with its cover row. */
    private ListView playFirstRecentSong(ActivityMain main) {
        // The first fragment of the main screen is taken as Recents. Its row 1 is clicked, so the
        // wait asks for at least two rows.
        Fragment recents = main.getSupportFragmentManager().getFragments().get(0);
        ListView list = recents.getView().findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        shadowOf(list).performItemClick(1);
        // Delivers the play command queued for the player service, so the chosen song starts.
        runServiceCommands();
        // The player's list is looked up from the parent of the media player layout, not from the
        // activity root.
        ListView player = ((View) main.findViewById(R.id.relativeLayoutMediaPlayer).getParent()).findViewById(R.id.listView);
        // Waits until row 0 is the cover row and at least one child is laid out, so callers can
        // take getChildAt(0) as the cover view with its buttons.
        waitUntil(() -> player.getAdapter() != null && player.getAdapter().getCount() > 1 && player.getChildCount() > 0
                && ((RootObject) player.getAdapter().getItem(0)).celltype.equals(Utility.CELLTYPE_COVERSONG));
        return player;
    }

    @Test
    public void playlistMenuPlaysAndDeletesAListOnTheServerToo() {
        String user = signIn("listas");
        db().saveList(app, "lista-9", "Favoritas", songs(song(5001, "Noche en el Cibao"), song(5002, "Tambora y Güira")));
        // Stores the result of DataFromSyncList as the list's identity. The final wait requires
        // serverLists to become empty, so the server must hold the list before the delete.
        db().updateListWithIdentity(Utility.DataFromSyncList(user, "lista-9", "Favoritas", "5001,5002"));

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView lists = playlistsPage(main).getView().findViewById(R.id.listView);
        RootObject tile = rows(lists, Utility.CELLTYPE_PLAYLIST).get(0);
        assertEquals("Favoritas", tile.title);

        // 1: play the list.
        chooseFromContextMenu(lists, tile, 0);
        // Context item 0 queues playback of the list; running the service command makes its first
        // song, 5001, the current one.
        runServiceCommands();
        assertEquals("5001", Utility.getSharedPreference(app, Utility.PLAYER_SONGIDENTITY));

        // 3: delete it, once confirmed; the sync that follows deletes it on the server.
        chooseFromContextMenu(lists, tile, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the delete confirmed by the positive button. listsFromDataBase then returns null,
        // because no list remains.
        idle();
        assertTrue(rows(lists, Utility.CELLTYPE_PLAYLIST).isEmpty());
        assertNull(db().listsFromDataBase(app));
        assertEquals(main.getString(R.string.list_delete_confirmation, "Favoritas"), ShadowToast.getTextOfLatestToast());
        // The sync deletes the list on the server first and then empties the queue.
        waitUntil(() -> serverLists(user).isEmpty() && Utility.getSharedPreference(app, Utility.SYNC_PLAYLIST_DELETEQUEUE).isEmpty());
    }

    @Test
    public void aRowThatShowedTilesShowsTheCoverOfAOneSongList() {
        signIn("listas");
        // Two lists, one with two songs and one with a single song, let one row view be bound
        // first for the one and then for the other.
        db().saveList(app, "lista-2", "Dos", songs(song(5001, "Noche en el Cibao"), song(5002, "Tambora y Güira")));
        db().saveList(app, "lista-1", "Una", songs(song(5003, "Corazón de Acordeón")));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView lists = playlistsPage(main).getView().findViewById(R.id.listView);
        ArrayList<RootObject> tiles = rows(lists, Utility.CELLTYPE_PLAYLIST);
        // The page's tile order is not asserted, so the two-song and one-song tiles are told apart
        // by title.
        RootObject two = tiles.get(0).title.equals("Dos") ? tiles.get(0) : tiles.get(1);
        RootObject one = tiles.get(0) == two ? tiles.get(1) : tiles.get(0);

        // The row drawn for the list of two is drawn again for the list of one, as a scrolled list does.
        View row = lists.getAdapter().getView(position(lists, two), null, lists);
        // Passing the row built for the two-song list as the recycled view makes the adapter
        // rebind it. The asserts need the one-song binding to set the second image back to
        // INVISIBLE, rather than keep the visibility left from the earlier binding.
        row = lists.getAdapter().getView(position(lists, one), row, lists);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewControl).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageViewControl1).getVisibility());
    }

    @Test
    public void thePlaylistsPageWhoseViewIsMadeAgainShowsTheLists() {
        signIn("listas");
        db().saveList(app, "lista-9", "Favoritas", songs(song(5001, "Noche en el Cibao")));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Fragment lists = playlistsPage(main);
        // The page is kept while its view is taken down and made again, as a pager may do.
        main.getSupportFragmentManager().beginTransaction().detach(lists).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(lists).commitNow();
        // After attach the page builds its view again; the asserted title shows the new list is
        // filled, not left empty.
        assertEquals("Favoritas", rows(lists.getView().findViewById(R.id.listView), Utility.CELLTYPE_PLAYLIST).get(0).title);
    }

    @Test
    public void addToPlaylistFromTheCoverAppendsTheSongAndAsksBeforeADuplicate() {
        signIn("agregar");
        db().saveList(app, "lista-7", "Favoritas", songs(song(5013, "Timbal y Trombón")));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView player = playFirstRecentSong(main);
        SongObject playing = (SongObject) player.getAdapter().getItem(0);
        // The server-side counter is read before the add, so the later wait can expect exactly one
        // more.
        int addlists = interactions(playing.identity).addlists;

        player.getChildAt(0).findViewById(R.id.imageButtonAddList).performClick();
        // The button's intent is only recorded under Robolectric, so the activity is built from
        // the captured intent.
        Intent request = waitForStartedActivity(ActivityAddToPlaylist.class);
        ActivityAddToPlaylist addToPlaylist = Robolectric.buildActivity(ActivityAddToPlaylist.class, request).setup().get();
        ListView lists = addToPlaylist.findViewById(R.id.listView);
        // Row 0 is the only saved list, "Favoritas", the one made just above.
        shadowOf(lists).performItemClick(0);
        assertTrue(addToPlaylist.isFinishing());
        assertEquals(addToPlaylist.getString(R.string.list_save_confirmation, playing.title, "Favoritas"), ShadowToast.getTextOfLatestToast());
        // The playing song is appended after the existing song 5013.
        assertEquals("5013," + playing.identity, identities(localList("lista-7").objects));
        // After a local edit the list's subtext is SONG_STATUS_OFFLINE; the sync test later waits
        // for SONG_STATUS_ONLINE after the upload.
        assertEquals(Utility.SONG_STATUS_OFFLINE, localList("lista-7").subtext);
        waitUntil(() -> interactions(playing.identity).addlists == addlists + 1);

        // The same song again: only once confirmed.
        addToPlaylist = Robolectric.buildActivity(ActivityAddToPlaylist.class, request).setup().get();
        shadowOf((ListView) addToPlaylist.findViewById(R.id.listView)).performItemClick(0);
        // The activity stays open because a confirmation dialog is shown instead of saving.
        assertFalse(addToPlaylist.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(addToPlaylist.isFinishing());
        // Once confirmed, the duplicate is appended, so the song's identity appears twice.
        assertEquals("5013," + playing.identity + "," + playing.identity, identities(localList("lista-7").objects));
    }

    @Test
    public void shareFromTheCoverSendsTheWebPlayerLinkAndCountsTheShare() {
        signIn("compartir");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView player = playFirstRecentSong(main);
        SongObject playing = (SongObject) player.getAdapter().getItem(0);
        int shares = interactions(playing.identity).shares;

        player.getChildAt(0).findViewById(R.id.imageButtonShare).performClick();
        Intent chooser;
        // Skips any other activity starts that are queued until a chooser turns up. The loop ends
        // with null if none was started, which the next assertion catches.
        do {
            chooser = shadowOf(app).getNextStartedActivity();
        } while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        assertNotNull(chooser);
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The web player takes the song from the URL-safe Base64 of "media:<id>".
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(("media:" + playing.identity).getBytes());
        assertEquals("https://player.musicapp.example/?media=" + token, send.getStringExtra(Intent.EXTRA_TEXT));
        waitUntil(() -> interactions(playing.identity).shares == shares + 1);
    }

    @Test
    public void theTokenIsRegisteredAndPushedMessagesAreShownStoredAndCounted() {
        String user = signIn("push");
        EldarexMessagingService messaging = Robolectric.buildService(EldarexMessagingService.class).create().get();
        // The new token is stored in preferences and registered on the server as a device, keyed
        // by the token and tied to the signed-in user.
        messaging.onNewToken("token-push-1");
        assertEquals("token-push-1", Utility.getSharedPreference(app, Utility.PREFERENCES_DATA_DEVICETOKEN));
        Map<String, Object> devices = field(field(MusicServer.class, "service"), "devices");
        assertEquals(user, field(devices.get("token-push-1"), "userId"));

        // Following Marisol Peña makes the server tell of her newest song.
        Utility.DataFromFollow(app, user, 12, "insert");
        // Keeps the identity of the last FOLLOWSONG notification among the user's new ones, or 0
        // if none came; the pushed payload below must name it.
        int songNotification = 0;
        for (NotificationObject notification : Utility.DataFromUserNewNotifications(app)) {
            songNotification = notification.type.equals(Utility.NOTIFICATION_TYPE_FOLLOWSONG) ? notification.identity : songNotification;
        }
        // The payload carries the type, the song, the server's notification id and the followed
        // artist, as a push from the server would.
        Map<String, String> data = new HashMap<>();
        data.put("type", Utility.NOTIFICATION_TYPE_FOLLOWSONG);
        data.put("song-id", "5020");
        data.put("notification_id", String.valueOf(songNotification));
        data.put("follows-id", "12");
        messaging.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The system notification is posted under the song's identity, 5020, not the server's
        // notification id.
        Notification shown = shadowOf(manager).getNotification(5020);
        assertEquals(app.getString(R.string.notification_followsong_text_single, "Marisol Peña"), shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification hands the stored NotificationObject to its target through the
        // saved intent's "notification" extra.
        NotificationObject tapped = shadowOf(shown.contentIntent).getSavedIntent().getParcelableExtra("notification");
        assertEquals(5020, tapped.songObject.identity);
        assertTrue(db().existNotification(songNotification));
        // Receiving the push both stores the notification locally and reports it to the server as
        // "received".
        assertEquals("received", serverNotificationStatus(songNotification));

        // A message replaces the last message shown.
        String[] messages = {"Nuevo estreno", "Otro estreno"};
        // Two broadcasts with ids 801 and 802 are both posted under
        // NOTIFICATION_IDENTITY_BROADCAST, so the second replaces the first.
        for (int i = 0; i < messages.length; i++) {
            data.clear();
            data.put("type", Utility.NOTIFICATION_TYPE_BROADCAST);
            data.put("notification_id", String.valueOf(801 + i));
            data.put("message", messages[i]);
            messaging.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
        }
        // Two system notifications remain: the song notification and the one broadcast slot.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        assertEquals("Otro estreno", shadowOf(manager).getNotification(Utility.NOTIFICATION_IDENTITY_BROADCAST).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Utility.BOOLEAN_TRUE, Utility.getSharedPreference(app, Utility.PREFERENCES_DATA_NEWNOTIFICATIONS));
        // The unread count is "3", one for the song message and one for each of the two
        // broadcasts.
        assertEquals("3", Utility.getSharedPreference(app, Utility.PREFERENCES_DATA_NEWNOTIFICATIONSCOUNT));
    }

    @Test
    public void notificationsScreenShowsTheServersNotificationsEachOnceAndDeletesThere() {
        String user = signIn("avisos");  // the server greets a new user with a message
        // The flag is set first, so the assertion below shows that opening the screen clears it.
        Utility.setSharedPreference(app, Utility.PREFERENCES_DATA_NEWNOTIFICATIONS, Utility.BOOLEAN_TRUE);
        // A plain FragmentActivity hosts the fragment in the content view, so the screen is tested
        // without the main activity.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentNotifications fragment = new FragmentNotifications();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.getView().findViewById(R.id.listView);

        // A batch with no song notification: its message is stored and shown.
        waitUntil(() -> rows(list, Utility.CELLTYPE_NOTIFICATION_BROADCAST).size() == 1);
        assertEquals(Utility.BOOLEAN_FALSE, Utility.getSharedPreference(app, Utility.PREFERENCES_DATA_NEWNOTIFICATIONS));

        // A batch with two song notifications and the message again: each is shown once.
        Utility.DataFromFollow(app, user, 12, "insert");
        Utility.DataFromFollow(app, user, 13, "insert");
        // Pausing and resuming the host makes the screen load again and pick up the two new follow
        // notifications.
        host.pause().stop().start().resume();
        waitUntil(() -> rows(list, Utility.CELLTYPE_NOTIFICATION_SONG).size() == 2);
        assertEquals(1, rows(list, Utility.CELLTYPE_NOTIFICATION_BROADCAST).size());
        NotificationObject marisol = null;
        for (RootObject row : rows(list, Utility.CELLTYPE_NOTIFICATION_SONG)) {
            // Picks the song row whose song is 5020; the title check below fails with a
            // NullPointerException if no such row exists.
            marisol = ((NotificationObject) row).songObject.identity == 5020 ? (NotificationObject) row : marisol;
        }
        assertEquals(app.getString(R.string.notification_followsong_text_single, "Marisol Peña"), marisol.title);

        // A tap plays the song; the server hears of it.
        shadowOf(list).performItemClick(position(list, marisol));
        runServiceCommands();
        assertEquals("5020", Utility.getSharedPreference(app, Utility.PLAYER_SONGIDENTITY));
        // The lambda needs an effectively final copy, since marisol is reassigned in the loop
        // above.
        int tapped = marisol.identity;
        waitUntil(() -> "clicked".equals(serverNotificationStatus(tapped)));

        // Deleting the message deletes it on the server: it does not come back.
        RootObject message = rows(list, Utility.CELLTYPE_NOTIFICATION_BROADCAST).get(0);
        // The row's edit action deletes the notification, removing the row at once and then
        // telling the server.
        rowView(list, message).findViewById(R.id.imageViewEditAction).performClick();
        assertTrue(rows(list, Utility.CELLTYPE_NOTIFICATION_BROADCAST).isEmpty());
        waitUntil(() -> "deleted".equals(serverNotificationStatus(message.identity)));
        // After the reload the deleted message stays away, while both song notifications come
        // back.
        host.pause().stop().start().resume();
        waitUntil(() -> rows(list, Utility.CELLTYPE_NOTIFICATION_SONG).size() == 2);
        assertTrue(rows(list, Utility.CELLTYPE_NOTIFICATION_BROADCAST).isEmpty());
    }

    /** Opens the notifications screen on its own host, with the server's greeting shown. */
    private FragmentNotifications openNotifications() {
        // Signing in as "avisos" gives the user the server's greeting, so the screen opens with
        // one broadcast row.
        signIn("avisos");
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentNotifications fragment = new FragmentNotifications();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.getView().findViewById(R.id.listView);
        waitUntil(() -> rows(list, Utility.CELLTYPE_NOTIFICATION_BROADCAST).size() == 1);
        return fragment;
    }

    @Test
    public void theNotificationsScreenChangesItsRowsOnlyWhenItShowsThem() {
        FragmentNotifications fragment = openNotifications();
        ListView list = fragment.getView().findViewById(R.id.listView);
        // Stores a second broadcast directly in the database, so only a reload can bring it to the
        // screen.
        db().insertNotification(907, "2026-12-17 10:00:00", Utility.NOTIFICATION_TYPE_BROADCAST, "Otro aviso", 0, 0);
        // The stored rows are read on this thread; what they bring waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // sendBroadcastSync calls the receiver before returning, so the next assertion sees the
        // fragment's state right after the reload starts.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("notificationReceived"));
        // At this point customFields holds one element, while the second broadcast row appears
        // only after the main looper runs.
        assertEquals(1, ((ArrayList<?>) field(fragment, "customFields")).size());
        waitUntil(() -> rows(list, Utility.CELLTYPE_NOTIFICATION_BROADCAST).size() == 2);
    }

    @Test
    public void theNotificationsScreenStartsNoSecondLoadWhileOneRuns() {
        FragmentNotifications fragment = openNotifications();
        ArrayList<Runnable> started = new ArrayList<>();
        // Started tasks are collected and never run, so the first load stays running through both
        // pulls.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        // The fragment's refresh listener is read from SwipeRefreshLayout's mListener field and
        // called directly, as a pull would.
        SwipeRefreshLayout.OnRefreshListener pull = field(fragment.getView().findViewById(R.id.swipeRefreshLayout), "mListener");
        pull.onRefresh();
        pull.onRefresh();
        assertEquals(1, started.size());
    }

    @Test
    public void aSongNotificationComesBackOnceAfterARestore() {
        NotificationObject notification = new NotificationObject(Utility.CELLTYPE_NOTIFICATION_SONG, "Nueva canción de Marisol Peña");
        notification.type = Utility.NOTIFICATION_TYPE_FOLLOWSONG;
        notification.identity = 905;
        notification.songObject = song(5020, "Última Bachata");
        ArrayList<Object> saved = new ArrayList<>();
        saved.add(notification);
        ArrayList<ArrayList<Object>> restored = new ArrayList<>();
        // The restored rows are handed to the callback, which collects them so the test can wait
        // for them.
        InstanceStateManager manager = new InstanceStateManager(app, "FragmentNotifications", restored::add);

        // As FragmentNotifications saves its rows on a rotation and its new instance reads them back.
        manager.saveInstanceStateIntoDataBase(saved);
        waitUntil(() -> {
            // getSavedStateList yields null until the rows are saved; a cursor that is returned is
            // closed so each poll does not leave it open.
            Cursor rows = db().getSavedStateList("FragmentNotifications", 0, 25);
            if (rows != null) {
                rows.close();
            }
            return rows != null;
        });
        manager.restoreInstanceStateFromDataBase();
        waitUntil(() -> !restored.isEmpty());

        // Exactly one row comes back after the restore, with its identity and nested song kept.
        assertEquals(1, restored.get(0).size());
        NotificationObject back = (NotificationObject) restored.get(0).get(0);
        assertEquals(905, back.identity);
        assertEquals(5020, back.songObject.identity);
    }

    @Test
    public void syncUploadsTheEditedListAndBringsTheServersLikesFollowsAndOptions() {
        String user = signIn("sync");
        db().saveList(app, "lista-1", "Merengue", songs(song(5001, "Noche en el Cibao"), song(5002, "Tambora y Güira"), song(5003, "Corazón de Acordeón")));
        // Both lists get identities before editing, and the server later holds only "lista-1"
        // under its reference.
        db().updateListWithIdentity("lista-1");
        db().saveList(app, "lista-2", "Bachata", songs(song(5004, "Luna de Santiago")));
        db().updateListWithIdentity("lista-2");

        // The editor renames the first list and drops its second song.
        CollectionObject merengue = localList("lista-1");
        // The editor gets only a RootObject with the list's identity, title, cell type and
        // reference, plus its songs.
        RootObject selectList = new RootObject();
        selectList.identity = merengue.identity;
        selectList.title = merengue.title;
        selectList.celltype = merengue.celltype;
        selectList.reference = merengue.reference;
        Intent edit = new Intent(app, ActivityPlaylistEditor.class).putExtra("selectList", selectList).putExtra("songObjects", merengue.objects);
        ActivityPlaylistEditor editor = Robolectric.buildActivity(ActivityPlaylistEditor.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.editTextTitle)).setText("Merengue de siempre");
        ((ListView) editor.findViewById(R.id.listView)).getChildAt(1).findViewById(R.id.imageViewEditAction).performClick();
        idle();
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue(editor.isFinishing());

        // What the server holds and this device lacks.
        Utility.DataFromOption(app, user, Utility.PREFERENCES_OPTIONS_FIRSTSCREEN, Utility.SCREEN_USER);
        // These calls change the server directly. Clearing the local likes and follows afterwards
        // leaves the sync as the only way they can come back.
        Utility.DataFromLike(app, user, 5004, "insert");
        Utility.DataFromFollow(app, user, 12, "insert");
        db().clearLikes();
        db().clearFollows();

        new SyncManager(app).syncWithServer();
        // The list's subtext turning SONG_STATUS_ONLINE shows the upload has finished, so the
        // server now holds the edited list.
        waitUntil(() -> Utility.SONG_STATUS_ONLINE.equals(localList("lista-1").subtext));
        // The server keeps only this one list, so the string form of the map is fixed: the new
        // name and the two songs that remain.
        assertEquals("{lista-1=Merengue de siempre: [5001, 5003]}", serverLists(user).toString());
        waitUntil(() -> db().ExistLike(5004) && db().ExistFollow(12));
        waitUntil(() -> Utility.SCREEN_USER.equals(Utility.getSharedPreference(app, Utility.PREFERENCES_OPTIONS_FIRSTSCREEN)));
    }
}
