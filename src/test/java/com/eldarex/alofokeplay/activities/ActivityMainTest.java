/*
 * Drives ActivityMain and the screens it starts. It checks the launcher intent and the first-page
 * preference, the splash with its ad, Google sign-in through ActivityLogin, a sign-in that
 * outlives its screen, and the tabbed shell with its player, search and notifications.
 * HostedAppTest gives every test a fresh application, the local server on the shared port and a
 * bound PlayerService. Sign-in state lives in shared preferences, so a test that needs a user
 * either calls signIn or goes through ActivityLogin. A result always travels by hand: read the
 * caller's request, build that activity from its intent, then pass the result back with
 * receiveResult, in that order.
 */
package com.eldarex.alofokeplay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.eldarex.alofokeplay.HostedAppTest;
import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.fragments.FragmentArtist;
import com.eldarex.alofokeplay.fragments.FragmentNotifications;
import com.eldarex.alofokeplay.services.PlayerService;
import com.eldarex.alofokeplay.utilities.AlofokePlayApplication;
import com.eldarex.alofokeplay.utilities.ArtistObject;
import com.eldarex.alofokeplay.utilities.NotificationObject;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The launch path through ActivityMain, against the music server stand-in on 127.0.0.1. Robolectric
 * starts no activity or service by itself: each test builds the screen that ActivityMain asked for and hands its
 * result back, binds ActivityMain to a PlayerService it built, and runs that service's commands.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ActivityMainTest extends HostedAppTest {

    @Test
    public void theLauncherOpensTheMainScreenOnTheChosenFirstPage() {
        // The package manager resolves the manifest's launcher entry, so this intent shows which
        // activity a tap on the app icon opens.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivityMain.class.getName(), launch.getComponent().getClassName());
        // The application Robolectric builds lazily is the one the app's static getInstance
        // returns, so app code that reaches it that way sees this test's app.
        assertSame(app, AlofokePlayApplication.getInstance());
        // Nothing has written the first-screen option yet, so this is its default value.
        assertEquals(Utility.SCREEN_RECENTS, Utility.getSharedPreference(app, Utility.PREFERENCES_OPTIONS_FIRSTSCREEN));

        // setup runs the activity through create, start, resume and visible; page 0 of the pager
        // is Recents.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(Utility.FRAGMENT_RECENTS, Utility.getSharedPreference(app, Utility.FRAGMENT_VISIBLE));

        // Changing the option affects only activities built after it; the running one keeps its
        // page.
        Utility.setSharedPreference(app, Utility.PREFERENCES_OPTIONS_FIRSTSCREEN, Utility.SCREEN_USER);
        ActivityMain again = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
        // Index 4 is the last of the five tabs, and the visible-fragment preference follows the
        // page that was opened.
        assertEquals(4, ((ViewPager) again.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(Utility.FRAGMENT_USER, Utility.getSharedPreference(app, Utility.FRAGMENT_VISIBLE));
    }

    @Test
    public void theSplashShowsTheStartAdThenSignInFollows() {
        // No user is signed in, so the first screen ActivityMain asks a result from is the splash.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowActivity.IntentForResult splashRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivitySplash.class.getName(), splashRequest.intent.getComponent().getClassName());

        // The splash is built from the exact intent ActivityMain sent, so it reads the same
        // extras.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, splashRequest.intent).setup().get();
        // The ad is started from the splash after a background load, so this waits, skipping
        // anything started earlier.
        Intent ad = waitForStartedActivity(AdActivity.class);
        // While the ad is up the 3 s timer does not close the splash; closing the ad does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(splash.isFinishing());
        // Building the AdActivity and finishing it is the user closing the ad; the idle below lets
        // the splash react to the close.
        Robolectric.buildActivity(AdActivity.class, ad).setup().get().finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());

        // Handing the splash's RESULT_OK back to ActivityMain moves it to its next step, the login
        // screen.
        shadowOf(main).receiveResult(splashRequest.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityLogin.class.getName(), next.intent.getComponent().getClassName());
    }

    @Test
    public void signInWithGoogleReachesTheMainScreenAndSignOutReturnsToIt() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowActivity.IntentForResult splashRequest = shadowOf(main).getNextStartedActivityForResult();
        // The splash itself is not built here: ActivityMain only needs its result to go on to the
        // login request.
        shadowOf(main).receiveResult(splashRequest.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult loginRequest = shadowOf(main).getNextStartedActivityForResult();

        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, loginRequest.intent).setup().get();
        // The Google button asks for a result with the Google sign-in action; Robolectric shows no
        // account picker, so its answer is built by hand below.
        login.findViewById(R.id.imageButtonGoogle).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.getAction());
        Intent account = new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g-4711")
                .putExtra(GoogleSignIn.EXTRA_NAME, "Ana Pérez")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "ana@example.com");
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, account);
        // ActivityLogin sends the account to the server on a background task; waitUntil pumps the
        // main looper and sleeps until login finishes itself.
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("success", shadowOf(login).getResultIntent().getStringExtra("login"));

        // ActivityMain receives login's own result intent; afterwards a user id is stored and
        // ActivityMain requests no further screen.
        shadowOf(main).receiveResult(loginRequest.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertNotEquals(Utility.INVALID_USER, Utility.getUserId(app));
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // FragmentConfig signs out by clearing the user and closing itself with removeFragment.
        Utility.setSharedPreference(app, Utility.PREFERENCES_USER_ID, "");
        main.removeFragment();
        // With the user id empty, removeFragment has no user to show and asks for ActivityLogin
        // again.
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aSignInStillRunningWhenTheScreenIsDestroyedEndsQuietly() {
        // The controller is kept so the screen can be paused, stopped and destroyed while the
        // sign-in is still waiting.
        ActivityController<ActivityLogin> controller = Robolectric.buildActivity(ActivityLogin.class).setup();
        ActivityLogin login = controller.get();
        login.findViewById(R.id.imageButtonGoogle).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work now goes into this list instead of running, so the server call waits
        // until the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-4711").putExtra(GoogleSignIn.EXTRA_NAME, "Ana Pérez"));
        // Rotated or closed before the server answers: the sign-in still completes, with nothing left to show.
        controller.pause().stop().destroy();
        // The only queued task is the sign-in started by receiveResult; it runs on the test
        // thread, and idling delivers its completion to a destroyed activity.
        tasks.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(Utility.INVALID_USER, Utility.getUserId(app));
    }

    @Test
    public void theSignInCarouselStartsWithOnlyItsFirstDotLit() {
        // Only create is run, so the dots are checked in the state they have before any paging or
        // resume.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).create().get();
        ViewGroup dots = login.findViewById(R.id.linearLayoutDots);
        for (int dot = 0; dot < dots.getChildCount(); dot++) {
            int expected = dot == 0 ? R.drawable.marcadoron : R.drawable.marcadoroff;
            // getCreatedFromResId tells which drawable resource each dot was made from: marcadoron
            // for dot 0, marcadoroff for the rest.
            assertEquals(expected, shadowOf(((ImageView) dots.getChildAt(dot)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void theMainShellHostsThePagesTheScreensAboveAndThePlayer() {
        // A signed-in user and a saved list built from the id string give the pages data to show.
        signIn("ana");
        Utility.getDataBaseInstance(app).saveList(app, "lista-1", "Favoritas", Utility.DataFromSongsList(",5001,5002,"));
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        TabLayout tabLayout = main.findViewById(R.id.tabLayout);
        assertEquals(5, tabLayout.getTabCount());
        assertEquals(main.getString(R.string.word_recents), tabLayout.getTabAt(0).getText().toString());

        // Every page, visited in turn and then again, shows its rows; the last visit is back on Recents.
        ListView list = null;
        // visit % 5 walks the tabs 1, 2, 3, 4, 0 and then again, so visit 10 selects tab 0 and
        // ends on Recents.
        for (int visit = 1; visit <= 10; visit++) {
            tabLayout.getTabAt(visit % 5).select();
            shadowOf(Looper.getMainLooper()).idle();
            // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which
            // is how the page for that tab is found.
            Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + visit % 5);
            ListView shown = page.getView().findViewById(R.id.listView);
            // At least two rows are required, so row 1, used for the tap below, exists on the last
            // page visited.
            waitUntil(() -> shown.getAdapter() != null && shown.getAdapter().getCount() > 1);
            list = shown;
        }

        // The Recents page's song tap plays it and the mini player shows it.
        SongObject song = (SongObject) list.getAdapter().getItem(1);
        shadowOf(list).performItemClick(1);
        // The tap only sends startService commands; handing them to the bound service lets the
        // server answer and the mini player update.
        runServiceCommands();
        View mini = main.findViewById(R.id.linearLayoutPlayerMini);
        assertEquals(song.title, ((TextView) mini.findViewById(R.id.textViewTitle)).getText().toString());

        // Search answers with an artist, whose page opens above the tabs; Back closes it.
        shadowOf(main).clickMenuItem(R.id.action_search);
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivitySearch.class.getName(), search.intent.getComponent().getClassName());
        assertEquals("search", search.intent.getStringExtra("action"));
        ArtistObject artist = new ArtistObject();
        artist.identity = 12;
        artist.title = "Marisol Peña";
        // The search result carries a Parcelable ArtistObject under "artistObject", which
        // ActivityMain passes on to the artist page as "selectArtist".
        shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("artistObject", artist));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isPresentingFragmentAbove());
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutContainerFragment);
        assertTrue(top instanceof FragmentArtist);
        assertEquals(12, ((ArtistObject) top.getArguments().getParcelable("selectArtist")).identity);
        assertEquals(Utility.FRAGMENT_ARTIST, Utility.getSharedPreference(app, Utility.FRAGMENT_VISIBLE));
        // While a fragment sits above the pager, the tabs are hidden.
        assertEquals(View.GONE, tabLayout.getVisibility());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isPresentingFragmentAbove());
        assertEquals(View.VISIBLE, tabLayout.getVisibility());
        // Back returns to the pager page last shown, which the loop left on Recents.
        assertEquals(Utility.FRAGMENT_RECENTS, Utility.getSharedPreference(app, Utility.FRAGMENT_VISIBLE));

        // A tap on a pushed message brings the running screen forward with it; it opens the notifications.
        NotificationObject notification = new NotificationObject();
        notification.identity = 902;
        notification.type = Utility.NOTIFICATION_TYPE_BROADCAST;
        // controller.newIntent gives the intent to the running ActivityMain through onNewIntent
        // instead of building a second instance.
        controller.newIntent(new Intent(app, ActivityMain.class).putExtra("notification", notification));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutContainerFragment) instanceof FragmentNotifications);
    }
}
