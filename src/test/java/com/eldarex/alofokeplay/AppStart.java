package com.eldarex.alofokeplay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app under Robolectric from the manifest's launcher activity against the music server stand-in
 * on 127.0.0.1, and writes a PNG of each screen on the way to the main screen into target/start/. Not a test (its
 * name keeps it out of the test run); it runs on request:
 *
 *   mvn -B test -Dtest=AppStart -Dstart.account="Ana Pérez <ana@example.com>"
 *
 * The host does what the device and the user would and Robolectric does not: it starts the activities and the
 * service the app asks for and hands back their results, tells the MediaPlayer the length of every song, closes the
 * start-up ad, taps the Google button and answers the sign-in intent with the account named above.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends HostedAppTest {

    private static final File OUT = new File("target/start");
    private int screens;

    @Test
    public void start() throws Exception {
        String account = System.getProperty("start.account", "").trim();
        assertTrue("name the account: -Dstart.account=\"Name <e-mail>\"", account.length() > 0);
        String name = account.contains("<") ? account.substring(0, account.indexOf('<')).trim() : account;
        String email = account.contains("<") ? account.substring(account.indexOf('<') + 1, account.indexOf('>')).trim() : "";

        // The host has started the server before the app's process, as the app calls it from its first moment.
        System.out.println("start: music server https://127.0.0.1:" + port + "/service/v1/");
        OUT.mkdirs();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FragmentActivity main = (FragmentActivity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        // The splash, with the start-up ad above it while one is shown.
        ShadowActivity.IntentForResult splashRequest = shadowOf(main).getNextStartedActivityForResult();
        Activity splash = launch(splashRequest.intent);
        snap(splash, "splash");
        run(() -> splash.isFinishing() || peekStarted(AdActivity.class) != null);
        if (!splash.isFinishing()) {
            Activity ad = launch(shadowOf(app).getNextStartedActivity());
            snap(ad, "ad");
            ((android.view.ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
            run(splash::isFinishing);
        }
        shadowOf(main).receiveResult(splashRequest.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());

        // Sign-in, while nobody is signed in.
        ShadowActivity.IntentForResult loginRequest = shadowOf(main).getNextStartedActivityForResult();
        if (loginRequest != null) {
            Activity login = launch(loginRequest.intent);
            snap(login, "signin");
            login.findViewById(R.id.imageButtonGoogle).performClick();
            ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
            Intent answer = new Intent()
                    .putExtra(GoogleSignIn.EXTRA_ID, "start-" + (email.length() > 0 ? email : name))
                    .putExtra(GoogleSignIn.EXTRA_NAME, name)
                    .putExtra(GoogleSignIn.EXTRA_EMAIL, email.length() > 0 ? email : null);
            shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, answer);
            run(login::isFinishing);
            shadowOf(main).receiveResult(loginRequest.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        }

        // The main screen, once its first page has filled from the server.
        View page = main.getSupportFragmentManager().getFragments().get(0).getView();
        ListView list = page.findViewById(R.id.listView);
        run(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        run(() -> false, 20);
        snap(main, "main");

        // The signed-in account on the "Mi música" page.
        ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
        run(() -> false, 20);
        snap(main, "mymusic");
        System.out.println("start: " + screens + " screens in " + OUT.getAbsolutePath());
    }

    private Activity launch(Intent intent) throws Exception {
        assertNotNull(intent);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        run(() -> false, 10);
        return activity;
    }

    private Intent peekStarted(Class<? extends Activity> type) {
        Intent started;
        while ((started = shadowOf(app).peekNextStartedActivity()) != null && !started.getComponent().getClassName().equals(type.getName())) {
            shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    // Runs the main looper, handing the service the commands the app sends it, until the condition holds.
    private void run(BooleanSupplier condition) {
        run(condition, 200);
        assertTrue(condition.getAsBoolean());
    }

    private void run(BooleanSupplier condition, int steps) {
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            Intent command;
            while ((command = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(command, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void snap(Activity activity, String screen) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(OUT, String.format("%d-%s.png", ++screens, screen));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: " + file.getPath());
    }
}
