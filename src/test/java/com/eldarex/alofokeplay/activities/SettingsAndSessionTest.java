/*
 * Drives ActivityMain and its settings, QR reader, ad and saved-state paths under Robolectric,
 * with the local MusicServer answering the app's requests. Most tests sign a user in, build
 * ActivityMain, then either open the settings list or wait for the recents list to fill. Tapping a
 * row usually makes a request to the server or a command to PlayerService, so the tests check
 * stored preferences, database rows, started activities and toasts. Work posted to the main looper
 * only runs when a test idles it or waits in waitUntil. Player commands only take effect after
 * runServiceCommands.
 */
package com.eldarex.alofokeplay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.eldarex.alofokeplay.HostedAppTest;
import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.fragments.FragmentConfig;
import com.eldarex.alofokeplay.managers.AdsManager;
import com.eldarex.alofokeplay.services.PlayerService;
import com.eldarex.alofokeplay.utilities.CollectionObject;
import com.eldarex.alofokeplay.utilities.DataBaseManager;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import me.dm7.barcodescanner.core.BarcodeScannerView;

import musicserver.MusicServer;

/**
 * Settings, web-player pairing, sign-out, ads, saved state and the return from the background,
 * against the music server stand-in on 127.0.0.1.
 */
public class SettingsAndSessionTest extends HostedAppTest {

