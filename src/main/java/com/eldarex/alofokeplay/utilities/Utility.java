/*
 * Holds the app's shared constants, reads and writes every setting as a string in one private
 * preferences file, and hands out one lazily made instance of each manager and downloader. Its
 * list helpers turn a tapped row into a copied playlist plus a start index, and its text helpers
 * format counts, durations and relative dates. Each server call in this class goes through
 * requestServer, which posts form pairs via getConnectionData and passes on only answers whose
 * status is success. The Data* methods then parse the "data" member into row objects, or write it
 * into preferences and the likes, follows and options managers. The network methods block, so they
 * belong off the main thread, as sendStats arranges with its own thread.
 */
package com.eldarex.alofokeplay.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.managers.AdsManager;
import com.eldarex.alofokeplay.managers.FollowsManager;
import com.eldarex.alofokeplay.managers.LikesManager;
import com.eldarex.alofokeplay.managers.OptionsManager;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Constants, preferences, shared instances, small helpers and the calls to the music server.
 */
public class Utility {

    //Cell types (FieldsAdapter maps each one to a view type)...
    public static final String CELLTYPE_ROOTOBJECT              = "rootobject";
    public static final String CELLTYPE_COLLECTIONOBJECT         = "collectionobject";
    /**
     * rowsFromJsonArray gives untyped server objects this cell type, and the playlist and index
     * helpers count only rows that carry it. Ads, headers and the interactions row therefore never
     * enter a playlist.
     */
    public static final String CELLTYPE_SONGOBJECT              = "songobject";
    public static final String CELLTYPE_ARTISTCOVER             = "artistcover";
    public static final String CELLTYPE_ARTISTOBJECT            = "artistobject";
    public static final String CELLTYPE_LETTER                  = "letter";
    public static final String CELLTYPE_COVERSONG               = "coversong";
    public static final String CELLTYPE_HEADERPLAY              = "headerplay";
    public static final String CELLTYPE_LOADING                 = "loading";
    public static final String CELLTYPE_INFO                    = "info";
    public static final String CELLTYPE_ACTION                  = "action";
    public static final String CELLTYPE_SUSCRIPTIONCREATE       = "suscriptioncreate";
    /**
     * normalizeListWithoutAds drops list entries with this cell type, together with null entries.
     */
    public static final String CELLTYPE_ADS                     = "ads";
    public static final String CELLTYPE_HEADERSIMPLE            = "headersimple";
    public static final String CELLTYPE_HEADERDATE              = "headerdate";
    public static final String CELLTYPE_USERCOVER               = "usercover";
    public static final String CELLTYPE_MESSAGEIMAGE            = "messageimage";
    public static final String CELLTYPE_PLAYLIST                = "playlist";
    public static final String CELLTYPE_OPTIONS_ACTION          = "optionsaction";
    public static final String CELLTYPE_OPTIONS_RADIO           = "optionsradio";
    public static final String CELLTYPE_OPTIONS_SWITCH          = "optionsswitch";
    public static final String CELLTYPE_ELDAREX                 = "eldarex";
    public static final String CELLTYPE_FOOTER                  = "footer";
    public static final String CELLTYPE_NOTIFICATION_SONG       = "notificationsong";
    public static final String CELLTYPE_NOTIFICATION_BROADCAST  = "notificationbroadcast";
    /**
     * DataFromSongInteractions sets this type on its leading song row, so isPlayableRow rejects
     * that row even though it is a SongObject.
     */
    public static final String CELLTYPE_INTERACTIONS            = "interactions";

    //Preferences (all of them in one file)...
    public static final String PREFERENCES_PATH_NAME                    = "alofokeplay_preferences";
    public static final String PLAYER_STATE_CURRENT                     = "player_state_current";
    public static final String PLAYER_SONGIDENTITY                      = "player_songidentity";
    public static final String PLAYER_AUTOSTART                         = "player_autostart";
    public static final String CONTEXT_MENU_SONGIDENTITY                = "context_menu_songidentity";
    public static final String FRAGMENT_VISIBLE                         = "fragment_visible";
    public static final String ADS_APP_BACKGROUND                       = "ads_app_background";
    public static final String ADS_APP_CURRENTACTIVITY                  = "ads_app_currentactivity";
    public static final String ADS_APP_SHOWING                          = "ads_app_showing";
    public static final String ADS_ADMOB_LASTPLAYINGSTATE               = "ads_admob_lastplayingstate";
    public static final String ADS_ADMOB_RELOAD                         = "ads_admob_reload";
    public static final String ADS_APP_ENABLE                           = "ads_app_enable";
    public static final String ADS_HORIZONTALBANNER_IDENTITY            = "ads_horizontalbanner_identity";
    public static final String ADS_NATIVE_IDENTITY                      = "ads_native_identity";
    public static final String ADS_STATICFULLSCREENBANNER_IDENTITY      = "ads_staticfullscreenbanner_identity";
    public static final String ADS_DYNAMICFULLSCREENBANNER_IDENTITY     = "ads_dynamicfullscreenbanner_identity";
    public static final String ADS_HORIZONTALBANNER_PLACEHOLDER         = "ads_horizontalbanner_placeholder";
    public static final String ADS_NATIVE_PLACEHOLDER                   = "ads_native_placeholder";
    public static final String ADS_NATIVE_POSITION                      = "ads_native_position";
    public static final String PREFERENCES_USER_ID                      = "user_id";
    public static final String PREFERENCES_USER_SERVICEID               = "user_serviceid";
    public static final String PREFERENCES_USER_SERVICETYPE             = "user_servicetype";
    public static final String PREFERENCES_USER_NAME                    = "user_name";
    public static final String PREFERENCES_USER_EMAIL                   = "user_email";
    public static final String PREFERENCES_USER_PICTURE                 = "user_picture";
    public static final String PREFERENCES_USER_SUSCRIPTION_ACTIVE      = "user_suscription_active";
    public static final String PREFERENCES_USER_SUSCRIPTION_FINISH      = "user_suscription_finish";
    public static final String PREFERENCES_DATA_DEVICETOKEN             = "data_devicetoken";
    public static final String PREFERENCES_DATA_NEWNOTIFICATIONS        = "data_newnotifications";
    public static final String PREFERENCES_DATA_NEWNOTIFICATIONSCOUNT   = "data_newnotificationscount";
    // The option keys are also the keys the server exchanges (OptionsManager, FieldsAdapter).
    public static final String PREFERENCES_OPTIONS_NOTIFICATIONS        = "options_notifications";
    public static final String PREFERENCES_OPTIONS_EXTERNAL             = "options_external";
    public static final String PREFERENCES_OPTIONS_LOCALMUSIC           = "options_localmusic";
    public static final String PREFERENCES_OPTIONS_PREFERREDQUALITY     = "options_preferredquality";
    public static final String PREFERENCES_OPTIONS_FIRSTSCREEN          = "options_firstscreen";
    public static final String PREFERENCES_OPTIONS_PREFERREDSEARCH      = "options_preferredsearch";
    public static final String PREFERENCES_OPTIONS_DOWNLOADORDER        = "options_downloadorder";
    public static final String SYNC_PLAYLIST_DELETEQUEUE                = "sync_playlist_deletequeue";
    public static final String SYNC_LIKE                                = "sync_like";
    public static final String SYNC_FOLLOW                              = "sync_follow";

