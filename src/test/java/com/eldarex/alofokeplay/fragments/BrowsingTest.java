/*
 * Walks ActivityMain's pager pages, category and artist screens and ActivitySearch against the
 * local MusicServer and checks the queue each tap gives PlayerService. The queue helper opens the
 * player's list button and turns the ActivityCurrentPlaylist request into "title: previous |
 * current | next". Other tests swap the AsyncTask executor to run fetches at once or hold them
 * back, which lets them pin down when rows reach the list and what a recreated screen does.
 * Fragments are found by pager tag or as the fragment in the main container, and their views are
 * searched once their lists have loaded.
 */
package com.eldarex.alofokeplay.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.eldarex.alofokeplay.HostedAppTest;
import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.activities.ActivityCurrentPlaylist;
import com.eldarex.alofokeplay.activities.ActivityMain;
import com.eldarex.alofokeplay.activities.ActivitySearch;
import com.eldarex.alofokeplay.utilities.AlofokePlayApplication;
import com.eldarex.alofokeplay.utilities.ArtistObject;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;
import com.eldarex.alofokeplay.utilities.VelocityViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import musicserver.MusicServer;

/**
 * Browsing through ActivityMain against the music server stand-in on 127.0.0.1: each list fills from
 * the server, and a tap reaches the PlayerService, whose queue and title the player's list button shows.
 */
public class BrowsingTest extends HostedAppTest {

    /**
     * Set by openMain or by the recreate helpers and read by every helper below, so those must run
     * before any page or queue call.
     */
    private ActivityMain main;
    /**
     * The intent of the last search request, kept so the search result can be handed back to main
     * through receiveResult.
     */
    private Intent searchRequest;

    /** The list of the page, once the server's rows are in. */
    private ListView page(int position) {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(position);
        // The pager swap is posted, so it only takes effect after idling; the page's fragment
        // exists only after that.
        idleBriefly();
        return loaded(fragment(position).getView().findViewById(R.id.listView));
    }

    private static ListView loaded(ListView list) {
        // Waits for at least two rows, so the list is only treated as filled once more than one
        // row is in.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return list;
    }

