/*
 * Exercises the library features of ActivityMain under Robolectric: signing in, playing, liking,
 * following, downloading, and reading the rows that the user, likes, follows, downloads and
 * history screens build. Helpers read adapter items as RootObject rows and flatten them into
 * strings, so assertions compare whole lists at once. The controller and main fields are set by
 * openMain, and the top, message and nextCommand helpers read them, so every test first calls
 * openMain or a helper built on it (play, openLikes, openHistory). Many tests replace the
 * AsyncTask executor with ShadowPausedAsyncTask.overrideExecutor, running tasks inline, collecting
 * them, or stacking them, to decide exactly when background loads run relative to the main looper.
 */
package com.eldarex.alofokeplay.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eldarex.alofokeplay.HostedAppTest;
import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.activities.ActivityMain;
import com.eldarex.alofokeplay.services.PlayerService;
import com.eldarex.alofokeplay.utilities.AlofokePlayApplication;
import com.eldarex.alofokeplay.utilities.ArtistObject;
import com.eldarex.alofokeplay.utilities.MusicDownloader;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;

import musicserver.MusicServer;

/**
 * The library jobs: "My music", likes, follows, downloads and the download history, through ActivityMain
 * and the screens it opens, against the music server stand-in.
 */
public class LibraryTest extends HostedAppTest {

    /**
     * Set by openMain and kept so a test can drive the activity's lifecycle itself, as the
     * pull-then-close test does with pause, stop and destroy.
     */
    private ActivityController<ActivityMain> controller;
    /**
     * The activity built by openMain; it stays null until openMain runs.
     */
    private ActivityMain main;

    /** Signs in and opens the main screen on the given first page. */
    private void openMain(String firstScreen) {
        signIn("Ana");
        // The preference must be stored before setup(), because setup runs create, start and
        // resume, and that is when the activity picks the page it shows first.
        Utility.setSharedPreference(app, Utility.PREFERENCES_OPTIONS_FIRSTSCREEN, firstScreen);
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
    }

