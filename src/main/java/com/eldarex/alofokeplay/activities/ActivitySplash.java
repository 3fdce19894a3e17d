/*
 * Shows the splash layout, with the status and navigation bars in the primary color, and closes
 * itself with RESULT_OK. It closes after three seconds unless a static ad has been shown, either
 * right away or when an adsLoaded broadcast arrives; in that case only an adsDismissed broadcast
 * closes it. closeSplash unregisters both local receivers and sets closed, so any later adsLoaded
 * broadcast is ignored.
 */
package com.eldarex.alofokeplay.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.utilities.Utility;

public class ActivitySplash extends ActivityBaseEldaRex{

	/**
	 * Cleared once an ad is shown; the timer then leaves closing to adsDismissed.
	 */
	private boolean canClose = true;
	private boolean closed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
			window.setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
		}

		setContentView(R.layout.activity_splash);
		// Requested before the receivers are registered; a later adsLoaded tries to show it again.
		// An ad shown at once keeps the timeout from closing the screen, as in adsLoaded.
		canClose = !Utility.getAdsManagerInstance(getApplicationContext()).requestShowStaticAd();
		initializeBroadcastReceivers();

		// Three-second timeout that closes the screen when no ad is showing.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if(canClose){
					closeSplash();
				}
			}
		}, 3000);
	}

	private void closeSplash() {
		closed = true;
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(adsDismissed);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(adsLoaded);
		setResult(Activity.RESULT_OK);
		finish();
	}

	private void initializeBroadcastReceivers() {
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(adsLoaded,new IntentFilter("adsLoaded"));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(adsDismissed,new IntentFilter("adsDismissed"));
	}

	//Broadcast Receivers
	private BroadcastReceiver adsLoaded = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Utility.EldaRexLog("d", "onReceive", "adsLoaded");

			// Keeps a late ad from being shown after the splash has finished.
			if(closed)
				return;

			if(Utility.getAdsManagerInstance(getApplicationContext()).requestShowStaticAd()){
				canClose = false;
			}
		}
	};

	private BroadcastReceiver adsDismissed = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Utility.EldaRexLog("d", "onReceive", "adsDismissed");
			// Once an ad has been shown, dismissing it is the only way the splash closes.
			closeSplash();
		}
	};
}
