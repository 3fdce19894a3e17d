package com.eldarex.alofokeplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldarex.alofokeplay.services.PlayerService;
import com.eldarex.alofokeplay.utilities.Utility;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import musicserver.MusicServer;

/**
 * The host's part for tests that run the app as a whole: the music server stand-in on 127.0.0.1 with the app pointed
 * at it, and what a device does for the app and Robolectric does not (Firebase's init provider, a length for every
 * song the MediaPlayer is given, a PlayerService to bind to and to hand the started commands to), on the start's
 * screen size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class HostedAppTest {

    protected static int port;
    protected Application app;
    protected PlayerService service;

    @BeforeClass
    public static void pointAtServer() throws Exception {
        // The app calls its server from AlofokePlayApplication.onCreate on: the address is set and the server is up
        // before the application is made (lazily, in setUpHost).
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        System.setProperty("alofokeplay.server", "https://127.0.0.1:" + port + "/service/v1/");
    }

    @Before
    public void setUpHost() throws Exception {
        // Started once Robolectric has set up its TLS provider.
        MusicServer.start(port);
        dropSharedInstances();
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create(app.getPackageName() + ".firebaseinitprovider");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 100));
        service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
    }

    @After
    public void tearDownHost() throws Exception {
        // The app's tasks still running end first: the next test's server, on the same port, and its shared
        // instances are not to get their late requests and rows.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 100 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
            Thread.sleep(50);
        }
        MusicServer.stop();
        dropSharedInstances();
    }

    // Robolectric runs every test in the same class loader: the shared instances made for an earlier test's app are
    // dropped, so that each app starts without them as a new process would.
    private static void dropSharedInstances() throws Exception {
        for (String name : new String[] {"dataBaseManager", "adsManager", "musicDownloader", "imageDownloader", "likesManager", "followsManager"}) {
            Field field = Utility.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** A field that the app or a library keeps to itself, read by reflection (of is null for a static one). */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object of, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in as ActivityLogin does after the account picker answered, and returns the user id. */
    protected String signIn(String name) {
        Utility.setSharedPreference(app, Utility.PREFERENCES_USER_SERVICEID, "test-" + name);
        Utility.setSharedPreference(app, Utility.PREFERENCES_USER_SERVICETYPE, "google");
        Utility.setSharedPreference(app, Utility.PREFERENCES_USER_NAME, name);
        Utility.setSharedPreference(app, Utility.PREFERENCES_USER_EMAIL, name + "@example.com");
        Utility.setSharedPreference(app, Utility.PREFERENCES_USER_PICTURE, "");
        assertTrue("success".equals(Utility.DataFromInitializeUser(app, Utility.DataFromLogin(app))));
        return Utility.getUserId(app);
    }

    /** Hands the commands the app sent with startService to the service, while the server answers. */
    protected void runServiceCommands() {
        for (int i = 0; i < 20; i++) {
            Intent command;
            while ((command = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(command, 0, 1);
            }
            idleBriefly();
        }
    }

    /** Robolectric keeps every started activity in one list; the ones before the awaited one are passed over. */
    protected Intent waitForStartedActivity(Class<? extends Activity> type) {
        waitUntil(() -> {
            Intent started;
            while ((started = shadowOf(app).peekNextStartedActivity()) != null && !started.getComponent().getClassName().equals(type.getName())) {
                shadowOf(app).getNextStartedActivity();
            }
            return started != null;
        });
        return shadowOf(app).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, giving the app's background tasks time to finish. */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idleBriefly();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void idleBriefly() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The device's music library (MediaStore) with one song, whose file is at path. */
    public static class DeviceMusic extends ContentProvider {
        public static String path = "/sdcard/Music/marisol.mp3";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {7, "Marisol en vivo", "Marisol Peña", "En vivo", path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