    //Values stored in preferences and exchanged with the server...
    public static final String BOOLEAN_TRUE                 = "true";
    public static final String BOOLEAN_FALSE                = "false";
    public static final String PLAYER_STATE_PLAYING         = "playing";
    public static final String PLAYER_STATE_PAUSE           = "pause";
    public static final String PLAYER_STATE_BUFFERING       = "buffering";
    public static final String PLAYER_STATE_BUFFERING_MANUAL = "bufferingmanual";
    /**
     * InitializeOptions picks QUALITY_AUTO as the default quality when supportHLS holds, and
     * QUALITY_COMPATIBILITY otherwise.
     */
    public static final String QUALITY_AUTO                 = "auto";
    public static final String QUALITY_LOW                  = "low";
    public static final String QUALITY_MEDIUM               = "medium";
    public static final String QUALITY_HIGH                 = "high";
    public static final String QUALITY_COMPATIBILITY        = "compatibility";
    public static final String SCREEN_RECENTS               = "screenrecents";
    public static final String SCREEN_USER                  = "screenuser";
    public static final String SEARCH_ONLINE                = "searchonline";
    public static final String SEARCH_LOCAL                 = "searchlocal";
    public static final String ORDER_DATE                   = "orderdate";
    public static final String ORDER_LETTER                 = "orderletter";
    public static final String FRAGMENT_RECENTS             = "fragmentrecents";
    public static final String FRAGMENT_ARTIST              = "fragmentartist";
    public static final String FRAGMENT_MIX                 = "fragmentmix";
    public static final String FRAGMENT_USER                = "fragmentuser";
    public static final String FRAGMENT_PLAYLIST            = "fragmentplaylist";

    //Songs...
    public static final String SONG_STATUS_ONLINE           = "online";
    public static final String SONG_STATUS_OFFLINE          = "offline";
    public static final String SONG_STATUS_DOWNLOADING      = "downloading";
    /**
     * getAllDeviceSongs writes this into a song's status field, next to the three song states
     * above, to mark a file found on the device.
     */
    public static final String MEDIA_SOURCE_ANDROID         = "android";

    //Notifications...
    public static final String NOTIFICATION_TYPE_FOLLOWSONG = "followsong";
    public static final String NOTIFICATION_TYPE_BROADCAST  = "broadcast";
    // Negative, so they never meet a song identity used as a notification id.
    public static final int NOTIFICATION_IDENTITY_PLAYER    = -100;
    public static final int NOTIFICATION_IDENTITY_BROADCAST = -200;

    //Activity results (16 bits, outside the Facebook request codes)...
    public static final int ACTIVITY_RESULT_IDENTITY_LOGIN_GOOGLE       = 101;
    public static final int ACTIVITY_RESULT_IDENTITY_PLAYLISTEDITOR     = 102;
    public static final int ACTIVITY_RESULT_IDENTITY_SEARCH             = 103;
    public static final int ACTIVITY_RESULT_IDENTITY_CURRENTPLAYLIST    = 104;
    // GoogleSignInStatusCodes.SIGN_IN_CANCELLED
    public static final int EXCEPTION_GOOGLE_SIGN_IN_CANCELLED          = 12501;

    public static final int ADS_FREQUENCY       = 8;
    public static final int FILES_SPLIT_COUNT   = 4;

    public static final int CACHE_PERSIST_NORMAL    = 0;
    public static final int CACHE_PERSIST_HIGH      = 1;
    public static final int CACHE_PERSIST_SUPERHIGH = 2;

    public static final String FIELDDATA_TYPE_PLAYER    = "fieldplayer";
    public static final String FIELDDATA_TYPE_REORDER   = "fieldreorder";
    public static final String FIELDDATA_TYPE_SEARCH    = "fieldsearch";
    public static final String FIELDDATA_TYPE_PLAYLIST  = "fieldplaylist";

    public static final String MEMBER_CURRENTPLAYLIST   = "currentplaylist";
    public static final String MEMBER_NOTIFICATION      = "notification";

    public static final String STATS_LISTEN         = "listen";
    public static final String STATS_SHARE          = "share";
    public static final String STATS_ADDLIST        = "addlist";
    public static final String STATS_SEARCHSONG     = "searchsong";
    public static final String STATS_SEARCHARTIST   = "searchartist";
    public static final String STATS_ARTISTPROFILE  = "artistprofile";
    public static final String STATS_READQR         = "readqr";

    // getUserId returns this very object while nobody is signed in; callers compare with !=.
    public static final String INVALID_USER = "0";

    // The code's own server; the system property alofokeplay.server points the calls elsewhere.
    private static final String SERVER_DEFAULT = "https://api.musicservice.example/service/v1/";

    /**
     * Each is null until its synchronized getter below first runs, and then keeps the instance for
     * the life of the process.
     */
    private static DataBaseManager  dataBaseManager;
    private static AdsManager       adsManager;
    private static MusicDownloader  musicDownloader;
    private static ImageDownloader  imageDownloader;
    private static LikesManager     likesManager;
    private static FollowsManager   followsManager;

    //Log...