    /**
     * Runs every task queued on the main looper, so posted UI updates and listener callbacks have
     * happened before the next assertion reads their results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ActivityMain for a signed-in user, with the settings screen opened from its menu. */
    private ListView openSettings(ActivityMain main) {
        // Opening settings goes through the options menu, as a user would, and the fragment
        // transaction only takes effect once the looper is idled.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        idle();
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutContainerFragment);
        // Fails here if something other than FragmentConfig sits on top, so a wrong screen never
        // hands back an unrelated list.
        assertTrue(top instanceof FragmentConfig);
        return top.getView().findViewById(R.id.listView);
    }

    /** The position of the settings row with that reference (and subtext, when given). */
    private static int position(ListView list, String reference, String subtext) {
        ListAdapter adapter = list.getAdapter();
        // Scans the adapter in order and returns the first match, so when rows share a reference
        // only the subtext can tell them apart, as the quality radios do.
        for (int i = 0; i < adapter.getCount(); i++) {
            RootObject row = (RootObject) adapter.getItem(i);
            if (reference.equals(row.reference) && (subtext == null || subtext.equals(row.subtext))) {
                return i;
            }
        }
        // A missing row fails the test with the reference named, instead of returning a position
        // that later taps would misuse.
        throw new AssertionError("no row " + reference);
    }

    /** The next screen the activity asked for with that class; the ones before it are passed over. */
    private static ShadowActivity.IntentForResult nextRequest(Activity activity, Class<? extends Activity> type) {
        ShadowActivity.IntentForResult request;
        do {
            // Each call takes a request off the shadow's queue, so any requests skipped on the way
            // are gone for later calls as well.
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && !request.intent.getComponent().getClassName().equals(type.getName()));
        // A null here means the queue ran out before any request for that class was found.
        assertNotNull(request);
        return request;
    }

    private static View row(ListView list, int position) {
        // With a null convertView the adapter builds a fresh row from its current data, so calling
        // this again after a click shows the new state rather than a stale view.
        return list.getAdapter().getView(position, null, list);
    }

    private static int imageOf(View view) {
        // Compares by the resource id the drawable was loaded from, which holds only when the view
        // is an ImageView whose drawable came from a resource.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsStoreEachChoiceAndUploadItForTheUser() {
        signIn("ana");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView list = openSettings(main);

        // The notifications switch shows the stored "on"; turning it off stores and uploads "off".
        SwitchCompat notifications = row(list, position(list, Utility.PREFERENCES_OPTIONS_NOTIFICATIONS, null)).findViewById(R.id.switchOption);
        // The notifications switch is expected to start checked for a freshly signed-in user.
        assertTrue(notifications.isChecked());
        notifications.performClick();
        assertEquals(Utility.BOOLEAN_FALSE, Utility.getSharedPreference(app, Utility.PREFERENCES_OPTIONS_NOTIFICATIONS));

        // A quality radio selects itself and clears the others of its group.
        int auto = position(list, Utility.PREFERENCES_OPTIONS_PREFERREDQUALITY, Utility.QUALITY_AUTO);
        int high = position(list, Utility.PREFERENCES_OPTIONS_PREFERREDQUALITY, Utility.QUALITY_HIGH);
        assertEquals(R.drawable.radiobuttonselected, imageOf(row(list, auto).findViewById(R.id.imageButtonOptions)));
        row(list, high).findViewById(R.id.imageButtonOptions).performClick();
        assertEquals(Utility.QUALITY_HIGH, Utility.getSharedPreference(app, Utility.PREFERENCES_OPTIONS_PREFERREDQUALITY));
        // The auto row is rebuilt from the adapter after the click, so this checks the stored
        // selection and not the old view.
        assertEquals(R.drawable.radiobutton, imageOf(row(list, auto).findViewById(R.id.imageButtonOptions)));
        assertEquals(R.drawable.radiobuttonselected, imageOf(row(list, high).findViewById(R.id.imageButtonOptions)));

        // The server keeps them for the user: a device that lost them gets them back with the next sync.
        waitUntil(() -> {
            Utility.setSharedPreference(app, Utility.PREFERENCES_OPTIONS_NOTIFICATIONS, Utility.BOOLEAN_TRUE);
            Utility.setSharedPreference(app, Utility.PREFERENCES_OPTIONS_PREFERREDQUALITY, Utility.QUALITY_AUTO);
            Utility.DataFromSyncConfig(app);
            return Utility.BOOLEAN_FALSE.equals(Utility.getSharedPreference(app, Utility.PREFERENCES_OPTIONS_NOTIFICATIONS))
                    && Utility.QUALITY_HIGH.equals(Utility.getSharedPreference(app, Utility.PREFERENCES_OPTIONS_PREFERREDQUALITY));
        });
    }

    private static String newWebPlayerToken() throws Exception {
        // Sends an empty parameter list to the server base URL taken from the alofokeplay.server
        // system property; the reply must be JSON with data.token, or JSONObject throws.
        String body = Utility.getConnectionData(System.getProperty("alofokeplay.server") + "player.newtoken.json.php", new ArrayList<BasicNameValuePair>());
        return new JSONObject(body).getJSONObject("data").getString("token");
    }

    private static Result qr(String text) {
        // Only the text and the QR format are set; the raw bytes and result points stay null
        // because the reader is not expected to need them.
        return new Result(text, null, null, BarcodeFormat.QR_CODE);
    }

    /** Whether the scanner holds an open camera (the library keeps it in a private field). */
    private static boolean cameraOn(ActivityQRReader reader) {
        try {
            // The library keeps its camera in a private field, so it is read by reflection: a
            // non-null wrapper means a camera is open.
            Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
            wrapper.setAccessible(true);
            return wrapper.get(reader.findViewById(R.id.scannerView)) != null;
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field turns into a test failure here instead of a false "camera
            // off".
            throw new AssertionError(e);
        }
    }

    @Test
    public void settingsWhoseViewIsMadeAgainShowTheirRows() {
        signIn("ana");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        openSettings(main);
        // The fragment is kept while its view is taken down and made again, as a back stack may do.
        Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutContainerFragment);
        // commitNow on detach and then attach destroys and re-creates the fragment's view while
        // the same fragment instance stays, so its adapter has to be bound again to the new
        // ListView.
        main.getSupportFragmentManager().beginTransaction().detach(settings).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(settings).commitNow();
        ListView list = settings.getView().findViewById(R.id.listView);
        // Throws if the rebuilt list lacks the notifications row, which is this test's whole
        // assertion.
        position(list, Utility.PREFERENCES_OPTIONS_NOTIFICATIONS, null);
    }

    @Test
    public void theWebPlayersCodePairsItWithTheUser() throws Exception {
        signIn("ana");
        // The token is fetched before any screen opens, so the server knows it as an unpaired
        // web-player code when it is scanned.
        String token = newWebPlayerToken();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView list = openSettings(main);
        // The web login row is found by its reference, and its tap should ask for ActivityQRReader
        // for a result.
        shadowOf(list).performItemClick(position(list, "alofokeplayweblogin", null));
        ShadowActivity.IntentForResult request = nextRequest(main, ActivityQRReader.class);

        // The camera permission is granted before setup, so the scan button opens the camera
        // rather than asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ActivityQRReader> controller = Robolectric.buildActivity(ActivityQRReader.class, request.intent).setup();
        ActivityQRReader reader = controller.get();
        reader.findViewById(R.id.buttonScanner).performClick();
        // The camera opens asynchronously, so the test polls the private wrapper instead of
        // checking right after the click.
        waitUntil(() -> cameraOn(reader));

        // The camera stops while the screen is paused and starts again when it comes back.
        controller.pause();
        assertFalse(cameraOn(reader));
        controller.resume();
        waitUntil(() -> cameraOn(reader));

        // Text that is not "EldaRex:<token>" is refused; the web player's code pairs.
        reader.handleResult(qr("EldaRex"));
        assertEquals(reader.getString(R.string.alert_qrwrong), ShadowToast.getTextOfLatestToast());
        reader.handleResult(qr("EldaRex:" + token));
        // Pairing is a server round trip, so the test waits until the subtitle shows the success
        // title.
        waitUntil(() -> reader.getString(R.string.message_qrsuccess_title).equals(((TextView) reader.findViewById(R.id.textViewSubTitle)).getText().toString()));
        // After a successful pairing the same button closes the screen instead of scanning.
        reader.findViewById(R.id.buttonScanner).performClick();
        assertTrue(reader.isFinishing());
        controller.pause().stop().destroy();

        // The server paired the code with this user: another user is refused it.
        signIn("beto");
        ActivityController<ActivityQRReader> otherController = Robolectric.buildActivity(ActivityQRReader.class, request.intent).setup();
        ActivityQRReader other = otherController.get();
        other.handleResult(qr("EldaRex:" + token));
        // The refusal comes from the server, so its toast text is polled for rather than read at
        // once.
        waitUntil(() -> other.getString(R.string.alert_qrnoatuhorized).equals(ShadowToast.getTextOfLatestToast()));

        // Up while the camera runs closes the screen.
        other.findViewById(R.id.buttonScanner).performClick();
        waitUntil(() -> cameraOn(other));
        // Home is pressed only after the camera is confirmed open, so this covers closing the
        // screen mid-scan.
        shadowOf(other).clickMenuItem(android.R.id.home);
        assertTrue(other.isFinishing());
        otherController.pause().stop().destroy();
    }

    @Test
    public void signOutWipesTheUsersDataStopsThePlayerAndAsksForSignInAgain() {
        signIn("ana");
        DataBaseManager db = Utility.getDataBaseInstance(app);
        // One like, one follow, one notification and one list are stored, so each can be checked
        // one by one after sign-out.
        db.InsertLike(5001);
        db.InsertFollow(12);
        db.insertNotification(901, "2021-03-14 19:05:22 -0400", Utility.NOTIFICATION_TYPE_BROADCAST, "Hola", 0, 0);
        db.saveList(app, "77", "Favoritas", new ArrayList<SongObject>());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView list = openSettings(main);

        // The "sesion" row opens a confirmation dialog instead of signing out right away.
        shadowOf(list).performItemClick(position(list, "sesion", null));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog text is the session alert formatted with the signed-in user's name.
        assertEquals(main.getString(R.string.alert_session_text, "ana"), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the positive button run before the state is checked.
        idle();

        assertEquals(Utility.INVALID_USER, Utility.getUserId(app));
        assertEquals("", Utility.getSharedPreference(app, Utility.PREFERENCES_USER_NAME));
        assertFalse(db.ExistLike(5001));
        assertFalse(db.ExistFollow(12));
        assertFalse(db.existNotification(901));
        // An empty store of lists is expected to come back as null, not as an empty list.
        assertNull(db.listsFromDataBase(app));
        // Sign-out must have stopped PlayerService, which the shadow application records as a
        // stopped service.
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(main.getString(R.string.alert_sessionclosed), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isPresentingFragmentAbove());
        // The sign-in screen must be asked for; any other requests before it are skipped.
        nextRequest(main, ActivityLogin.class);
    }

    private static ListView recentsList(ActivityMain main) {
        // Takes the first fragment the manager knows, which is taken to be the recents page of the
        // pager.
        ListView list = main.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listView);
        // The list only counts as filled once its adapter holds more than one row.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return list;
    }

    /** The position of the first row of that cell type from the given one on, or -1. */
    private static int firstRow(ListView list, String celltype, int from) {
        // Starting at from lets a caller look for the next row of a type past one already found,
        // as the interstitial test does with first + 1.
        for (int i = from; i < list.getAdapter().getCount(); i++) {
            if (((RootObject) list.getAdapter().getItem(i)).celltype.equals(celltype)) {
                return i;
            }
        }
        // -1 means no row of that type, which the ads-off check relies on.
        return -1;
    }

    @Test
    public void anInterstitialPausesTheSongUntilItIsClosed() {
        signIn("ana");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView list = recentsList(main);

        // The first prepared song only loads the interstitial; the next one shows it over the paused song.
        int first = firstRow(list, Utility.CELLTYPE_SONGOBJECT, 0);
        // The first song tap only starts playback; runServiceCommands then lets PlayerService act
        // on it.
        shadowOf(list).performItemClick(first);
        runServiceCommands();
        assertEquals(Utility.PLAYER_STATE_PLAYING, Utility.getSharedPreference(app, Utility.PLAYER_STATE_CURRENT));
        Intent started;
        // Drains every activity started so far and checks that none of them is the ad activity,
        // because the first song should only load the interstitial.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(started.getComponent().getClassName().equals(AdActivity.class.getName()));
        }
        shadowOf(list).performItemClick(firstRow(list, Utility.CELLTYPE_SONGOBJECT, first + 1));
        runServiceCommands();
        // The second song's preparation should start AdActivity; the song is expected paused while
        // it shows.
        Intent ad = waitForStartedActivity(AdActivity.class);
        assertEquals(Utility.PLAYER_STATE_PAUSE, Utility.getSharedPreference(app, Utility.PLAYER_STATE_CURRENT));
        // While an interstitial is showing, another show request should be turned down.
        assertFalse(Utility.getAdsManagerInstance(app).requestShowStaticAd());

        // Finishing the ad activity stands for the user closing the ad, after which the service
        // should resume the song.
        Robolectric.buildActivity(AdActivity.class, ad).setup().get().finish();
        runServiceCommands();
        assertEquals(Utility.PLAYER_STATE_PLAYING, Utility.getSharedPreference(app, Utility.PLAYER_STATE_CURRENT));
    }

    @Test
    public void bannersAndNativeAdsFillTheirCellsUnlessAdsAreOff() {
        // The lists read the native-ad position that start-up stores, so the test waits until that
        // preference is no longer empty.
        waitUntil(() -> !Utility.getSharedPreference(app, Utility.ADS_NATIVE_POSITION).isEmpty());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView list = recentsList(main);

        // The banner goes into the ad cell on screen and shows once loaded.
        int banner = firstRow(list, Utility.CELLTYPE_ADS, 0);
        // setSelection brings the ad row on screen; the child index is the adapter position minus
        // the first visible position, because ListView only keeps views for visible rows.
        list.setSelection(banner);
        idle();
        ViewGroup bannerCell = list.getChildAt(banner - list.getFirstVisiblePosition()).findViewById(R.id.relativeLayoutContainer);
        // Alpha 1 is what this test counts as the banner being shown once loaded.
        waitUntil(() -> bannerCell.getChildCount() > 0 && bannerCell.getChildAt(0) instanceof AdView && bannerCell.getChildAt(0).getAlpha() == 1);

        // A carousel holds a native ad page, filled with the ad once it has loaded.
        int carousel = firstRow(list, Utility.CELLTYPE_COLLECTIONOBJECT, 0);
        list.setSelection(carousel);
        idle();
        View row = list.getChildAt(carousel - list.getFirstVisiblePosition());
        // The native ad may land on any carousel page, so the headline is searched for through the
        // whole row tree.
        waitUntil(() -> {
            TextView headline = nativeAdHeadline(row);
            return headline != null && headline.isShown() && headline.getText().length() > 0;
        });

        // With ads switched off the lists carry no ad cells.
        Utility.setSharedPreference(app, Utility.ADS_APP_ENABLE, Utility.BOOLEAN_FALSE);
        ListView plain = recentsList(Robolectric.buildActivity(ActivityMain.class).setup().get());
        assertEquals(-1, firstRow(plain, Utility.CELLTYPE_ADS, 0));
    }

    @Test
    public void aBannerThatFailsToLoadLeavesItsCellToTheNextBanner() {
        waitUntil(() -> !Utility.getSharedPreference(app, Utility.ADS_NATIVE_POSITION).isEmpty());
        ListView list = recentsList(Robolectric.buildActivity(ActivityMain.class).setup().get());
        int banner = firstRow(list, Utility.CELLTYPE_ADS, 0);
        list.setSelection(banner);
        idle();
        ViewGroup bannerCell = list.getChildAt(banner - list.getFirstVisiblePosition()).findViewById(R.id.relativeLayoutContainer);
        waitUntil(() -> bannerCell.getChildCount() > 0 && bannerCell.getChildAt(0) instanceof AdView);
        // The banner placed in the cell is kept, so later checks can tell it apart from the one
        // that replaces it.
        AdView failed = (AdView) bannerCell.getChildAt(0);

        // A refresh that finds no ad: the banner leaves its cell, and the next one drawn is the only banner shown.
        failed.getAdListener().onAdFailedToLoad(3);
        assertNull(failed.getParent());
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        waitUntil(() -> {
            ArrayList<View> banners = new ArrayList<>();
            // Collects every AdView inside the visible cells; rows without a container are skipped
            // by the null check.
            for (int i = 0; i < list.getChildCount(); i++) {
                ViewGroup cell = list.getChildAt(i).findViewById(R.id.relativeLayoutContainer);
                for (int j = 0; cell != null && j < cell.getChildCount(); j++) {
                    if (cell.getChildAt(j) instanceof AdView) {
                        banners.add(cell.getChildAt(j));
                    }
                }
            }
            // Exactly one banner and not the failed one: the failed banner must not be re-added
            // and no cell may get two.
            return banners.size() == 1 && banners.get(0) != failed;
        });
    }

    @Test
    public void anInterstitialLoadingAfterAnHourOldOneIsNotRequestedAgain() throws Exception {
        AdsManager ads = Utility.getAdsManagerInstance(app);
        // The last interstitial loaded two hours ago, in an earlier run.
        Utility.setSharedPreference(app, Utility.ADS_ADMOB_RELOAD, String.valueOf(Calendar.getInstance().getTimeInMillis() - 7200000L));

        // With a stale reload time the first request starts loading a new interstitial and has
        // nothing ready to show yet.
        assertFalse(ads.requestShowStaticAd());
        // The private staticAd field is read, so the next call can be checked to keep the same
        // loading ad.
        Object loading = field(ads, AdsManager.class, "staticAd");
        // A request while the new interstitial loads waits for it; once loaded it is shown.
        assertFalse(ads.requestShowStaticAd());
        // assertSame shows that the second request waited on the ad already loading instead of
        // starting another load.
        assertSame(loading, field(ads, AdsManager.class, "staticAd"));
        idle();
        // After the looper runs the load callback, the same manager is expected to show the ad.
        assertTrue(ads.requestShowStaticAd());
    }

    /** The headline of the native ad inside a carousel row, or null while there is none. */
    private static TextView nativeAdHeadline(View view) {
        // Depth-first search that stops at the first native ad view and returns its title text
        // view.
        if (view instanceof UnifiedNativeAdView) {
            return view.findViewById(R.id.textViewTitle);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = nativeAdHeadline(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Null while no native ad view exists yet, which the caller's waitUntil treats as not yet
        // loaded.
        return null;
    }

    @Test
    public void aRecreatedScreenGetsItsRowsBackFromTheDatabase() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // The rows are captured as text first, so they can be compared after the screen is
        // rebuilt.
        ArrayList<String> before = titles(recentsList(controller.get()));

        Bundle state = new Bundle();
        // State is saved after stop, as the framework does, which is when the fragment writes its
        // rows to the database.
        controller.pause().stop().saveInstanceState(state);
        // Saving the rows runs in the background, so the test waits until rows under the recents
        // descriptor exist.
        waitUntil(() -> savedRows("FragmentRecents") > 0);
        controller.destroy();
        // Not fetched again: the server is gone.
        MusicServer.stop();
        ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup(state).get();
        assertEquals(before, titles(recentsList(again)));
    }

    private int savedRows(String descriptor) {
        Cursor cursor = Utility.getDataBaseInstance(app).getSavedStateList(descriptor, 0, 1000);
        // A null cursor is counted as zero saved rows, so waitUntil keeps polling; a real cursor
        // is closed after counting.
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Each row as "celltype title", with a carousel's songs after it. */
    private static ArrayList<String> titles(ListView list) {
        // The songs inside a carousel are listed too, so a collection restored without its songs
        // would not compare equal.
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RootObject row = (RootObject) list.getAdapter().getItem(i);
            titles.add(row.celltype + " " + row.title);
            if (row instanceof CollectionObject) {
                for (RootObject song : ((CollectionObject) row).objects) {
                    titles.add("  " + song.celltype + " " + song.title);
                }
            }
        }
        return titles;
    }

    @Test
    public void comingBackFromTheBackgroundRefreshesThePlayer() {
        signIn("ana");
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        ListView list = recentsList(main);
        shadowOf(list).performItemClick(firstRow(list, Utility.CELLTYPE_SONGOBJECT, 0));
        runServiceCommands();
        // The pause is sent straight to the service, so the mini player's shown time stays fixed
        // for the comparison below.
        service.onStartCommand(new Intent(app, PlayerService.class).putExtra("action", PlayerService.ACTION_PAUSE), 0, 1);
        TextView currentTime = main.findViewById(R.id.textViewCurrentTime);
        String shown = currentTime.getText().toString();

        // Another screen of the app in front is not the background.
        ActivityController<ActivitySearch> search = Robolectric.buildActivity(ActivitySearch.class, new Intent().putExtra("action", "search")).setup();
        // ActivitySearch was built and started first, so ActivityMain stopping while it is in
        // front should not mark the app as in the background.
        controller.pause().stop();
        assertEquals(Utility.BOOLEAN_FALSE, Utility.getSharedPreference(app, Utility.ADS_APP_BACKGROUND));
        // Only when the last visible screen is gone should the background flag flip to true.
        search.pause().stop().destroy();
        assertEquals(Utility.BOOLEAN_TRUE, Utility.getSharedPreference(app, Utility.ADS_APP_BACKGROUND));

        // In the background no interstitial is shown, and the song is moved on from the lock screen.
        assertFalse(Utility.getAdsManagerInstance(app).requestShowStaticAd());
        // A position change while in the background stands for a lock-screen seek; the hidden
        // player view is expected not to update.
        service.onStartCommand(new Intent(app, PlayerService.class).putExtra("action", PlayerService.ACTION_POSITION_CHANGED).putExtra("position", 61000), 0, 1);
        idle();
        assertEquals(shown, currentTime.getText().toString());

        // Back in front, the player asks the service for the position.
        controller.restart().resume();
        runServiceCommands();
        assertEquals(Utility.BOOLEAN_FALSE, Utility.getSharedPreference(app, Utility.ADS_APP_BACKGROUND));
        // The shown time must now match the position sent while in the background.
        assertEquals(Utility.getTimeString(61000), currentTime.getText().toString());
        // In the foreground the interstitial becomes showable again.
        assertTrue(Utility.getAdsManagerInstance(app).requestShowStaticAd());
    }
}