    /** My music, once its rows are in. */
    private Fragment myMusic() {
        // Takes the first FragmentUser among the manager's fragments; get() throws if the user
        // page is not there, and that fails the test.
        Fragment user = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentUser).findFirst().get();
        // A user cover row with identity 1 appears only once the page has built its rows, so
        // waiting for it means the list is filled.
        waitForRow(user.getView().findViewById(R.id.listView), Utility.CELLTYPE_USERCOVER, 1);
        return user;
    }

    /** Pulls the screen's list down as a user does. */
    private static void pull(Fragment screen) {
        ((SwipeRefreshLayout.OnRefreshListener) field(screen.getView().findViewById(R.id.swipeRefreshLayout), SwipeRefreshLayout.class, "mListener")).onRefresh();
    }

    private static SongObject song(int identity) {
        // get(0) takes the first entry returned for that identity; an empty result throws here.
        return Utility.DataFromSongIdentity(identity).get(0);
    }

    /** The screen shown above the pages, once it has a list. */
    private ListView topList() {
        // Idling the main looper lets pending fragment transactions commit first, so the lookup
        // below finds the screen just opened and not the one before it.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutContainerFragment);
        return top.getView().findViewById(R.id.listView);
    }

    private static RootObject row(ListView list, int position) {
        // Every item in these lists is cast to RootObject, the common type that gives the
        // celltype, identity and title the helpers compare.
        return (RootObject) list.getAdapter().getItem(position);
    }

    /** The position of the last row of that cell type and identity, or -1. */
    private static int find(ListView list, String celltype, int identity) {
        // Walks from the last position backwards, so when a row appears twice the later one is
        // returned. For example, a song in both the downloads and the history returns its history
        // position. A null adapter makes the start -1, the loop never runs, and the result is -1.
        for (int i = list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 1; i >= 0; i--) {
            if (row(list, i).celltype.equals(celltype) && row(list, i).identity == identity) {
                return i;
            }
        }
        return -1;
    }

    private static int waitForRow(ListView list, String celltype, int identity) {
        // find is called again after the wait because the lambda's result is discarded; between
        // the two calls the rows are not expected to move.
        waitUntil(() -> find(list, celltype, identity) >= 0);
        return find(list, celltype, identity);
    }

    /** The row as the list draws it now. */
    private static View view(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row from its current data, so tests
        // call this again after each change to see the new state rather than a stale view.
        return list.getAdapter().getView(position, null, list);
    }

    /** The row's view on screen. */
    private static View shown(ListView list, int position) {
        // Child views are indexed from the first visible row, so the position is offset by
        // getFirstVisiblePosition; a row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The title of the message the screen on top shows instead of its list, or null. */
    private String message() {
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutContainerFragment);
        // The screen puts a message view into this container only when it shows a message in place
        // of its list, so an empty container means no message.
        ViewGroup container = top.getView().findViewById(R.id.relativeLayoutContainerMessage);
        // The message's title is read from the container's first child, the one the screen added.
        return container.getChildCount() == 0 ? null : text(container.getChildAt(0), R.id.textViewTitle);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The next command sent to PlayerService with that action. */
    private Intent nextCommand(String action) {
        Intent command;
        // Each call takes the next intent off the shadow application's started-service queue, so
        // intents with other actions are consumed and discarded, and a later call cannot see them
        // again.
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(command.getStringExtra("action"))) {
                return command;
            }
        }
        // Null means the queue ran out without an intent carrying that action.
        return null;
    }

    /** Downloads the song; returns once it is stored and the server, told on a thread of its own, has it in the history. */
    private void download(int identity) {
        // The download is queued through the song itself, with the application context, so the
        // test does not depend on any screen.
        song(identity).downloadSong(app);
        // The three checks cover the three steps in turn: the song is stored locally, the
        // downloader no longer lists it as in progress, and the server history for this user
        // contains it. The identities string is checked with contains, so "5002" matches inside
        // "[5002, 5007]".
        waitUntil(() -> Utility.getDataBaseInstance(app).dataFromSongWithIdentity(identity) != null
                && Utility.getMusicDownloaderInstance(app).getDownloadingSong(identity) == null
                && identities(Utility.DataFromHistory(Integer.parseInt(Utility.getUserId(app)), 2)).contains(String.valueOf(identity)));
    }

    @Test
    public void myMusicShowsTheUserRecentPlaysAndDownloads() {
        // Starting on the user page makes FragmentUser the page whose list the test reads.
        openMain(Utility.SCREEN_USER);
        // What the player stores of a song it plays.
        song(5004).saveSongToDataBase(app);
        Fragment user = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentUser).findFirst().get();
        ListView list = user.getView().findViewById(R.id.listView);
        // The cover row with identity 1 marks the first build of the list, before any download.
        waitForRow(list, Utility.CELLTYPE_USERCOVER, 1);

        // A finished download rebuilds the list: it was played last and is downloaded.
        download(5002);
        // find takes the last match, so with 5002 in both the recent plays and the downloads this
        // is its downloads row, as the header two rows above it confirms.
        int downloaded = waitForRow(list, Utility.CELLTYPE_SONGOBJECT, 5002);
        // The recent-plays header is the headerplay row with identity 1; the two rows after it are
        // read as that section's first two songs.
        int recents = find(list, Utility.CELLTYPE_HEADERPLAY, 1);
        assertEquals(main.getString(R.string.header_recentplays), row(list, recents).title);
        assertEquals(5002, row(list, recents + 1).identity);
        assertEquals(5004, row(list, recents + 2).identity);
        assertEquals(main.getString(R.string.header_downloads), row(list, downloaded - 2).title);
        assertEquals("T", row(list, downloaded - 1).title);

        // Row 0 is the user cover, drawn fresh here to read its title and like count.
        View cover = view(list, 0);
        assertEquals("Ana", text(cover, R.id.textViewTitle));
        // A user with no likes yet shows the like-count text formatted with 0.
        assertEquals(main.getString(R.string.message_likecount, 0), text(cover, R.id.textViewLike));

        // Each section plays as a queue of its own, named by its title: a tap in the recents
        // section sends the recents title, and a tap on the downloaded row sends the downloads
        // title.
        shadowOf(list).performItemClick(recents + 2);
        assertEquals(main.getString(R.string.word_recents), nextCommand(PlayerService.ACTION_PLAY_QUEUE).getStringExtra("title"));
        shadowOf(list).performItemClick(downloaded);
        assertEquals(main.getString(R.string.word_downloadeds), nextCommand(PlayerService.ACTION_PLAY_QUEUE).getStringExtra("title"));

        cover.findViewById(R.id.imageButtonLike).performClick();
        // The like button opens the likes screen through a fragment transaction, which commits
        // only when the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutContainerFragment) instanceof FragmentLikes);
    }

    @Test
    public void myMusicRefreshChangesTheTappedRowsOnlyWithTheShownOnes() throws Exception {
        openMain(Utility.SCREEN_USER);
        Fragment user = myMusic();
        // The list is read once; the loop below compares it with the fragment's own rows on each
        // pass.
        ListView list = user.getView().findViewById(R.id.listView);
        // The rebuild runs at once; the rows that taps read change in onPostExecute, with the rows shown.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With the inline executor, the refresh's background work has already finished when pull
        // returns, but its onPostExecute is still waiting on the main looper.
        pull(user);
        // Pass one checks the state just after the pull, before onPostExecute; pass two checks it
        // after the idle below has run onPostExecute. On both passes the fragment's rows must be
        // the very objects the adapter holds, so a tap never reads a row other than the one drawn.
        for (int pass = 0; pass < 2; pass++) {
            // customFields is read again on each pass because the fragment may swap in a new list
            // when it shows new rows.
            ArrayList<?> rows = (ArrayList<?>) field(user, FragmentUser.class, "customFields");
            assertEquals(list.getAdapter().getCount(), rows.size());
            for (int i = 0; i < rows.size(); i++) {
                assertSame(list.getAdapter().getItem(i), rows.get(i));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void myMusicClosedRightAfterAPullToRefresh() throws Exception {
        openMain(Utility.SCREEN_USER);
        pull(myMusic());
        // The activity is taken through pause, stop and destroy right after the pull, so the
        // delayed spinner work runs with no screen.
        controller.pause().stop().destroy();
        // The spinner is hidden a second after the pull, when the screen is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void theHeartOnThePlayerLikesAndUnlikesTheSong() {
        ListView player = play(5004);
        // The song cover row for 5004 shows up in the player's list once the play command has been
        // handled.
        int cover = waitForRow(player, Utility.CELLTYPE_COVERSONG, 5004);
        // The server's like count is read before the tap, so the later assertions work for any
        // starting count.
        int likes = ((SongObject) row(player, cover)).likes;

        view(player, cover).findViewById(R.id.imageButtonLike).performClick();
        // The spinner shows at once, before the server answers.
        assertEquals(View.VISIBLE, view(player, cover).findViewById(R.id.progressBarLoading).getVisibility());
        // The server's answer goes into the likes table; a second later the count follows.
        waitUntil(() -> text(view(player, cover), R.id.textViewLikeCount).equals(String.valueOf(likes + 1)));
        // The like is stored in the local likes table, and the filled heart below is drawn from
        // it.
        assertTrue(Utility.getDataBaseInstance(app).ExistLike(5004));
        assertEquals(R.drawable.corazonrelleno, heart(view(player, cover)));

        view(player, cover).findViewById(R.id.imageButtonLike).performClick();
        // Unliking returns the count to its earlier value; a count of zero is shown as "-", so the
        // expected text depends on the count read first.
        waitUntil(() -> text(view(player, cover), R.id.textViewLikeCount).equals(likes == 0 ? "-" : String.valueOf(likes)));
        assertEquals(R.drawable.corazon, heart(view(player, cover)));
    }

    @Test
    public void aLikeThatFailedOnceIsNoLongerPendingWhenItsRetrySucceeds() {
        // Running tasks inline makes each request run on this thread, so the looper calls below
        // decide when the result and the retry arrive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SongObject song = song(5004);
        // Before the sign-in the request fails; it is sent again five seconds later, signed in by then.
        Utility.getLikesManagerInstance(app).requestLikeToSongObject(song);
        // Idling delivers the failed result, and that schedules the retry.
        shadowOf(Looper.getMainLooper()).idle();
        signIn("Ana");
        // Five seconds of looper time fires the retry, now with the user signed in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Utility.getDataBaseInstance(app).ExistLike(5004));
        // "exist" is the state the likes manager reports once the like is stored and no request is
        // left pending.
        assertEquals("exist", Utility.getLikesManagerInstance(app).actionForLikeStateWithSongObject(song));
    }

    /** Opens the main screen and plays the song; returns the player's list. */
    private ListView play(int identity) {
        openMain(Utility.SCREEN_RECENTS);
        // The player service is asked directly to play the song; the intent carries the song as
        // the "songObject" extra.
        main.startService(new Intent(main, PlayerService.class).putExtra("action", PlayerService.ACTION_PLAY_SONG).putExtra("songObject", song(identity)));
        runServiceCommands();
        // The player's list is read from the second child of the sliding layout.
        return ((ViewGroup) main.findViewById(R.id.slidingLayout)).getChildAt(1).findViewById(R.id.listView);
    }

    private static int heart(View cover) {
        // getCreatedFromResId gives the drawable's resource id, so tests compare it with corazon
        // and corazonrelleno rather than comparing bitmaps.
        return shadowOf(((ImageView) cover.findViewById(R.id.imageViewLikeIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theArtistCoverFollowsAndUnfollows() {
        openMain(Utility.SCREEN_RECENTS);
        // Only the identity and the title are set; the artist screen is expected to load the rest
        // itself.
        ArtistObject artist = new ArtistObject();
        artist.identity = 12;
        artist.title = "Marisol Peña";
        main.openFragmentArtist(artist);
        ListView list = topList();
        int cover = waitForRow(list, Utility.CELLTYPE_ARTISTCOVER, 12);
        // A new user does not follow the artist, so the cover first offers to follow.
        assertEquals(main.getString(R.string.word_follow), text(shown(list, cover), R.id.textViewFollow));

        // The cover on screen is drawn again when the server has answered.
        shown(list, cover).findViewById(R.id.imageButtonFollow).performClick();
        waitUntil(() -> text(shown(list, cover), R.id.textViewFollow).equals(main.getString(R.string.word_following)));
        // The follow is stored in the local follows table as well as on the server.
        assertTrue(Utility.getDataBaseInstance(app).ExistFollow(12));

        shown(list, cover).findViewById(R.id.imageButtonFollow).performClick();
        waitUntil(() -> text(shown(list, cover), R.id.textViewFollow).equals(main.getString(R.string.word_follow)));
        // Unfollowing removes it from the local table again.
        assertFalse(Utility.getDataBaseInstance(app).ExistFollow(12));
    }

    @Test
    public void aFollowThatFailedOnceIsNoLongerPendingWhenItsRetrySucceeds() {
        // Inline tasks let the looper calls below decide when the failure and the retry are
        // delivered, as in the likes retry test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ArtistObject artist = new ArtistObject();
        artist.identity = 12;
        // Before the sign-in the request fails; it is sent again five seconds later, signed in by then.
        Utility.getFollowsManagerInstance(app).requestFollowToArtistObject(artist);
        // Idling delivers the failure, which schedules the retry five seconds later.
        shadowOf(Looper.getMainLooper()).idle();
        signIn("Ana");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Utility.getDataBaseInstance(app).ExistFollow(12));
        // "exist" is the state reported once the follow is stored and nothing is pending.
        assertEquals("exist", Utility.getFollowsManagerInstance(app).actionForFollowStateWithArtistObject(artist));
    }

    @Test
    public void theLikesScreenShowsTheLikedSongsFromTheServer() {
        openMain(Utility.SCREEN_RECENTS);
        main.openFragmentLikes();
        topList();
        // With no likes yet the screen shows the no-likes message; going back closes it so it can
        // be opened fresh later.
        waitUntil(() -> main.getString(R.string.message_nolikes_title).equals(message()));
        main.onBackPressed();

        // More than the screen's page of ten.
        for (int identity = 5001; identity <= 5011; identity++) {
            // The loop variable is copied into an effectively final local so the lambda below can
            // capture it.
            int liked = identity;
            Utility.getLikesManagerInstance(app).requestLikeToSongObject(song(liked));
            // Each like is sent through the likes manager and waited on before the next one, so
            // all eleven reach the server and the local table.
            waitUntil(() -> Utility.getDataBaseInstance(app).ExistLike(liked));
        }
        main.openFragmentLikes();
        ListView list = topList();
        // 5003 appearing marks the first page as shown.
        waitForRow(list, Utility.CELLTYPE_SONGOBJECT, 5003);
        // Selecting the last row brings the list's end into view, and that asks for the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        // Both ends present means both pages have been loaded.
        waitUntil(() -> find(list, Utility.CELLTYPE_SONGOBJECT, 5001) >= 0 && find(list, Utility.CELLTYPE_SONGOBJECT, 5011) >= 0);
        int liked = find(list, Utility.CELLTYPE_SONGOBJECT, 5011);
        assertEquals("Guitarra de Madrugada", row(list, liked).title);
        assertEquals("Corazón de Acordeón", row(list, find(list, Utility.CELLTYPE_SONGOBJECT, 5003)).title);
        // Row 0 is an action row, not a song; tapping it plays the whole list.
        assertEquals(Utility.CELLTYPE_ACTION, row(list, 0).celltype);

        shadowOf(list).performItemClick(liked);
        // A tap on a song plays the likes as a queue titled with the likes word.
        assertEquals(main.getString(R.string.word_likes), nextCommand(PlayerService.ACTION_PLAY_QUEUE).getStringExtra("title"));
        shadowOf(list).performItemClick(0);
        Intent playAll = nextCommand(PlayerService.ACTION_PLAY_LIST);
        // The playlist extra is a key into the application's data, and it holds all eleven liked
        // songs, not only those already paged in.
        assertEquals(11, AlofokePlayApplication.getInstance().getData(playAll.getStringExtra("playlist")).size());
    }

    /** Opens the likes screen on the liked songs, stored as the sign-in's sync stores them. */
    private ListView openLikes(int... liked) {
        openMain(Utility.SCREEN_RECENTS);
        for (int identity : liked) {
            // The likes go straight into the local table, after openMain and before the screen
            // opens, so the screen's first load finds them without any server request.
            Utility.getDataBaseInstance(app).InsertLike(identity);
        }
        main.openFragmentLikes();
        return topList();
    }

    /** Shows the last row of the list until no page is left to load. */
    private static void loadAllPages(ListView list, int last) {
        // 5003 marks the first page, so the list has rows to scroll through.
        waitForRow(list, Utility.CELLTYPE_SONGOBJECT, 5003);
        // One jump to the last row asks for the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        // The wait needs the given last song present and no loading row, whose identity is 1, left
        // in the list.
        waitUntil(() -> find(list, Utility.CELLTYPE_SONGOBJECT, last) >= 0 && find(list, Utility.CELLTYPE_LOADING, 1) < 0);
    }

    /**
     * Eleven songs, one more than the page of ten the likes test mentions, so a second page is
     * always needed.
     */
    private static final int[] ELEVEN_SONGS = {5001, 5002, 5003, 5004, 5005, 5006, 5007, 5008, 5009, 5010, 5011};

    /** Tells the list's scroll listener that its last row is in view. */
    private static void scrollToTheEnd(ListView list) {
        int count = list.getAdapter().getCount();
        // onScroll is called with first visible 0 and visible count equal to the total, so an
        // end-of-list check such as first plus visible reaching the total holds without any
        // layout. With 12 rows this is onScroll(list, 0, 12, 12).
        shadowOf(list).getOnScrollListener().onScroll(list, 0, count, count);
    }

    /** Opens the screen while its tasks only queue, then scrolls to its end twice: no further load may start. */
    private void startsNoSecondLoad(Runnable open) {
        ArrayList<Runnable> started = new ArrayList<>();
        // Tasks are collected and never run, so the first load stays in flight for the rest of the
        // method.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        open.run();
        ListView list = topList();
        // The number of tasks started by opening the screen is the baseline.
        int loads = started.size();
        scrollToTheEnd(list);
        scrollToTheEnd(list);
        // Two scrolls to the end while that load is still pending must start no task beyond the
        // baseline.
        assertEquals(loads, started.size());
    }

    @Test
    public void theLikesScreenStartsNoSecondLoadWhileOneStarts() {
        openMain(Utility.SCREEN_RECENTS);
        for (int identity : ELEVEN_SONGS) {
            Utility.getDataBaseInstance(app).InsertLike(identity);
        }
        // The activity's method reference opens the likes screen inside the helper, after the
        // executor has been replaced.
        startsNoSecondLoad(main::openFragmentLikes);
    }

    @Test
    public void theLikesScreenChangesItsRowsOnlyWhenItShowsThem() {
        ListView list = openLikes(ELEVEN_SONGS);
        loadAllPages(list, 5011);
        // The rows on screen once every page has loaded are the baseline for the refresh.
        String shown = rows(list);
        // The first page is fetched on this thread; what it brings waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The pull runs the first page's fetch at once; its result is posted to the main looper.
        pull(top());
        // Until the looper delivers that result, the fragment's own rows must still match what the
        // list shows.
        assertEquals(shown, ownRows(top()));
        // After delivery the list shows the first page again, and the fragment's rows match it.
        waitUntil(() -> find(list, Utility.CELLTYPE_SONGOBJECT, 5003) >= 0 && ownRows(top()).equals(rows(list)));
    }

    @Test
    public void aLikedSongTheServerNoLongerHasIsSkippedAndTheRestComeOnce() {
        // 4999 is in no catalogue: the first page brings nine songs.
        ListView list = openLikes(4999, 5001, 5002, 5003, 5004, 5005, 5006, 5007, 5008, 5009, 5010, 5011);
        loadAllPages(list, 5011);
        // Splitting on "songobject" gives one more piece than there are song rows, because the
        // string ends in "]". For example, "[songobject 1 x, songobject 2 y]" splits into 3
        // pieces, giving 2. Eleven means the twelve likes less the missing one, with no song
        // repeated.
        assertEquals(11, rows(list).split("songobject").length - 1);
    }

    /** Shows the screen on a host of its own once its first page is in, rotates the host, and returns the new list. */
    private ListView rotateAfterTheFirstPage(Fragment screen, String celltype, int shown) {
        // A bare FragmentActivity hosts the screen, so the rotation involves only the screen and
        // not ActivityMain.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ArrayList<Runnable> started = new ArrayList<>();
        // Collected tasks do not run by themselves, so the test chooses which load runs.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        // commitNow attaches the screen at once, so its view and list exist on the next line.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ListView list = host.get().findViewById(R.id.listView);
        // Only the first page's load runs, here; the second page is left asked for.
        started.get(0).run();
        // Idling delivers that page to the list.
        shadowOf(Looper.getMainLooper()).idle();
        // The shown row proves the first page is in, and the loading row proves another page is
        // still being asked for.
        assertTrue(find(list, celltype, shown) >= 0 && find(list, Utility.CELLTYPE_LOADING, 1) >= 0);
        // The rows are saved and read back on this thread, as a rotation's tasks would in turn.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // recreate destroys the host and builds a new one, which restores the screen; its saved
        // rows are read back inline.
        host.recreate();
        // The list is looked up again on the new activity, since the old one's views are gone.
        return host.get().findViewById(R.id.listView);
    }

    @Test
    public void theLikesScreenGoesOnPagingAfterARotation() {
        // Only a sign-in is needed here: the screen runs on its own host, not on ActivityMain.
        signIn("Ana");
        for (int identity : ELEVEN_SONGS) {
            Utility.getDataBaseInstance(app).InsertLike(identity);
        }
        ListView list = rotateAfterTheFirstPage(new FragmentLikes(), Utility.CELLTYPE_SONGOBJECT, 5003);
        // 5011 arriving after the rotation means paging went on from where the first page ended.
        waitUntil(() -> find(list, Utility.CELLTYPE_SONGOBJECT, 5011) >= 0);
    }

    @Test
    public void withoutTheServerTheLikesScreenOffersToTryAgain() {
        openMain(Utility.SCREEN_RECENTS);
        Utility.getDataBaseInstance(app).InsertLike(5001);
        // The server is stopped after the sign-in and before the screen opens, so the screen's
        // first load fails.
        MusicServer.stop();
        main.openFragmentLikes();
        topList();
        // The no-connection message takes the list's place.
        waitUntil(() -> main.getString(R.string.message_noconnection_title).equals(message()));
    }

    @Test
    public void theLikesScreenClosedWhileItLoadsIgnoresTheLoad() {
        openMain(Utility.SCREEN_RECENTS);
        ArrayList<Runnable> started = new ArrayList<>();
        // Collecting the tasks holds the likes load until the screen is closed.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        main.openFragmentLikes();
        topList();
        // Going back removes the screen before its load has run.
        main.onBackPressed();
        // Idling commits the back navigation.
        shadowOf(Looper.getMainLooper()).idle();
        // The load ends empty, with the screen gone.
        for (int i = 0; i < started.size(); i++) {
            started.get(i).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The test passes if the late result throws nothing and the likes screen stays gone.
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutContainerFragment) instanceof FragmentLikes);
    }

    @Test
    public void theFollowsScreenShowsTheFollowedArtistsFromTheServer() {
        openMain(Utility.SCREEN_RECENTS);
        main.openFragmentFollows();
        topList();
        // With no follows yet the screen shows the no-follows message; going back closes it.
        waitUntil(() -> main.getString(R.string.message_nofollows_title).equals(message()));
        main.onBackPressed();

        // More than the screen's page of ten.
        for (int identity = 11; identity <= 21; identity++) {
            ArtistObject artist = new ArtistObject();
            artist.identity = identity;
            // A new ArtistObject is made on each pass, so the lambda below captures that pass's
            // artist.
            Utility.getFollowsManagerInstance(app).requestFollowToArtistObject(artist);
            waitUntil(() -> Utility.getDataBaseInstance(app).ExistFollow(artist.identity));
        }
        main.openFragmentFollows();
        ListView list = topList();
        // Artist 13 appearing marks the first page as shown.
        waitForRow(list, Utility.CELLTYPE_ARTISTOBJECT, 13);
        // Selecting the last row asks for the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil(() -> find(list, Utility.CELLTYPE_ARTISTOBJECT, 11) >= 0 && find(list, Utility.CELLTYPE_ARTISTOBJECT, 21) >= 0);
        int followed = find(list, Utility.CELLTYPE_ARTISTOBJECT, 16);
        assertEquals("Orquesta La Ceiba", row(list, followed).title);
        assertEquals("DJ Brisa", row(list, find(list, Utility.CELLTYPE_ARTISTOBJECT, 13)).title);

        // A tap on a followed artist opens that artist's screen on top.
        shadowOf(list).performItemClick(followed);
        ListView artist = topList();
        // The new top screen's cover carries the tapped artist's identity.
        waitForRow(artist, Utility.CELLTYPE_ARTISTCOVER, 16);
    }

    @Test
    public void theFollowsScreenGoesOnPagingAfterARotation() {
        signIn("Ana");
        for (int identity = 11; identity <= 21; identity++) {
            // The follows go straight into the local table, as the likes do in the likes rotation
            // test.
            Utility.getDataBaseInstance(app).InsertFollow(identity);
        }
        ListView list = rotateAfterTheFirstPage(new FragmentFollows(), Utility.CELLTYPE_ARTISTOBJECT, 13);
        // Artist 21 arriving after the rotation means paging went on.
        waitUntil(() -> find(list, Utility.CELLTYPE_ARTISTOBJECT, 21) >= 0);
    }

    @Test
    public void theFollowsScreenStartsNoSecondLoadWhileOneStarts() {
        openMain(Utility.SCREEN_RECENTS);
        for (int identity = 11; identity <= 21; identity++) {
            // Eleven follows need a second page, so a load has something to fetch.
            Utility.getDataBaseInstance(app).InsertFollow(identity);
        }
        startsNoSecondLoad(main::openFragmentFollows);
    }

    @Test
    public void theCoverDownloadsTheSongAndCancelsAQueuedOne() throws Exception {
        ListView player = play(5004);
        int cover = waitForRow(player, Utility.CELLTYPE_COVERSONG, 5004);
        // A song that is not stored locally offers to download.
        assertEquals(main.getString(R.string.word_download), text(view(player, cover), R.id.textViewDownload));

        // Downloads run one at a time: behind another one the song waits in the queue, where a cancel drops it.
        song(5002).downloadSong(main);
        view(player, cover).findViewById(R.id.imageButtonDownload).performClick();
        // Tapping download shows "0%" at once, while the song is still queued.
        assertEquals("0%", text(view(player, cover), R.id.textViewDownload));
        // A second tap on a queued song cancels it, shown by a toast naming the song and by the
        // label going back.
        view(player, cover).findViewById(R.id.imageButtonDownload).performClick();
        assertEquals(main.getString(R.string.alert_canceldownload, "Luna de Santiago"), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.word_download), text(view(player, cover), R.id.textViewDownload));
        // The queue empties when 5002 finishes; 5004 was dropped, so it is not stored.
        waitUntil(() -> Utility.getMusicDownloaderInstance(app).getDownloadQueue().isEmpty());
        assertNull(Utility.getDataBaseInstance(app).dataFromSongWithIdentity(5004));

        // Downloading again with nothing ahead of it lets the song finish this time.
        view(player, cover).findViewById(R.id.imageButtonDownload).performClick();
        waitUntil(() -> Utility.getMusicDownloaderInstance(app).getDownloadQueue().isEmpty());
        assertEquals(main.getString(R.string.word_downloaded), text(view(player, cover), R.id.textViewDownload));
        SeekBar progress = main.findViewById(R.id.seekBarProgress);
        assertTrue(progress.getMax() > 0);
        // The seek bar's secondary progress equals its maximum once the song is stored whole.
        assertEquals(progress.getMax(), progress.getSecondaryProgress());
        // The audio written in parts comes back whole; the server's history has both downloads.
        byte[] served = new URL(song(5004).mediaUrl).openStream().readAllBytes();
        assertArrayEquals(served, Utility.getDataBaseInstance(app).mediaFromSongWithIdentity(5004));
        // The server history lists the downloads newest first, so 5004 comes before 5002.
        waitUntil(() -> identities(Utility.DataFromHistory(Integer.parseInt(Utility.getUserId(app)), 2)).equals("[5004, 5002]"));
    }

    @Test
    public void aCancelledDownloadLeavesNoPartFile() {
        signIn("Ana");
        SongObject song = song(5004);
        ArrayList<Runnable> started = new ArrayList<>();
        // Collected tasks let the cancel come before the download's task runs.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        song.downloadSong(app);
        // The cancel is made while the download is queued and its task has not started.
        Utility.getMusicDownloaderInstance(app).cancelMusic(song);
        // The download writes its first part, then stops at the cancel.
        started.forEach(Runnable::run);
        // The folder the part path points to must hold no files after a cancelled download.
        assertEquals(0, Utility.getFilePath(app, "part").getParentFile().list().length);
    }

    @Test
    public void aDownloadServedWithoutALengthGoesIntoOnePartFile() throws Exception {
        signIn("Ana");
        SongObject song = song(5004);
        // The bytes served at the song's normal address are what the stored media must equal.
        byte[] served = new URL(song.mediaUrl).openStream().readAllBytes();
        // The stand-in sends the song chunked at this address.
        ((HttpServer) field(null, MusicServer.class, "server")).createContext("/chunked/", exchange -> {
            // Under the JDK's HttpServer, a length of 0 means a chunked response with no length
            // given.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served);
            }
        });
        // The song's media address is pointed at the new context on the same local port.
        song.mediaUrl = "https://127.0.0.1:" + port + "/chunked/5004.wav";
        song.downloadSong(app);
        waitUntil(() -> Utility.getMusicDownloaderInstance(app).getDownloadQueue().isEmpty());
        assertArrayEquals(served, Utility.getDataBaseInstance(app).mediaFromSongWithIdentity(5004));
        // With no length to split by, the download writes exactly one part file.
        assertEquals(1, Utility.getFilePath(app, "part").getParentFile().list().length);
    }

    @Test
    public void theDownloadsScreenShowsTheDownloadsAndTheHistoryByDateOrLetter() {
        openMain(Utility.SCREEN_RECENTS);
        download(5002);
        download(5007);
        shadowOf(main).clickMenuItem(R.id.action_downloads);
        ListView list = topList();
        // The day label, a letter row with identity 0, appears only once the server history is in.
        waitForRow(list, Utility.CELLTYPE_LETTER, 0);
        // The local downloads A-Z, then the server's history newest first under a label per day; the label, not
        // the history header, is numbered by its first song.
        assertEquals("[headerplay 3 Descargas, songobject 5007 offline, songobject 5002 offline, "
                + "headerplay 2 Historial, letter 0 Hoy, songobject 5007 offline, songobject 5002 offline]", rows(list));

        // The order menu item switches the grouping from date to letter.
        shadowOf(main).clickMenuItem(R.id.action_order);
        // After the switch the history is grouped under letter rows, each followed by its songs.
        waitUntil(() -> rows(list).endsWith("letter 15 P, songobject 5007 offline, letter 19 T, songobject 5002 offline]"));
        // The chosen order is stored as a preference, so it still holds when the screen opens
        // again.
        assertEquals(Utility.ORDER_LETTER, Utility.getSharedPreference(app, Utility.PREFERENCES_OPTIONS_DOWNLOADORDER));
    }

    @Test
    public void theDownloadsScreenRegroupsItsRowsOnlyWhenItShowsThem() {
        openMain(Utility.SCREEN_RECENTS);
        download(5002);
        shadowOf(main).clickMenuItem(R.id.action_downloads);
        ListView list = topList();
        waitForRow(list, Utility.CELLTYPE_LETTER, 0);
        // The rows grouped by date are the baseline.
        String shown = rows(list);
        // Inline tasks make the regrouping run at once, with its result posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(main).clickMenuItem(R.id.action_order);
        // Until the looper delivers the regrouped rows, the fragment's own rows stay as shown.
        assertEquals(shown, ownRows(top()));
        // After delivery both the list and the fragment hold the letter grouping.
        waitUntil(() -> rows(list).endsWith("letter 19 T, songobject 5002 offline]") && ownRows(top()).equals(rows(list)));
    }

    @Test
    public void withoutTheServerTheDownloadsScreenShowsTheLocalDownloads() {
        openMain(Utility.SCREEN_RECENTS);
        download(5002);
        // The server is stopped after the download is stored, so the local copy stays while the
        // history request fails.
        MusicServer.stop();
        shadowOf(main).clickMenuItem(R.id.action_downloads);
        ListView list = topList();
        // Only the local downloads section is shown, without a history header.
        waitUntil(() -> rows(list).equals("[headerplay 3 Descargas, songobject 5002 offline]"));
        // A toast says the history could not be fetched.
        assertEquals(main.getString(R.string.alert_offline_history), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHistoryScreenShowsTheServerHistoryWithTheDownloadStates() {
        openMain(Utility.SCREEN_RECENTS);
        shadowOf(main).clickMenuItem(R.id.action_history);
        topList();
        // With no downloads the history screen shows its empty message; going back closes it.
        waitUntil(() -> main.getString(R.string.message_nodownloads_title).equals(message()));
        main.onBackPressed();

        download(5002);
        download(5007);
        // 5002 is removed from the local database only, so the server still lists it in the
        // history.
        Utility.getDataBaseInstance(app).DeleteSongWithIdentity(5002);
        shadowOf(main).clickMenuItem(R.id.action_history);
        ListView list = topList();
        // The song still in the history but no longer stored locally has an empty status.
        waitUntil(() -> rows(list).equals("[songobject 5007 offline, songobject 5002 ]"));

        int position = find(list, Utility.CELLTYPE_SONGOBJECT, 5002);
        shadowOf(list).performItemClick(position);
        Intent play = nextCommand(PlayerService.ACTION_PLAY_QUEUE);
        assertEquals(main.getString(R.string.word_history), play.getStringExtra("title"));
        // Index 1 is the tapped song's place in the queue made from the two history rows.
        assertEquals(1, play.getIntExtra("index", -1));

        // Downloading it again marks it at once, and as downloaded when done.
        ((SongObject) row(list, position)).downloadSong(main);
        // The status changes to downloading as soon as the download is queued, before any task
        // result.
        assertEquals("[songobject 5007 offline, songobject 5002 downloading]", rows(list));
        // When the download finishes the status becomes offline again.
        waitUntil(() -> rows(list).equals("[songobject 5007 offline, songobject 5002 offline]"));
    }

    /** Opens the history screen on a downloaded song. */
    private ListView openHistory() {
        openMain(Utility.SCREEN_RECENTS);
        download(5002);
        shadowOf(main).clickMenuItem(R.id.action_history);
        ListView list = topList();
        // The history then holds only the one downloaded song, marked offline.
        waitUntil(() -> rows(list).equals("[songobject 5002 offline]"));
        return list;
    }

    @Test
    public void theHistoryScreenChangesItsRowsOnlyWhenItShowsThem() {
        ListView list = openHistory();
        // Inline tasks run the pull's load at once, with its result posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        pull(top());
        // Just after the pull the fragment's own rows are still the ones shown.
        assertEquals("[songobject 5002 offline]", ownRows(top()));
        // After delivery the rows are the same, and the fragment and the list agree.
        waitUntil(() -> rows(list).equals("[songobject 5002 offline]") && ownRows(top()).equals(rows(list)));
    }

    @Test
    public void theHistoryScreenStartsNoSecondLoadWhileOneStarts() {
        openMain(Utility.SCREEN_RECENTS);
        ArrayList<Runnable> started = new ArrayList<>();
        // Collected tasks keep the history's first load pending.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        shadowOf(main).clickMenuItem(R.id.action_history);
        topList();
        // The task count after opening is the baseline.
        int loads = started.size();
        pull(top());
        pull(top());
        // Two pulls while that load is pending start no new task.
        assertEquals(loads, started.size());
    }

    @Test
    public void aSongDeletedElsewhereIsNoLongerShownAsDownloaded() {
        ListView list = openHistory();
        // As the song's menu on another screen deletes it.
        song(5002).deleteSong(main);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The history row then shows the song as online, because it is no longer stored.
        waitUntil(() -> rows(list).equals("[songobject 5002 online]"));
    }

    @Test
    public void theHistoryScreenDropsItsDownloadingHeaderOnceTheQueueIsDone() {
        ListView list = openHistory();
        ArrayDeque<Runnable> started = new ArrayDeque<>();
        // push puts each task at the head of the deque, so pop below takes the latest first.
        ShadowPausedAsyncTask.overrideExecutor(started::push);
        song(5007).downloadSong(main);
        song(5004).downloadSong(main);
        // The tasks run one at a time, the latest first: the status pass after the first download sees the
        // second one queued, the pass after the second sees none.
        while (!started.isEmpty()) {
            started.pop().run();
            // Idling after each task delivers its result before the next task runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once every task has run, no download is left in the queue.
        assertTrue(Utility.getMusicDownloaderInstance(app).getDownloadQueue().isEmpty());
        // The list ends up with only its earlier row, with no downloading header.
        assertEquals("[songobject 5002 offline]", rows(list));
    }

    @Test
    public void theClosedHistoryScreenNoLongerHearsOfDownloads() {
        openMain(Utility.SCREEN_RECENTS);
        // The listener count before the history screen opens is the baseline.
        int listening = downloadListeners();
        shadowOf(main).clickMenuItem(R.id.action_history);
        topList();
        main.onBackPressed();
        // Idling commits the back navigation, which removes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        // The closed screen no longer counts among the listeners.
        assertEquals(listening, downloadListeners());
    }

    private int downloadListeners() {
        // Reads the downloader's private listener list; a list that has not been created yet
        // counts as zero listeners.
        ArrayList<?> listeners = field(Utility.getMusicDownloaderInstance(app), MusicDownloader.class, "eldaRexDownloadListeners");
        return listeners == null ? 0 : listeners.size();
    }

    @Test
    public void aDownloadIsDeletedAndThenRemovedFromTheHistory() {
        openMain(Utility.SCREEN_RECENTS);
        download(5002);
        download(5007);
        shadowOf(main).clickMenuItem(R.id.action_downloads);
        ListView list = topList();
        waitForRow(list, Utility.CELLTYPE_LETTER, 0);

        // The status button of the 5002 row, built fresh by the adapter, offers to delete the
        // download.
        view(list, find(list, Utility.CELLTYPE_SONGOBJECT, 5002)).findViewById(R.id.imageButtonStatus).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 5002 leaves the downloads section but stays in the history, now online.
        waitUntil(() -> rows(list).equals("[headerplay 3 Descargas, songobject 5007 offline, headerplay 2 Historial, letter 0 Hoy, "
                + "songobject 5007 offline, songobject 5002 online]"));
        assertNull(Utility.getDataBaseInstance(app).dataFromSongWithIdentity(5002));

        // Once it is not downloaded, its menu on this screen offers to remove it from the history.
        shadowOf(Looper.getMainLooper()).idle();
        int position = find(list, Utility.CELLTYPE_SONGOBJECT, 5002);
        // The context menu is opened on the row's on-screen child.
        list.showContextMenuForChild(shown(list, position));
        // The song menu is a framework AlertDialog, not an androidx one, and its items sit in the
        // dialog's list.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 4 is the remove-from-history entry, offered because the song is no longer
        // downloaded.
        assertEquals(main.getString(R.string.song_menu_deletehistory), menu.getAdapter().getItem(4).toString());
        shadowOf(menu).performItemClick(4);
        // Removing it drops the row from the history section.
        waitUntil(() -> rows(list).equals("[headerplay 3 Descargas, songobject 5007 offline, headerplay 2 Historial, letter 0 Hoy, "
                + "songobject 5007 offline]"));
        // The server's history for this user then holds only 5007.
        waitUntil(() -> identities(Utility.DataFromHistory(Integer.parseInt(Utility.getUserId(app)), 2)).equals("[5007]"));
    }

    /** The rows but ads, as "celltype identity title-or-status". */
    private static String rows(ListView list) {
        ArrayList<String> rows = new ArrayList<>();
        // A null adapter gives "[]", because the loop condition fails at once.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            RootObject row = row(list, i);
            // Ad rows are skipped, so the strings do not depend on where ads are placed.
            if (!row.celltype.equals(Utility.CELLTYPE_ADS)) {
                // Songs show their download status and other rows their title, so one string shows
                // both layout and state.
                rows.add(row.celltype + " " + row.identity + " " + (row instanceof SongObject ? ((SongObject) row).status : row.title));
            }
        }
        return rows.toString();
    }

    /** The screen on top. */
    private Fragment top() {
        // The fragment in the container above the pages, read afresh on each call.
        return main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutContainerFragment);
    }

    /** The rows the screen keeps for itself (its customFields), as rows() gives the list's. */
    private static String ownRows(Fragment screen) {
        ArrayList<String> rows = new ArrayList<>();
        // customFields is read from the screen's runtime class, so the same helper works for any
        // screen that has that field.
        for (Object field : (ArrayList<?>) field(screen, screen.getClass(), "customFields")) {
            RootObject row = (RootObject) field;
            if (!row.celltype.equals(Utility.CELLTYPE_ADS)) {
                // Same format as rows(), so the two strings can be compared directly.
                rows.add(row.celltype + " " + row.identity + " " + (row instanceof SongObject ? ((SongObject) row).status : row.title));
            }
        }
        return rows.toString();
    }

    private static String identities(ArrayList<Object> rows) {
        ArrayList<Integer> identities = new ArrayList<>();
        for (Object row : rows) {
            // Each row's identity is kept in list order, so the result reads, for example, "[5004,
            // 5002]" with the newest first.
            identities.add(((RootObject) row).identity);
        }
        return identities.toString();
    }
}