    public static void EldaRexLog(String level, String tag, String msg) {
        // A null level throws inside the try and is swallowed, so nothing is logged. Any level
        // other than "e", "w" or "i" falls through to debug.
        try {
            if (msg == null) msg = "null";
            if (level.equals("e")) {
                Log.e(tag, msg);
            } else if (level.equals("w")) {
                Log.w(tag, msg);
            } else if (level.equals("i")) {
                Log.i(tag, msg);
            } else {
                Log.d(tag, msg);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Catches Throwable so that a logging failure can never escape from a catch block that called
     * it. A null exception logs the text "null".
     */
    public static void LogException(String where, Throwable e) {
        try {
            Log.e(where, String.valueOf(e), e);
        } catch (Throwable t) {

        }
    }

    //Preferences...

    public static String getSharedPreference(Context context, String key) {
        // A missing key and a key stored as an empty string both come back as "". A key holding a
        // non-string value makes getString throw ClassCastException, which is also turned into "".
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_PATH_NAME, Context.MODE_PRIVATE);
            String value = preferences.getString(key, "");
            return value == null ? "" : value;
        } catch (ClassCastException e) {
            return "";
        }
    }

    /**
     * apply writes to disk in the background, but later reads through the same preferences file
     * see the new value at once.
     */
    public static void setSharedPreference(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_PATH_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(key, value).apply();
    }

    /**
     * "", "-" and "0" all map to the INVALID_USER object itself, never to an equal copy, which is
     * what lets callers compare by reference.
     */
    public static String getUserId(Context context) {
        String userId = getSharedPreference(context, PREFERENCES_USER_ID);
        if (userId.length() == 0 || userId.equals("-") || userId.equals(INVALID_USER)) {
            return INVALID_USER;
        }
        return userId;
    }

    /**
     * Writes the options that were never set, leaving the ones already chosen.
     */
    public static void InitializeOptions(Context context) {
        // Each call is independent, so the order of these lines does not matter. The notification
        // count starts as the text "0", not as an empty string.
        initializeOption(context, PREFERENCES_OPTIONS_NOTIFICATIONS, BOOLEAN_TRUE);
        initializeOption(context, PREFERENCES_OPTIONS_LOCALMUSIC, BOOLEAN_TRUE);
        initializeOption(context, PREFERENCES_OPTIONS_EXTERNAL, BOOLEAN_FALSE);
        initializeOption(context, PREFERENCES_OPTIONS_PREFERREDQUALITY, supportHLS() ? QUALITY_AUTO : QUALITY_COMPATIBILITY);
        initializeOption(context, PREFERENCES_OPTIONS_FIRSTSCREEN, SCREEN_RECENTS);
        initializeOption(context, PREFERENCES_OPTIONS_PREFERREDSEARCH, SEARCH_ONLINE);
        initializeOption(context, PREFERENCES_DATA_NEWNOTIFICATIONSCOUNT, "0");
    }

    private static void initializeOption(Context context, String key, String value) {
        // An option stored as "" counts as unset and is overwritten, because getSharedPreference
        // cannot tell it apart from a missing key.
        if (getSharedPreference(context, key).length() == 0) {
            setSharedPreference(context, key, value);
        }
    }

    /**
     * Shared instances, made once on the application context.
     */

    public static synchronized DataBaseManager getDataBaseInstance(Context context) {
        // synchronized keeps two threads from both constructing the instance. Passing the
        // application context means an activity handed in here is not held by the singleton. The
        // context given on later calls is ignored.
        if (dataBaseManager == null) {
            dataBaseManager = new DataBaseManager(context.getApplicationContext());
        }
        return dataBaseManager;
    }

    public static synchronized AdsManager getAdsManagerInstance(Context context) {
        if (adsManager == null) {
            adsManager = new AdsManager(context.getApplicationContext());
        }
        return adsManager;
    }

    public static synchronized MusicDownloader getMusicDownloaderInstance(Context context) {
        if (musicDownloader == null) {
            musicDownloader = new MusicDownloader(context.getApplicationContext());
        }
        return musicDownloader;
    }

    public static synchronized ImageDownloader getImageDownloaderInstance(Context context) {
        if (imageDownloader == null) {
            imageDownloader = new ImageDownloader(context.getApplicationContext(), true);
        }
        return imageDownloader;
    }

    public static synchronized LikesManager getLikesManagerInstance(Context context) {
        if (likesManager == null) {
            likesManager = new LikesManager(context.getApplicationContext());
        }
        return likesManager;
    }

    public static synchronized FollowsManager getFollowsManagerInstance(Context context) {
        if (followsManager == null) {
            followsManager = new FollowsManager(context.getApplicationContext());
        }
        return followsManager;
    }

    //Display...

    public static int GetDIP(Context context, int dp) {
        // Converts density-independent pixels to pixels and rounds. For example, 16 dp at density
        // 2.75 gives 44.0, which rounds to 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static DisplayMetrics GetDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static void requestHideKeyboard(Activity activity) {
        // With no focused view the decor view's token is used instead, so the keyboard can still
        // be hidden. Any failure is only logged.
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            if (view == null) {
                view = activity.getWindow().getDecorView();
            }
            if (inputMethodManager != null && view != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            LogException("requestHideKeyboard", e);
        }
    }

    //Lists...

    /**
     * The songs of the tapped row's section, in list order, as copies: the player changes the
     * objects it gets.
     */
    public static ArrayList<SongObject> getNormalizePlaylist(int position, ArrayList<Object> rows) {
        // Scans the whole list, both before and after the tapped row, and keeps each playable row
        // of the tapped row's section. getNormalizeIndex gives the tapped song's place in the
        // result.
        ArrayList<SongObject> playlist = new ArrayList<>();
        // The row at position must be a RootObject; any other row type throws ClassCastException
        // here, and the exception is not caught.
        int section = ((RootObject) rows.get(position)).section;
        for (int i = 0; i < rows.size(); i++) {
            if (isPlayableRow(rows.get(i), section)) {
                playlist.add(new SongObject((SongObject) rows.get(i)));
            }
        }
        return playlist;
    }

    public static ArrayList<SongObject> getNormalizePlaylist(int position, CollectionObject collectionObject) {
        // position is not used; the playlist is every non-null entry whose cell type is the song
        // cell type, in collection order.
        ArrayList<SongObject> playlist = new ArrayList<>();
        for (int i = 0; i < collectionObject.objects.size(); i++) {
            SongObject song = collectionObject.objects.get(i);
            if (song != null && CELLTYPE_SONGOBJECT.equals(song.celltype)) {
                playlist.add(new SongObject(song));
            }
        }
        return playlist;
    }

    public static int getNormalizeIndex(int position, ArrayList<Object> rows) {
        // Counts the playable rows of the same section that come before position. Example: rows
        // [song s1, non-song, song s2, song s1], tapped position 3: only row 0 counts, so the
        // index is 1, and that matches the tapped song's place in getNormalizePlaylist's result
        // [row 0, row 3].
        int index = 0;
        int section = ((RootObject) rows.get(position)).section;
        for (int i = 0; i < position; i++) {
            if (isPlayableRow(rows.get(i), section)) {
                index++;
            }
        }
        return index;
    }

    public static int getNormalizeIndex(int position, CollectionObject collectionObject) {
        int index = 0;
        // The second bound stops a position past the end from reading outside the list; the index
        // is then simply the count of all songs.
        for (int i = 0; i < position && i < collectionObject.objects.size(); i++) {
            SongObject song = collectionObject.objects.get(i);
            if (song != null && CELLTYPE_SONGOBJECT.equals(song.celltype)) {
                index++;
            }
        }
        return index;
    }

    private static boolean isPlayableRow(Object row, int section) {
        // All three tests must pass: a row of another class, another cell type or another section
        // is not playable.
        return row instanceof SongObject
                && CELLTYPE_SONGOBJECT.equals(((SongObject) row).celltype)
                && ((SongObject) row).section == section;
    }

    public static void normalizeListWithoutAds(ArrayList<SongObject> list) {
        // Walking from the end means a removal shifts only entries that were already checked, so
        // no entry is skipped.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) == null || CELLTYPE_ADS.equals(list.get(i).celltype)) {
                list.remove(i);
            }
        }
    }

    public static String listIdentityGenerator() {
        // A random UUID, 36 characters with hyphens, is a fresh value on each call.
        return UUID.randomUUID().toString();
    }

    /**
     * The identity in the high half and the list index in the low half.
     */
    public static long getUniqueIdentity(int identity, int index) {
        // The cast to long before shifting keeps the identity from being lost. Masking the index
        // keeps a negative index from filling the high half with ones. Example: identity 5 and
        // index 3 give 5 × 4294967296 + 3 = 21474836483.
        return ((long) identity << 32) | (index & 0xffffffffL);
    }

    /**
     * The media token of the share link: URL-safe Base64 of "media:<identity>".
     */
    public static String encryptedStringFromIdentity(int identity) {
        // The text is the prefix plus the decimal identity, so the same identity always yields the
        // same token, and Base64 can be reversed to get the identity back.
        byte[] data = ("media:" + identity).getBytes(StandardCharsets.UTF_8);
        // URL_SAFE uses '-' and '_' in place of '+' and '/', NO_WRAP leaves out line breaks, and
        // NO_PADDING drops trailing '='. For "media:42" the 8 bytes become 11 characters.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    //Text...

    public static String formatUserFriendlyStringFromNumber(int number) {
        // Values below 1000, negative ones included, are shown in full with no suffix.
        if (number < 1000) {
            return String.valueOf(number);
        }
        String suffix = "K";
        double value = number / 1000.0;
        if (number >= 1000000) {
            suffix = "M";
            value = number / 1000000.0;
        }
        // Floors to one decimal instead of rounding, and a trailing ".0" is cut. Example: 1234
        // gives 1.234, then 12.34 floored to 12, so 1.2 and "1.2K"; 2000 gives "2.0", printed as
        // "2K"; 1250000 gives "1.2M".
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        return text + suffix;
    }

    /**
     * Time from a stored date ("yyyy-MM-dd HH:mm:ss Z", or without the zone) to now.
     */
    public static String SinceDifference(Context context, String date) {
        // Formats are tried in order. parse throws when the zone is missing, and the zone-less
        // pattern then reads the text in the device's default time zone.
        if (date == null) return "";
        Date from = null;
        String[] formats = {"yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd HH:mm:ss"};
        for (String format : formats) {
            try {
                from = new SimpleDateFormat(format, Locale.US).parse(date);
                break;
            } catch (Exception e) {

            }
        }
        // Text that neither format can read is returned unchanged instead of a relative time.
        if (from == null) return date;

        // A date in the future is clamped to zero minutes and reads as the "now" text. Example:
        // 150 minutes ago gives the hours text with 2.
        long minutes = Math.max(0, (System.currentTimeMillis() - from.getTime()) / 60000);
        if (minutes < 1) {
            return context.getString(R.string.since_now);
        } else if (minutes < 60) {
            return context.getString(R.string.since_minutes, (int) minutes);
        } else if (minutes < 60 * 24) {
            return context.getString(R.string.since_hours, (int) (minutes / 60));
        }
        // Reached only from 1440 minutes upward, so days is at least 1 here. The "today" text
        // therefore comes only from the two-date overload; 3000 minutes, for instance, gives 2
        // days.
        return daysText(context, (int) (minutes / (60 * 24)));
    }

    /**
     * Whole days between two dates at the start of their day; "" when a date is missing.
     */
    public static String SinceDifference(Context context, Date from, Date to) {
        if (from == null || to == null) return "";
        // The millisecond difference is divided by one day and truncated, and a negative
        // difference counts as 0. Example: 36 hours apart gives 1, the "yesterday" text.
        long days = Math.max(0, (to.getTime() - from.getTime()) / (24L * 60 * 60 * 1000));
        return daysText(context, (int) days);
    }

    private static String daysText(Context context, int days) {
        // 0 and 1 have their own strings; every other count uses the days string with the number
        // filled in.
        if (days == 0) {
            return context.getString(R.string.since_today);
        } else if (days == 1) {
            return context.getString(R.string.since_yesterday);
        }
        return context.getString(R.string.since_days, days);
    }

    public static String getTimeString(int millis) {
        // Negative input counts as zero. Example: 3725000 ms is 3725 s, which gives "1:02:05";
        // 65000 ms gives "1:05"; and the hours part appears only from one hour up.
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public static String replaceAccentsOfString(String text) {
        if (text == null) return "";
        // NFD splits each accented letter into its base letter and a combining mark, and \p{M}
        // removes the marks, so "Canción" becomes "Cancion". null yields "".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    //Player...

    public static boolean supportHLS() {
        // Tied to API level 14; InitializeOptions uses it to choose the default quality.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean supportHLSv3() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean supportHLSv4() {
        // Needs API level 24, later than the other two checks, which both test API level 14.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isStartingPlayback(int position) {
        // True during the first three seconds of a track, where position is in milliseconds.
        return position < 3000;
    }

    public static boolean isCompletionMillisDifference(int current, int duration) {
        // True when at most two seconds remain, and also when current has passed duration.
        // Example: 178500 of 180000 leaves 1500, so true.
        return duration - current <= 2000;
    }

    //Device...

    public static boolean isNetworkAvailable(Context context) {
        // Reports only whether an active network exists and is connected, not whether the server
        // can be reached. A missing service counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getVersionName(Context context) {
        try {
            // Any failure of the package lookup yields "" instead of throwing, so this value can
            // be sent to the server as is.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A new file for one part of a download, outside the app's private files only when the
     * external option is on.
     */
    public static File getFilePath(Context context, String fileName) {
        File directory = null;
        // Only the exact text "true" selects external storage, so an unset option keeps files in
        // internal storage.
        if (getSharedPreference(context, PREFERENCES_OPTIONS_EXTERNAL).equals(BOOLEAN_TRUE)) {
            directory = context.getExternalFilesDir("music");
        }
        // getExternalFilesDir returns null when shared storage is not available, and the app's
        // internal files directory is then used instead.
        if (directory == null) {
            directory = new File(context.getFilesDir(), "music");
        }
        // The result of mkdirs is not checked. The returned File names a path inside that
        // directory; nothing is written to it here.
        directory.mkdirs();
        return new File(directory, fileName);
    }

    /**
     * The device's music through MediaStore, while the local music option is on. Identities are
     * negative so they never meet a server song. Each is stored: the player reloads the songs it
     * plays from the database, and keeps a device song's source only when it finds it there.
     */
    public static ArrayList<SongObject> getAllDeviceSongs(Context context) {
        ArrayList<SongObject> songs = new ArrayList<>();
        // The check is for "false" exactly, so an unset option ("") counts as on.
        if (getSharedPreference(context, PREFERENCES_OPTIONS_LOCALMUSIC).equals(BOOLEAN_FALSE)) {
            return songs;
        }
        // Android 13 and later grant audio reading through READ_MEDIA_AUDIO; older versions use
        // READ_EXTERNAL_STORAGE. Without the permission an empty list is returned and no query is
        // run.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return songs;
        }
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA};
            // Only entries flagged as music are read, sorted by title, which gives the list its
            // order.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 id, 1 title, 2 artist, 3 album, 4
                // file path. Rows without a path are skipped because the path is the song's media
                // URL.
                String path = cursor.getString(4);
                if (path == null || path.length() == 0) continue;

                SongObject song = new SongObject();
                // MediaStore id 57, for example, becomes identity -57.
                song.identity = -(int) cursor.getLong(0);
                song.title = cursor.getString(1);
                // A blank title falls back to the file name from the path.
                if (song.title == null || song.title.trim().length() == 0) {
                    song.title = new File(path).getName();
                }
                song.artistsText = cursor.getString(2) == null ? "" : cursor.getString(2);
                song.album = cursor.getString(3) == null ? "" : cursor.getString(3);
                song.mediaUrl = path;
                song.celltype = CELLTYPE_SONGOBJECT;
                song.status = MEDIA_SOURCE_ANDROID;
                // Search text in upper case without accents. Example: title "Canción", artist
                // "Ana" and an empty album give "CANCION ANA " with a trailing space.
                song.subtext = replaceAccentsOfString(String.format("%s %s %s", song.title, song.artistsText, song.album).toUpperCase());
                // Saved on each scan, before the song joins the result.
                song.saveSongToDataBaseWithoutDate(context);
                songs.add(song);
            }
        } catch (Exception e) {
            // A failure part way through is logged, and the songs read so far are still returned.
            LogException("getAllDeviceSongs", e);
        } finally {
            // The cursor is closed in every outcome, including when the query itself threw.
            if (cursor != null) cursor.close();
        }
        return songs;
    }

    //Server...

    /**
     * The server base address: the system property alofokeplay.server, or the app's own host.
     */
    private static String getServerBase() {
        // A trailing slash is added when missing, so endpoint names can be appended directly.
        String base = System.getProperty("alofokeplay.server", SERVER_DEFAULT);
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * POSTs the pairs as a form and returns the body, or null on any failure.
     */
    public static String getConnectionData(String url, ArrayList<BasicNameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            // Only addresses built on the built-in base are redirected, and the path after the
            // base is kept. Other addresses are used as given.
            if (url.startsWith(SERVER_DEFAULT)) {
                url = getServerBase() + url.substring(SERVER_DEFAULT.length());
            }

            // Builds name=value pairs joined by '&', each side URL-encoded as UTF-8, with a null
            // value sent as empty. Example: (userid, "12") and (text, "a b") become
            // "userid=12&text=a+b".
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (BasicNameValuePair pair : params) {
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                    form.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
                }
            }
            byte[] body = form.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body length is fixed in advance, so the connection streams it with a
            // Content-Length header instead of buffering it.
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream output = connection.getOutputStream();
            output.write(body);
            output.close();

            int code = connection.getResponseCode();
            // A status outside 200 to 299 returns null without reading the body.
            if (code < 200 || code > 299) {
                return null;
            }

            InputStream input = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[8 * 1024];
            int count;
            // Reads in 8 KB chunks into memory until the end of the stream, then decodes the whole
            // answer as UTF-8 in one go.
            while ((count = input.read(data)) != -1) {
                buffer.write(data, 0, count);
            }
            input.close();
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            LogException("getConnectionData", e);
            return null;
        } finally {
            // The connection is released on every path, including the early null return.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Calls an endpoint with name/value pairs given in turn, and returns the whole answer when its
     * status is success, otherwise null.
     */
    private static JSONObject requestServer(String endpoint, String... fields) {
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        // Arguments are read as name, value, name, value; an odd last name without a value is
        // dropped. Example: ("a", "1", "b") sends only a=1.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        String body = getConnectionData(getServerBase() + endpoint, params);
        if (body == null) return null;
        try {
            JSONObject response = new JSONObject(body);
            // An answer that parses but has a status other than "success" is logged with its
            // message under the endpoint tag. Callers cannot tell this case apart from a network
            // failure: both give null.
            if ("success".equals(response.optString("status"))) {
                return response;
            }
            EldaRexLog("w", endpoint, response.optString("message"));
        } catch (Exception e) {
            LogException(endpoint, e);
        }
        return null;
    }

    private static Context getApplicationContext() {
        return AlofokePlayApplication.getInstance();
    }

    /**
     * How JSON fields become song fields is decided entirely by SongObject.loadFromJsonObject.
     */
    private static SongObject songFromJsonObject(JSONObject object) {
        SongObject song = new SongObject();
        song.loadFromJsonObject(object);
        return song;
    }

    /**
     * The first element that is not an object throws, and callers turn that into a null result for
     * the whole request.
     */
    private static ArrayList<SongObject> songsFromJsonArray(JSONArray array) throws Exception {
        ArrayList<SongObject> songs = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            songs.add(songFromJsonObject(array.getJSONObject(i)));
        }
        return songs;
    }

    private static ArrayList<ArtistObject> artistsFromJsonArray(JSONArray array) {
        // A throwaway SongObject serves only to run its artist parser, and the list it fills is
        // returned.
        SongObject holder = new SongObject();
        holder.loadArtistsFromJsonArray(array);
        return holder.artists;
    }

    /**
     * Rows of a mixed list: headers, songs, collections of songs and artists (an object without
     * a type is a song).
     */
    private static ArrayList<Object> rowsFromJsonArray(Context context, JSONArray array) throws Exception {
        ArrayList<Object> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Objects without a "type" are read as songs, and so is any type not matched below.
            String type = object.optString("type", "song");
            if (type.equals("header")) {
                RootObject header = new RootObject();
                header.celltype = CELLTYPE_HEADERPLAY;
                header.identity = object.optInt("identity");
                header.title = object.optString("title");
                header.subtext = object.optString("subtext");
                // An empty or missing subtext is replaced by the app's play text, so a header row
                // always has a subtext.
                if (header.subtext.length() == 0) {
                    header.subtext = context.getString(R.string.header_play);
                }
                header.count = object.optInt("count");
                rows.add(header);
            } else if (type.equals("collection")) {
                CollectionObject collection = new CollectionObject();
                collection.celltype = CELLTYPE_COLLECTIONOBJECT;
                collection.identity = object.optInt("identity");
                collection.title = object.optString("title");
                collection.subtext = object.optString("subtext");
                // getJSONArray throws when "objects" is missing, and rowsFromServer then returns
                // null for the entire list, not a list without this row.
                collection.objects = songsFromJsonArray(object.getJSONArray("objects"));
                rows.add(collection);
            } else if (type.equals("artist")) {
                // The single artist object is wrapped in an array so the array parser can be
                // reused; its result may add zero, one or more rows.
                JSONArray artist = new JSONArray();
                artist.put(object);
                rows.addAll(artistsFromJsonArray(artist));
            } else {
                rows.add(songFromJsonObject(object));
            }
        }
        return rows;
    }

    private static ArrayList<Object> rowsFromServer(Context context, String endpoint, String... fields) {
        JSONObject response = requestServer(endpoint, fields);
        if (response == null) return null;
        try {
            // "data" must be an array; anything else makes the whole call return null.
            return rowsFromJsonArray(context, response.getJSONArray("data"));
        } catch (Exception e) {
            LogException(endpoint, e);
            return null;
        }
    }

    private static ArrayList<SongObject> songsFromIdentities(String ids) {
        // The ids string is passed to the server unchanged, and its format is whatever the caller
        // built.
        JSONObject response = requestServer("songs.byids.json.php", "ids", ids);
        if (response == null) return null;
        try {
            return songsFromJsonArray(response.getJSONArray("data"));
        } catch (Exception e) {
            LogException("songsFromIdentities", e);
            return null;
        }
    }

    /**
     * The event is sent on its own thread; callers are on the main thread.
     */
    public static void sendStats(Context context, final String type, final String objectId, final String reference) {
        // The user id is read on the calling thread before the new thread starts; the context is
        // not used inside the thread.
        final String userId = getUserId(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> fields = new ArrayList<>();
                fields.add("userid");
                fields.add(userId);
                fields.add("type");
                fields.add(type);
                if (objectId != null) {
                    fields.add("objectid");
                    fields.add(objectId);
                }
                if (reference != null) {
                    fields.add("reference");
                    fields.add(reference);
                }
                // A new thread is started for each event, and the answer is ignored, so a failed
                // send is only logged.
                requestServer("stats.send.json.php", fields.toArray(new String[0]));
            }
        }).start();
    }

    public static ArrayList<Object> DataFromRecents(Context context) {
        // The same row parsing serves these list screens; a null result means the request or the
        // parse failed, while an empty list means the server sent no rows.
        return rowsFromServer(context, "songs.recents.json.php", "userid", getUserId(context));
    }

    public static ArrayList<Object> DataFromHighlights(Context context) {
        return rowsFromServer(context, "songs.highlights.json.php", "userid", getUserId(context));
    }

    public static ArrayList<Object> DataFromCategories(Context context) {
        return rowsFromServer(context, "categories.list.json.php", "userid", getUserId(context));
    }

    public static ArrayList<Object> DataFromSelectCategory(Context context, int categoryId, int offset) {
        // The category id and offset are sent as decimal text, unchanged.
        return rowsFromServer(context, "categories.songs.json.php", "userid", getUserId(context),
                "categoryid", String.valueOf(categoryId), "offset", String.valueOf(offset));
    }

    public static ArrayList<Object> DataFromArtist(Context context, int artistId) {
        return rowsFromServer(context, "artists.songs.json.php", "userid", getUserId(context),
                "artistid", String.valueOf(artistId));
    }

    /**
     * Artists (only when includeArtists) and songs, each part under its own header.
     */
    public static ArrayList<Object> DataFromSearch(Context context, String text, String action, Boolean includeArtists) {
        // "data" must be an object here, holding optional "artists" and "songs" arrays.
        JSONObject response = requestServer("search.json.php", "userid", getUserId(context), "text", text, "action", action);
        if (response == null) return null;
        try {
            JSONObject data = response.getJSONObject("data");
            ArrayList<Object> rows = new ArrayList<>();

            // A null Boolean counts as false, and a missing or null "artists" member is skipped
            // instead of throwing.
            if (includeArtists != null && includeArtists && !data.isNull("artists")) {
                ArrayList<ArtistObject> artists = artistsFromJsonArray(data.getJSONArray("artists"));
                if (artists.size() > 0) {
                    RootObject header = new RootObject(CELLTYPE_HEADERSIMPLE, context.getString(R.string.header_artists));
                    // The two headers get fixed identities 1 and 2. A part with no results adds no
                    // header, so both parts being empty gives an empty list, not null.
                    header.identity = 1;
                    rows.add(header);
                    rows.addAll(artists);
                }
            }

            if (!data.isNull("songs")) {
                ArrayList<SongObject> songs = songsFromJsonArray(data.getJSONArray("songs"));
                if (songs.size() > 0) {
                    RootObject header = new RootObject(CELLTYPE_HEADERSIMPLE, context.getString(R.string.word_songs_cap));
                    header.identity = 2;
                    rows.add(header);
                    rows.addAll(songs);
                }
            }
            return rows;
        } catch (Exception e) {
            LogException("DataFromSearch", e);
            return null;
        }
    }

    public static ArrayList<SongObject> DataFromUserLikes(String ids) {
        // Both list calls share the same endpoint and parsing and differ only in the ids their
        // callers pass.
        return songsFromIdentities(ids);
    }

    public static ArrayList<SongObject> DataFromSongsList(String ids) {
        return songsFromIdentities(ids);
    }

    public static ArrayList<SongObject> DataFromSongIdentity(int songId) {
        // The identity is written between commas in US digits, for example 42 becomes ",42,".
        return songsFromIdentities(String.format(Locale.US, ",%d,", songId));
    }

    public static ArrayList<ArtistObject> DataFromUserFollows(String ids) {
        JSONObject response = requestServer("artists.byids.json.php", "ids", ids);
        if (response == null) return null;
        try {
            return artistsFromJsonArray(response.getJSONArray("data"));
        } catch (Exception e) {
            LogException("DataFromUserFollows", e);
            return null;
        }
    }

    /**
     * The user's history, newest first, as songs of the given section numbered in that order.
     */
    public static ArrayList<Object> DataFromHistory(int userId, int section) {
        // Unlike the other list calls, the user id is a number passed by the caller, not read from
        // preferences.
        JSONObject response = requestServer("users.history.json.php", "userid", String.valueOf(userId), "section", String.valueOf(section));
        if (response == null) return null;
        try {
            ArrayList<SongObject> songs = songsFromJsonArray(response.getJSONArray("data"));
            ArrayList<Object> rows = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                // All songs share the given section, so getNormalizePlaylist and getNormalizeIndex
                // treat the whole history as one playlist. order records each song's position in
                // the server's list.
                songs.get(i).section = section;
                songs.get(i).order = i;
                rows.add(songs.get(i));
            }
            return rows;
        } catch (Exception e) {
            LogException("DataFromHistory", e);
            return null;
        }
    }

    /**
     * The song with its counters first (CELLTYPE_INTERACTIONS), then each related section as a
     * header followed by its songs.
     */
    public static ArrayList<Object> DataFromSongInteractions(Context context, int songId, int artistId, int categoryId) {
        // "song" is required; without it getJSONObject throws and the whole result is null.
        JSONObject response = requestServer("songs.related.json.php", "userid", getUserId(context), "songid", String.valueOf(songId),
                "artistid", String.valueOf(artistId), "categoryid", String.valueOf(categoryId));
        if (response == null) return null;
        try {
            JSONObject data = response.getJSONObject("data");
            ArrayList<Object> rows = new ArrayList<>();

            SongObject song = songFromJsonObject(data.getJSONObject("song"));
            // Changing the cell type keeps this song out of the playlists built from the rows that
            // follow it.
            song.celltype = CELLTYPE_INTERACTIONS;
            rows.add(song);

            if (!data.isNull("sections")) {
                JSONArray sections = data.getJSONArray("sections");
                for (int i = 0; i < sections.length(); i++) {
                    JSONObject section = sections.getJSONObject(i);
                    ArrayList<SongObject> songs = songsFromJsonArray(section.getJSONArray("objects"));
                    // Sections without songs are skipped, but header identities come from the
                    // server index, so gaps can appear. Example: sections [empty, B] give B the
                    // identity 2.
                    if (songs.size() == 0) continue;
                    RootObject header = new RootObject(CELLTYPE_HEADERSIMPLE, section.optString("title"));
                    header.identity = i + 1;
                    rows.add(header);
                    rows.addAll(songs);
                }
            }
            return rows;
        } catch (Exception e) {
            LogException("DataFromSongInteractions", e);
            return null;
        }
    }

    public static ArrayList<NotificationObject> DataFromUserNewNotifications(Context context) {
        JSONObject response = requestServer("users.notifications.json.php", "userid", getUserId(context));
        if (response == null) return null;
        try {
            JSONArray array = response.getJSONArray("data");
            ArrayList<NotificationObject> notifications = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                NotificationObject notification = new NotificationObject();
                // "notification_id" and "type" are required; a missing one throws, and the whole
                // list becomes null.
                notification.identity = object.getInt("notification_id");
                notification.type = object.getString("type");
                notification.notificationdate = object.optString("date");
                // Only the follow-song type is a song notification; every other type, unknown ones
                // included, becomes a broadcast showing "message" as its title.
                if (notification.type.equals(NOTIFICATION_TYPE_FOLLOWSONG)) {
                    notification.celltype = CELLTYPE_NOTIFICATION_SONG;
                    notification.reference = object.optString("follows-id");
                    notification.objectid = object.optInt("song-id");
                    // Only the identity of the attached song is set here; the rest of that object
                    // is left as NotificationObject created it.
                    notification.songObject.identity = notification.objectid;
                } else {
                    notification.celltype = CELLTYPE_NOTIFICATION_BROADCAST;
                    notification.title = object.optString("message");
                }
                notifications.add(notification);
            }
            return notifications;
        } catch (Exception e) {
            LogException("DataFromUserNewNotifications", e);
            return null;
        }
    }

    public static void DataFromSendNotificationAction(int notificationId, String status) {
        // This method has no context parameter and uses the application instance. When that is
        // null the user id "0" is sent. The answer is ignored.
        Context context = getApplicationContext();
        String userId = context == null ? INVALID_USER : getUserId(context);
        requestServer("users.notificationaction.json.php", "userid", userId,
                "notificationid", String.valueOf(notificationId), "status", status);
    }

    /**
     * On success the local likes become the server's list; -1 on failure.
     */
    public static int DataFromLike(Context context, String userId, int songId, String action) {
        // The guard compares by equals, so any string equal to "0" counts as signed out and no
        // request is made.
        if (userId == null || userId.equals(INVALID_USER)) return -1;
        JSONObject response = requestServer("users.like.json.php", "userid", userId, "objectid", String.valueOf(songId), "action", action);
        if (response == null) return -1;
        try {
            JSONArray likes = response.getJSONObject("data").getJSONArray("likes");
            getLikesManagerInstance(context).addAllLikesFromJsonArray(likes);
            // Returns the size of the server's like list, so 0 is a valid success and only -1
            // means failure.
            return likes.length();
        } catch (Exception e) {
            LogException("DataFromLike", e);
            return -1;
        }
    }

    /**
     * On success the local follows become the server's list; -1 on failure.
     */
    public static int DataFromFollow(Context context, String userId, int artistId, String action) {
        // Same flow as DataFromLike, applied to the follows manager and the artist identity.
        if (userId == null || userId.equals(INVALID_USER)) return -1;
        JSONObject response = requestServer("users.follow.json.php", "userid", userId, "objectid", String.valueOf(artistId), "action", action);
        if (response == null) return -1;
        try {
            JSONArray follows = response.getJSONObject("data").getJSONArray("follows");
            getFollowsManagerInstance(context).addAllFollowsFromJsonArray(follows);
            return follows.length();
        } catch (Exception e) {
            LogException("DataFromFollow", e);
            return -1;
        }
    }

    public static String DataFromOption(Context context, String userId, String key, String value) {
        // Only the status matters: "success" when the server accepted the option, null otherwise.
        // The user id is not checked here.
        JSONObject response = requestServer("users.option.json.php", "userid", userId, "optionkey", key, "optionvalue", value);
        return response == null ? null : "success";
    }

    /**
     * Stores the ads settings and, for a signed-in user, the options kept on the server.
     */
    public static void DataFromSyncConfig(Context context) {
        String userId = getUserId(context);
        // Sends the app version and platform alongside the user id; a null answer leaves every
        // stored setting as it was.
        JSONObject response = requestServer("app.config.json.php", "userid", userId, "version", getVersionName(context), "platform", "android");
        if (response == null) return;
        try {
            JSONObject data = response.getJSONObject("data");
            if (!data.isNull("ads")) {
                JSONObject ads = data.getJSONObject("ads");
                // Each pair maps a member of the server's "ads" object to the preference key it is
                // stored under.
                String[][] keys = {
                        {"enable", ADS_APP_ENABLE},
                        {"horizontalbanner", ADS_HORIZONTALBANNER_IDENTITY},
                        {"native", ADS_NATIVE_IDENTITY},
                        {"staticfullscreen", ADS_STATICFULLSCREENBANNER_IDENTITY},
                        {"dynamicfullscreen", ADS_DYNAMICFULLSCREENBANNER_IDENTITY},
                        {"horizontalbannerplaceholder", ADS_HORIZONTALBANNER_PLACEHOLDER},
                        {"nativeplaceholder", ADS_NATIVE_PLACEHOLDER},
                        {"nativeposition", ADS_NATIVE_POSITION}};
                for (String[] key : keys) {
                    // Only members that are present and not null are written, so settings the
                    // server leaves out keep their previous values.
                    if (!ads.isNull(key[0])) {
                        setSharedPreference(context, key[1], ads.getString(key[0]));
                    }
                }
            }
            // Options are applied only for a signed-in user. If this step throws, the ads values
            // written above stay stored.
            if (userId != INVALID_USER && !data.isNull("options")) {
                new OptionsManager(context).addAllOptionsFromArray(data.getJSONArray("options"));
            }
        } catch (Exception e) {
            LogException("DataFromSyncConfig", e);
        }
    }

    public static void DataForSyncLikes(Context context, String userId, String queue) {
        JSONObject response = requestServer("users.likes.json.php", "userid", userId, "queue", queue);
        if (response == null) return;
        try {
            // The server's answer replaces the local likes. The SYNC_LIKE preference is emptied
            // only after that succeeds, so a failed call leaves it as it was.
            getLikesManagerInstance(context).addAllLikesFromJsonArray(response.getJSONObject("data").getJSONArray("likes"));
            setSharedPreference(context, SYNC_LIKE, "");
        } catch (Exception e) {
            LogException("DataForSyncLikes", e);
        }
    }

    public static void DataForSyncFollows(Context context, String userId, String queue) {
        JSONObject response = requestServer("users.follows.json.php", "userid", userId, "queue", queue);
        if (response == null) return;
        try {
            getFollowsManagerInstance(context).addAllFollowsFromJsonArray(response.getJSONObject("data").getJSONArray("follows"));
            // As with likes: SYNC_FOLLOW is emptied only once the server's follow list has been
            // applied.
            setSharedPreference(context, SYNC_FOLLOW, "");
        } catch (Exception e) {
            LogException("DataForSyncFollows", e);
        }
    }

    /**
     * Sends a list (reference, title, tracks "5,9,12") and returns its reference once stored.
     */
    public static String DataFromSyncList(String userId, String reference, String name, String tracks) {
        // Returns the reference found in the server's answer, or null when the request or the
        // parse fails.
        JSONObject response = requestServer("users.playlist.json.php", "userid", userId, "reference", reference, "name", name, "tracks", tracks);
        if (response == null) return null;
        try {
            return response.getJSONObject("data").getString("reference");
        } catch (Exception e) {
            LogException("DataFromSyncList", e);
            return null;
        }
    }

    public static String DataFromSyncListExist(String userId, String references) {
        // Sends the references in one request and reports only "success" or null.
        JSONObject response = requestServer("users.playlistdelete.json.php", "userid", userId, "references", references);
        return response == null ? null : "success";
    }

    public static void DataFromDevice(String userId, String platform, String token, String environment) {
        // The answer is ignored, so callers learn nothing about whether the device was registered.
        requestServer("devices.register.json.php", "userid", userId, "platform", platform, "token", token, "environment", environment);
    }

    public static String DataFromPlayerToken(Context context, String userId, String token) {
        // The context is not used; the result is "success" or null, as in DataFromOption.
        JSONObject response = requestServer("player.token.json.php", "userid", userId, "token", token);
        return response == null ? null : "success";
    }

    /**
     * Signs in with the profile saved in preferences and returns the server's user id.
     */
    public static String DataFromLogin(Context context) {
        // Profile fields that were never saved are sent as empty strings, since
        // getSharedPreference returns "" for them.
        JSONObject response = requestServer("users.login.json.php",
                "serviceid", getSharedPreference(context, PREFERENCES_USER_SERVICEID),
                "servicetype", getSharedPreference(context, PREFERENCES_USER_SERVICETYPE),
                "name", getSharedPreference(context, PREFERENCES_USER_NAME),
                "email", getSharedPreference(context, PREFERENCES_USER_EMAIL),
                "picture", getSharedPreference(context, PREFERENCES_USER_PICTURE),
                "devicetoken", getSharedPreference(context, PREFERENCES_DATA_DEVICETOKEN));
        if (response == null) return null;
        try {
            // Returns the user id from the answer as text; it is not stored here.
            return response.getJSONObject("data").getString("userid");
        } catch (Exception e) {
            LogException("DataFromLogin", e);
            return null;
        }
    }

    /**
     * Stores the numeric user id with the user's likes, follows, options and subscription.
     */
    public static String DataFromInitializeUser(Context context, String userId) {
        try {
            // A non-numeric or non-positive id, such as "0", "-" or "abc", returns "error" at once
            // without any request.
            if (Integer.parseInt(userId) <= 0) return "error";
        } catch (Exception e) {
            return "error";
        }
        JSONObject response = requestServer("users.initialize.json.php", "userid", userId);
        // Three outcomes: null when the request fails, "error" for a bad id or a parse failure,
        // and "success".
        if (response == null) return null;
        try {
            JSONObject data = response.optJSONObject("data");
            // A missing "data" object counts as empty, so the id is still stored and the call
            // succeeds.
            if (data == null) data = new JSONObject();
            // The id is stored before the likes, follows and options are applied. If one of those
            // steps throws, the user stays signed in while the call returns "error".
            setSharedPreference(context, PREFERENCES_USER_ID, userId);
            if (!data.isNull("likes")) {
                getLikesManagerInstance(context).addAllLikesFromJsonArray(data.getJSONArray("likes"));
            }
            if (!data.isNull("follows")) {
                getFollowsManagerInstance(context).addAllFollowsFromJsonArray(data.getJSONArray("follows"));
            }
            if (!data.isNull("options")) {
                new OptionsManager(context).addAllOptionsFromArray(data.getJSONArray("options"));
            }
            if (!data.isNull("subscription")) {
                JSONObject subscription = data.getJSONObject("subscription");
                // optString gives "" for missing fields, so the stored subscription values are
                // never null.
                setSharedPreference(context, PREFERENCES_USER_SUSCRIPTION_ACTIVE, subscription.optString("active"));
                setSharedPreference(context, PREFERENCES_USER_SUSCRIPTION_FINISH, subscription.optString("finish"));
            }
            return "success";
        } catch (Exception e) {
            LogException("DataFromInitializeUser", e);
            return "error";
        }
    }
}
