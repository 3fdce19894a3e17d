/*
 * Base activity for the app's screens. It removes the title bar, colours the status and navigation
 * bars on all screens except the splash, and tracks whether the app went to the background. Each
 * onStart records the current activity's name in shared preferences. onStop sets a background flag
 * only if this activity is still the one recorded. The next onStart that finds the flag clears it
 * and asks PlayerService to refresh the UI. This relies on a new activity's onStart running before
 * the old one's onStop.
 */
package com.eldarex.alofokeplay.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.services.PlayerService;
import com.eldarex.alofokeplay.utilities.Utility;

public class ActivityBaseEldaRex extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate. The splash screen skips the bar
        // colouring.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!(this instanceof ActivitySplash)) {
            screenFlags();
        }
        super.onCreate(savedInstanceState);
    }

    public void screenFlags() {
        // The bar-colour calls need API 21; older devices keep the default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the bar colours to apply.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            window.setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Maps the runtime subclass to a fixed name. Subclasses not listed, such as
     * ActivityAddToPlaylist, all return "UNKNOWN" and so share one name.
     */
    private String getActivityClassName() {
        if (this instanceof ActivityMain) {
            return "ActivityMain";
        }
        if (this instanceof ActivitySplash) {
            return "ActivitySplash";
        }
        if (this instanceof ActivityCurrentPlaylist) {
            return "ActivityCurrentPlaylist";
        }
        if (this instanceof ActivityLogin) {
            return "ActivityLogin";
        }
        if (this instanceof ActivityPlaylistEditor) {
            return "ActivityPlaylistEditor";
        }
        if (this instanceof ActivityQRReader) {
            return "ActivityQRReader";
        }
        if (this instanceof ActivitySearch) {
            return "ActivitySearch";
        }
        return "UNKNOWN";
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utility.setSharedPreference(this, Utility.ADS_APP_CURRENTACTIVITY, getActivityClassName());
        // An empty value, as on first run, is initialised to false. A true value means the app was
        // in the background, so the flag is reset and PlayerService is asked to refresh the UI.
        if (Utility.getSharedPreference(this, Utility.ADS_APP_BACKGROUND).equals("")) {
            Utility.setSharedPreference(this, Utility.ADS_APP_BACKGROUND, Utility.BOOLEAN_FALSE);
        } else if (Utility.getSharedPreference(this, Utility.ADS_APP_BACKGROUND).equals(Utility.BOOLEAN_TRUE)) {
            Utility.setSharedPreference(this, Utility.ADS_APP_BACKGROUND, Utility.BOOLEAN_FALSE);
            updateUI();
            Utility.EldaRexLog("d", "Activity - onStart", "APP_ACTIVATED");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When switching screens, the next activity's onStart has already overwritten the recorded
        // name. Only leaving the app therefore reaches the flag update.
        if (Utility.getSharedPreference(this, Utility.ADS_APP_CURRENTACTIVITY).equals(getActivityClassName())) {
            if (Utility.getSharedPreference(this, Utility.ADS_APP_BACKGROUND).equals(Utility.BOOLEAN_FALSE)) {
                Utility.setSharedPreference(this, Utility.ADS_APP_BACKGROUND, Utility.BOOLEAN_TRUE);
            }
            Utility.EldaRexLog("d", "Activity - onStop", "APP_BACKGROUND");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sends ACTION_REFRESH_UI to PlayerService through startService.
     */
    private void updateUI() {
        Intent refreshIntent = new Intent(this, PlayerService.class);
        refreshIntent.putExtra("action", PlayerService.ACTION_REFRESH_UI);
        startService(refreshIntent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