    private static int position(ListView list, String celltype, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RootObject row = (RootObject) list.getAdapter().getItem(i);
            // A null title matches any row of the cell type, and the first match in adapter order
            // wins.
            if (row.celltype.equals(celltype) && (title == null || title.equals(row.title))) {
                return i;
            }
        }
        throw new AssertionError(celltype + " " + title);
    }

    private static String ids(ArrayList<SongObject> songs) {
        StringBuilder text = new StringBuilder();
        for (SongObject song : songs) {
            // Joins identities with commas, so an empty list gives "" and the queue text shows two
            // spaces before the bar.
            text.append(text.length() == 0 ? "" : ",").append(song.identity);
        }
        return text.toString();
    }

    /** Runs the commands the taps sent, then opens the player's list: "title: previous | current | next". */
    private String queue() {
        // The first run lets the service act on the tap; the second lets it answer the list button
        // before the request is read.
        runServiceCommands();
        main.findViewById(R.id.imageButtonList).performClick();
        runServiceCommands();
        ShadowActivity.IntentForResult shown = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityCurrentPlaylist.class.getName(), shown.intent.getComponent().getClassName());
        // The playlists are not in the intent itself: the extras carry keys that the application
        // instance resolves to the song lists.
        AlofokePlayApplication data = AlofokePlayApplication.getInstance();
        return shown.intent.getStringExtra("title") + ": "
                + ids(data.getData(shown.intent.getStringExtra("previousPlaylist"))) + " | "
                + ((SongObject) shown.intent.getParcelableExtra("songObject")).identity + " | "
                + ids(data.getData(shown.intent.getStringExtra("nextPlaylist")));
    }

    /** The start-up has stored the ads settings that the lists use. */
    private void waitForStartUp() {
        waitUntil(() -> !Utility.getSharedPreference(app, Utility.ADS_NATIVE_POSITION).isEmpty());
    }

    private void openMain() {
        waitForStartUp();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    private Fragment fragment(int page) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so a
        // page's fragment can be found without going through the adapter.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page);
    }

    private static View find(View view, Class<?> type) {
        // Children are searched before the view itself, so the first match found depth-first is
        // returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? view : null;
    }

    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutContainerFragment);
    }

    /** Opens the category from the Mix page; returns its screen. */
    private Fragment openCategory(String title) {
        // Page 2 of the pager is the Mix page, whose header rows open categories.
        ListView mix = page(2);
        shadowOf(mix).performItemClick(position(mix, Utility.CELLTYPE_HEADERPLAY, title));
        idleBriefly();
        return top();
    }

    private Fragment openArtist() {
        // The artist is built by hand and opened directly, so artist tests need no search first.
        ArtistObject artist = new ArtistObject();
        artist.identity = 12;
        artist.title = "Marisol Peña";
        main.openFragmentArtist(artist);
        idleBriefly();
        return top();
    }

    /** Pulls the screen's list down as a user does: the spinner shows and the layout tells its listener, if any. */
    private static void pull(Fragment screen) throws Exception {
        SwipeRefreshLayout layout = screen.getView().findViewById(R.id.swipeRefreshLayout);
        // setRefreshing only shows the spinner and does not call the listener, so the private
        // listener is read and called as a real swipe would.
        layout.setRefreshing(true);
        SwipeRefreshLayout.OnRefreshListener listener = (SwipeRefreshLayout.OnRefreshListener) field(layout, SwipeRefreshLayout.class, "mListener");
        // Screens without a refresh listener are pulled as a no-op instead of failing.
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * A refresh whose fetch runs at once changes the rows that the screen's taps read only in onPostExecute, with
     * the rows its list shows.
     */
    private static void refreshKeepsTheTappedRowsTheShownOnes(Fragment screen, ListView list) throws Exception {
        // Running AsyncTasks on the calling thread makes the fetch finish inside pull, while
        // onPostExecute still waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        pull(screen);
        // The first pass checks the rows right after the fetch, before onPostExecute runs; the
        // second checks them after idling has applied it. Both times the tap source and the list
        // must be the same objects.
        for (int pass = 0; pass < 2; pass++) {
            // customFields is read by reflection from the screen's own class, and the list's
            // adapter must hold exactly those row objects.
            ArrayList<?> rows = (ArrayList<?>) field(screen, screen.getClass(), "customFields");
            assertEquals(list.getAdapter().getCount(), rows.size());
            for (int i = 0; i < rows.size(); i++) {
                assertSame(list.getAdapter().getItem(i), rows.get(i));
            }
            idleBriefly();
        }
    }

    /** Recreates the main screen, as a rotation does, after open and before any fetch started so far has run. */
    private void recreateBeforeTheFetches(Runnable open) {
        waitForStartUp();
        List<Runnable> started = new ArrayList<>();
        // Each AsyncTask started from here on is only collected and not run, so the fetches for
        // the opened screens never complete.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        open.run();
        // Only the saves run: the rows saved are the loading rows.
        started.clear();
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state);
        // Only the tasks queued by pause, stop and the state save are run, which saves the rows as
        // they stand before any fetch.
        started.forEach(Runnable::run);
        // Passing null puts the default AsyncTask executor back before the rebuilt screen starts
        // its own fetches.
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.destroy();
        // The new activity is set up from the saved bundle, as after a rotation.
        main = Robolectric.buildActivity(ActivityMain.class).setup(state).get();
        idleBriefly();
    }

    /** Takes the screen's view down and makes it again, the fragment kept, as a back stack or a pager may do. */
    private ListView remakeView(Fragment screen) {
        // detach and attach with commitNow destroy and rebuild the view while the fragment
        // instance and its fields stay.
        main.getSupportFragmentManager().beginTransaction().detach(screen).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(screen).commitNow();
        return loaded(screen.getView().findViewById(R.id.listView));
    }

    private ActivitySearch search(String text) {
        return search(text, false);
    }

    /** Opens search from the main screen (recreated, as on a rotation, if asked) and types the text; returns once the server's results are in. */
    private ActivitySearch search(String text, boolean recreated) {
        shadowOf(main).clickMenuItem(R.id.action_search);
        // The request is saved to searchRequest so a test can deliver the search result back to
        // main later.
        searchRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<ActivitySearch> controller = Robolectric.buildActivity(ActivitySearch.class, searchRequest).setup();
        // recreate rebuilds the search screen from its own saved state before the query is typed.
        ActivitySearch search = (recreated ? controller.recreate() : controller).get();
        ListView results = search.findViewById(R.id.listView);
        ((SearchView) find(search.getWindow().getDecorView(), SearchView.class)).setQuery(text, false);
        // The local rows come first and may already end in a song: wait for the server's songs header.
        String songsHeader = search.getString(R.string.word_songs_cap);
        waitUntil(() -> {
            // The adapter can still be null right after the query, so the loop checks it before
            // counting rows.
            for (int i = 0; results.getAdapter() != null && i < results.getAdapter().getCount(); i++) {
                if (songsHeader.equals(((RootObject) results.getAdapter().getItem(i)).title)) {
                    return true;
                }
            }
            return false;
        });
        return search;
    }

    @Test
    public void recentsHeaderPlaysTheNewestSongsUnderTheRecentsTitle() {
        openMain();
        ListView list = page(0);
        // The header plays the songs below it and the first carousel after them.
        shadowOf(list).performItemClick(position(list, Utility.CELLTYPE_HEADERPLAY, "Lo más nuevo"));
        assertEquals("Recientes:  | 5020 | 5012,5010,5017,5008,5015,5006,5019,5008,5007,5010,5017,5005,5009", queue());

        // Only the playing song's title is in the accent colour, also in a row that the list recycles from it.
        int playing = -1;
        int other = -1;
        // Keeps the row of the playing song (identity 5020) and the last other song row, so one
        // view can be bound to both.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RootObject row = (RootObject) list.getAdapter().getItem(i);
            if (row.celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                if (row.identity == 5020) {
                    playing = i;
                } else {
                    other = i;
                }
            }
        }
        // A fresh view for the playing row must colour its title with the accent colour.
        View row = list.getAdapter().getView(playing, null, list);
        TextView title = row.findViewById(R.id.textViewTitle);
        assertEquals(main.getColor(R.color.colorAccent), title.getCurrentTextColor());
        // Rebinding the same view to another song reuses the same title TextView, so its colour
        // must be set back to white.
        list.getAdapter().getView(other, row, list);
        assertEquals(Color.WHITE, title.getCurrentTextColor());
    }

    @Test
    public void recentsWithoutTheServerOffersRetryWhichFillsTheList() throws Exception {
        waitForStartUp();
        // The server is stopped before ActivityMain is built, so the first recents fetch fails.
        MusicServer.stop();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View recents = fragment(0).getView();
        ViewGroup messages = recents.findViewById(R.id.relativeLayoutContainerMessage);
        waitUntil(() -> messages.getChildCount() > 0);
        // On failure the list is hidden as INVISIBLE while the message container shows the offline
        // text.
        assertEquals(View.INVISIBLE, recents.findViewById(R.id.listView).getVisibility());
        assertEquals("Sin conexión", ((TextView) messages.findViewById(R.id.textViewTitle)).getText().toString());

        // Restarting on the same port lets the retry button reach the server again.
        MusicServer.start(port);
        messages.findViewById(R.id.buttonAction).performClick();
        ListView list = loaded(recents.findViewById(R.id.listView));
        // A successful retry must remove the message views and show the list.
        assertEquals(0, messages.getChildCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Lo más nuevo", ((RootObject) list.getAdapter().getItem(0)).title);
    }

    @Test
    public void recentsRefreshChangesTheTappedRowsOnlyWithTheShownOnes() throws Exception {
        openMain();
        ListView list = page(0);
        refreshKeepsTheTappedRowsTheShownOnes(fragment(0), list);
    }

    @Test
    public void recentsRecreatedBeforeItsFirstFetchEndedFetchesAgain() {
        // Nothing is opened, so only the recents fetch is held back and the rebuilt screen has to
        // fetch it again.
        recreateBeforeTheFetches(() -> { });
        ListView list = loaded(fragment(0).getView().findViewById(R.id.listView));
        assertEquals("Lo más nuevo", ((RootObject) list.getAdapter().getItem(0)).title);
    }

    @Test
    public void highlightsHeaderPlaysItsSectionUnderItsOwnTitle() {
        openMain();
        ListView list = page(1);
        shadowOf(list).performItemClick(position(list, Utility.CELLTYPE_HEADERPLAY, "Destacados de la semana"));
        assertEquals("Destacados de la semana:  | 5008 | 5005,5015,5017,5007,5010,5001,5013,5014,5019", queue());
    }

    @Test
    public void highlightsRefreshChangesTheTappedRowsOnlyWithTheShownOnes() throws Exception {
        openMain();
        ListView list = page(1);
        refreshKeepsTheTappedRowsTheShownOnes(fragment(1), list);
    }

    @Test
    public void mixSongsPlayUnderMixAndACategoryPagesThroughItsSongs() {
        openMain();
        ListView mix = page(2);
        int salsa = position(mix, Utility.CELLTYPE_SONGOBJECT, "Salsa en la Ceiba");
        // A song tap in Mix queues its neighbouring rows, one song on each side here.
        shadowOf(mix).performItemClick(salsa);
        assertEquals("Mix: 5015 | 5014 | 5013", queue());

        shadowOf(mix).performItemClick(position(mix, Utility.CELLTYPE_HEADERPLAY, "Dembow"));
        idleBriefly();
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutContainerFragment);
        ListView category = loaded(top.getView().findViewById(R.id.listView));
        // The end of the first page is in view: the second page follows, and with all six songs no loading row.
        waitUntil(() -> category.getAdapter().getCount() == 8);
        assertEquals(5009, ((RootObject) category.getAdapter().getItem(7)).identity);
        shadowOf(category).performItemClick(position(category, Utility.CELLTYPE_SONGOBJECT, "Brisa de Verano"));
        assertEquals("Dembow: 5010,5017,5008,5007 | 5018 | 5009", queue());
        // The action row plays the whole category from its first song, with the songs before it
        // queued as next.
        shadowOf(category).performItemClick(position(category, Utility.CELLTYPE_ACTION, null));
        assertEquals("Dembow: 5018 | 5010 | 5017,5008,5007,5018,5009", queue());
    }

    @Test
    public void mixRefreshChangesTheTappedRowsOnlyWithTheShownOnes() throws Exception {
        openMain();
        ListView list = page(2);
        refreshKeepsTheTappedRowsTheShownOnes(fragment(2), list);
    }

    @Test
    public void aCategoryRefreshChangesTheTappedRowsOnlyWithTheShownOnes() throws Exception {
        openMain();
        Fragment category = openCategory("Dembow");
        ListView list = loaded(category.getView().findViewById(R.id.listView));
        waitUntil(() -> list.getAdapter().getCount() == 8);
        refreshKeepsTheTappedRowsTheShownOnes(category, list);
    }

    @Test
    public void aCategoryAsksForItsNextPageOnceWhileThatPageIsComing() throws Exception {
        openMain();
        page(2);
        List<Runnable> started = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        Fragment category = openCategory("Dembow");
        // The first page: its end in view asks for the next, and scrolls before that one runs ask for nothing.
        started.remove(0).run();
        idleBriefly();
        ListView list = category.getView().findViewById(R.id.listView);
        // The scroll listener is private to AbsListView, so it is read by reflection and called
        // directly.
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) field(list, AbsListView.class, "mOnScrollListener");
        for (int i = 0; i < 2; i++) {
            // First visible 0 with visible and total both equal to the row count puts the list end
            // in view; this is called twice before any fetch runs.
            scroll.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
        }
        // Only one next-page task may have been queued for the two scrolls.
        assertEquals(1, started.size());
        started.remove(0).run();
        waitUntil(() -> list.getAdapter().getCount() == 8);
    }

    @Test
    public void aCategoryWhoseViewIsMadeAgainShowsItsSongs() {
        openMain();
        Fragment category = openCategory("Dembow");
        loaded(category.getView().findViewById(R.id.listView));
        // The rebuilt view's first row is expected to be the category's action row.
        assertEquals(Utility.CELLTYPE_ACTION, ((RootObject) remakeView(category).getAdapter().getItem(0)).celltype);
    }

    @Test
    public void aCarouselPagePlaysItsCollectionWithoutTheAd() {
        openMain();
        ListView list = page(1);
        int row = position(list, Utility.CELLTYPE_COLLECTIONOBJECT, "Para bailar");
        list.setSelection(row);
        idleBriefly();
        // The carousel pager is the first child of the row's container.
        VelocityViewPager carousel = (VelocityViewPager) ((ViewGroup) list.getChildAt(row - list.getFirstVisiblePosition())
                .findViewById(R.id.relativeLayoutContainer)).getChildAt(0);
        // Six songs and, fourth, the native ad.
        assertEquals(7, carousel.getAdapter().getCount());
        // Moving to page 4 makes the pager create the pages around it, so the card of song 5013 is
        // among its children.
        carousel.setCurrentItem(4);
        idleBriefly();
        View card = null;
        for (int i = 0; i < carousel.getChildCount(); i++) {
            // Pages carry their SongObject as the view tag, which is how the card is picked out.
            if (((SongObject) carousel.getChildAt(i).getTag()).identity == 5013) {
                card = carousel.getChildAt(i);
            }
        }
        card.findViewById(R.id.linearLayoutContainer).performClick();
        // The queue has only the five other songs around 5013; the ad page is left out.
        assertEquals("Para bailar: 5007,5010,5001 | 5013 | 5014,5019", queue());
    }

    @Test
    public void anArtistFoundInSearchOpensItsPageWhoseRowsPlayUnderItsName() {
        openMain();
        ActivitySearch search = search("marisol");
        ListView results = search.findViewById(R.id.listView);
        shadowOf(results).performItemClick(position(results, Utility.CELLTYPE_ARTISTOBJECT, "Marisol Peña"));
        // Picking an artist should finish search, and its result is then delivered to main by
        // hand.
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(searchRequest, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idleBriefly();

        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutContainerFragment);
        assertTrue(top instanceof FragmentArtist);
        ListView list = loaded(top.getView().findViewById(R.id.listView));
        // The artist page's cover row must carry the artist's name.
        assertEquals("Marisol Peña", ((RootObject) list.getAdapter().getItem(position(list, Utility.CELLTYPE_ARTISTCOVER, null))).title);
        // The header plays under its own title, while the song tap below plays under the artist's
        // name.
        shadowOf(list).performItemClick(position(list, Utility.CELLTYPE_HEADERPLAY, "Lo más reciente"));
        assertEquals("Lo más reciente:  | 5020 | 5015,5006,5005,5004", queue());
        shadowOf(list).performItemClick(position(list, Utility.CELLTYPE_SONGOBJECT, "Amargue del Alma"));
        assertEquals("Marisol Peña: 5020,5015 | 5006 | 5005,5004", queue());
    }

    @Test
    public void anArtistRefreshChangesTheTappedRowsOnlyWithTheShownOnes() throws Exception {
        openMain();
        Fragment artist = openArtist();
        refreshKeepsTheTappedRowsTheShownOnes(artist, loaded(artist.getView().findViewById(R.id.listView)));
    }

    @Test
    public void anArtistPageRecreatedBeforeItsFirstFetchEndedFetchesAgainAndIsRefreshedByAPull() throws Exception {
        recreateBeforeTheFetches(this::openArtist);
        loaded(top().getView().findViewById(R.id.listView));
        SwipeRefreshLayout layout = top().getView().findViewById(R.id.swipeRefreshLayout);
        pull(top());
        // The pull has to end with the spinner hidden, which means the restored screen handles
        // refreshes.
        waitUntil(() -> !layout.isRefreshing());
    }

    @Test
    public void anArtistPageRecreatedAfterItsRowsCameShowsItsCover() {
        waitForStartUp();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        loaded(openArtist().getView().findViewById(R.id.listView));
        // The rows are saved as a rotation saves them, then the main screen is made again from that state.
        Bundle state = new Bundle();
        // Running AsyncTasks at once makes the rows saving during the state save complete before
        // the bundle is used.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.pause().stop().saveInstanceState(state);
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.destroy();
        main = Robolectric.buildActivity(ActivityMain.class).setup(state).get();
        ListView list = loaded(top().getView().findViewById(R.id.listView));
        // The first row is cast to ArtistObject, so a restored cover of another type fails here.
        assertEquals("Marisol Peña", ((ArtistObject) list.getAdapter().getItem(0)).title);
    }

    @Test
    public void anArtistPageWhoseViewIsMadeAgainShowsItsRows() {
        openMain();
        Fragment artist = openArtist();
        loaded(artist.getView().findViewById(R.id.listView));
        assertEquals(Utility.CELLTYPE_ARTISTCOVER, ((RootObject) remakeView(artist).getAdapter().getItem(0)).celltype);
    }

    @Test
    public void searchShowsDownloadsDeviceSongsAndOnlineResultsAndPlaysTheChosenSong() {
        // The song is saved as a download with a file path as its data, so it shows under the
        // downloads header.
        SongObject downloaded = Utility.DataFromSongIdentity(5005).get(0);
        downloaded.saveSongToDataBase(app, "/data/music/5005.part".getBytes());
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Registers DeviceMusic for the MediaStore authority, so the search can read device songs
        // after the audio permission above.
        Robolectric.setupContentProvider(DeviceMusic.class, MediaStore.AUTHORITY);
        openMain();
        // Start-up service commands are drained first, so the service queue below only holds what
        // search causes.
        runServiceCommands();

        // Back leaves search with an empty song, which plays nothing.
        ActivitySearch search = search("marisol");
        // Back finishes search with an empty song, and delivering that result should start no
        // service.
        search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(main).receiveResult(searchRequest, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertNull(shadowOf(app).getNextStartedService());

        search = search("marisol");
        ListView results = search.findViewById(R.id.listView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            RootObject row = (RootObject) results.getAdapter().getItem(i);
            // Song rows show as their identity and other rows as their title, which gives the
            // expected text below.
            rows.append(row.celltype.equals(Utility.CELLTYPE_SONGOBJECT) ? String.valueOf(row.identity) : row.title).append(';');
        }
        assertEquals("Descargas;5005;En el dispositivo;-7;Artistas;Marisol Peña;Canciones;5020;5015;5006;5005;5004;", rows.toString());

        // Tapping the song result and delivering it should start it in the mini player.
        shadowOf(results).performItemClick(position(results, Utility.CELLTYPE_SONGOBJECT, "Amargue del Alma"));
        shadowOf(main).receiveResult(searchRequest, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        runServiceCommands();
        View mini = main.findViewById(R.id.linearLayoutPlayerMini);
        assertEquals("Amargue del Alma", ((TextView) mini.findViewById(R.id.textViewTitle)).getText().toString());
    }

    @Test
    public void theServersResultsJoinTheSearchListOnTheMainThread() throws Exception {
        openMain();
        ActivitySearch search = search("marisol");
        // The same list object is held, so later changes to it can be seen without reading the
        // field again.
        ArrayList<?> rows = field(search, ActivitySearch.class, "customFields");
        // Running the fetch at once gets the server's answer in during setQuery.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((SearchView) find(search.getWindow().getDecorView(), SearchView.class)).setQuery("luna", false);
        // The server has answered, but its rows wait for the main thread that the list reads them on.
        assertEquals(0, rows.size());
        shadowOf(Looper.getMainLooper()).idle();
        ListView results = search.findViewById(R.id.listView);
        // After idling, the field and the adapter must agree on the row count.
        assertEquals(results.getAdapter().getCount(), rows.size());
        position(results, Utility.CELLTYPE_SONGOBJECT, "Luna de Santiago");
    }

    @Test
    public void aSearchRecreatedOnARotationStillShowsTheDownloads() {
        Utility.DataFromSongIdentity(5005).get(0).saveSongToDataBase(app, "/data/music/5005.part".getBytes());
        openMain();
        // The search screen is recreated before typing, and the downloads header must still come
        // first.
        ListView results = search("marisol", true).findViewById(R.id.listView);
        assertEquals(main.getString(R.string.header_downloads), ((RootObject) results.getAdapter().getItem(0)).title);
        // The downloaded song 5005 must be right under that header.
        assertEquals(5005, ((RootObject) results.getAdapter().getItem(1)).identity);
    }
}
