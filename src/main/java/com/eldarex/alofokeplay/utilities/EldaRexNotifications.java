/*
 * Gets an FCM registration token for the device, caches it in shared preferences together with the
 * app version code, and reports it to the backend through Utility.DataFromDevice. getRegistration
 * first checks Play Services, then reads the cached token. If the token is empty or was saved
 * under another version, registerInBackground asks FirebaseMessaging for one asynchronously,
 * stores it and then sends it. Otherwise the cached token is copied to the device-token preference
 * and sent. The sending path reads the token back from preferences, so storing must come before
 * sending.
 */
package com.eldarex.alofokeplay.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

public class EldaRexNotifications {

    static final String TAG = "FCM";
    /**
     * Preference key for the cached token; getRegistrationId and sendRegistrationToBackend both
     * read it.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Preference key for the version code saved with the token; a mismatch makes the cached token
     * stale.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Context for preferences, Play Services and analytics; it is null when the no-argument
     * constructor is used.
     */
    Activity activity;
    /**
     * Token last read by getRegistration; an empty string means none is cached or the cached one
     * is stale.
     */
    String regid;

    /**
     * Leaves activity null, so only methods given a non-null context of their own avoid relying on
     * it.
     */
    public EldaRexNotifications(){

    }

    public EldaRexNotifications(Activity activity){
        this.activity = activity;
    }

    /**
     * True only when Play Services reports SUCCESS for the activity; any other status, such as
     * missing or outdated, gives false.
     */
    public boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * Uses the cached token while it still matches this app version, otherwise fetches a new one
     * asynchronously; both branches end by reporting a token to the backend.
     */
    public void getRegistration(){
        if (checkPlayServices()){
            regid = getRegistrationId(activity);
            Utility.EldaRexLog("w","SavedRegistrationID", regid.length() > 0 ? "present" : "none");
            // Empty covers both "never stored" and "stored under another version", so either case
            // fetches a fresh token.
            if (regid.length() == 0){
                registerInBackground();
            } else {
                Utility.setSharedPreference(activity, Utility.PREFERENCES_DATA_DEVICETOKEN, regid);
                sendRegistrationToBackend();
            }
        } else{
            Utility.EldaRexLog("i",TAG,"No valid Google Play Services APK found.");
        }

    }

    public void setAutoInitOptions(){
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        if (!messaging.isAutoInitEnabled()){
            messaging.setAutoInitEnabled(true);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        }

    }

    /**
     * Returns the cached token, or an empty string when none is stored or its version differs; for
     * example, stored 12 and current 13 gives an empty string.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getFCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            Utility.EldaRexLog("i",TAG,"Registration not found.");
            return "";
        }
        // a stored id is only valid for the app version that registered it
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(activity);
        if (registeredVersion != currentVersion) {
            Utility.EldaRexLog("i",TAG,"App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * When activity is set it is used instead of the passed context, so the parameter only matters
     * when activity is null.
     */
    private SharedPreferences getFCMPreferences(Context context) {
        if (activity != null){
            context = activity;
        }
        return context.getSharedPreferences(Utility.PREFERENCES_PATH_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Runs asynchronously; a non-empty token is stored with the current version before sending,
     * because sendRegistrationToBackend reads it back from preferences.
     */
    private void registerInBackground(){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure nothing is stored, so the next getRegistration call sees no
                        // token and fetches again.
                        if (!task.isSuccessful()) {
                            Utility.EldaRexLog("i","Fetching FCM registration token failed", task.getException().toString());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Utility.EldaRexLog("w","SavedRegistrationID", token.length() > 0 ? "present" : "none");

                        if (token.length() > 0) {
                            storeRegistrationId(activity, token);
                            sendRegistrationToBackend();
                        }
                    }
                });
    }

    /**
     * Reads this package's version code; a NameNotFoundException is rethrown unchecked, so callers
     * never get an error value back.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Saves the given token as the device token and reports it on the caller's thread, unlike
     * sendRegistrationToBackend; an empty token does nothing, and a null context falls back to
     * activity.
     */
    public void sendRegistrationIdToBackend(String registrationId, Context context){
        if (registrationId.length() > 0) {
            if (context == null){
                context = activity;
            }
            Utility.setSharedPreference(context, Utility.PREFERENCES_DATA_DEVICETOKEN,registrationId);
            String userId = Utility.getUserId(context);
            Utility.DataFromDevice(userId,"android",registrationId,"production");
        }
    }

    public void sendRegistrationIdToBackend(String registrationId){
        sendRegistrationIdToBackend(registrationId,null);
    }

    /**
     * Sends the token stored in preferences, not the regid field, from a new thread; nothing is
     * sent when no token is cached.
     */
    public void sendRegistrationToBackend(){
        new Thread(new Runnable(){
            @Override
            public void run() {
                SharedPreferences prefs = getFCMPreferences(activity);
                String reg = prefs.getString(PROPERTY_REG_ID, "");
                String userId = Utility.getUserId(activity);
                if (reg.length() > 0) {
                    Utility.DataFromDevice(userId,"android",reg,"production");
                }
            }
        }).start();
    }

    /**
     * Saves the token with the current version code; commit() writes synchronously, so a read
     * right after sees the new values.
     */
    public void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getFCMPreferences(context);
        int appVersion = getAppVersion(context);
        Utility.EldaRexLog("i",TAG,"Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
}
