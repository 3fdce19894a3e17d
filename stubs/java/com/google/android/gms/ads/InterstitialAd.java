// Stand-in for com.google.android.gms.ads.InterstitialAd (play-services-ads 19.7), an ad service that is not
// rebuilt here. loadAd reports onAdLoaded on the main looper; show() reports onAdOpened and opens AdActivity,
// a full-screen placeholder; closing it reports onAdClosed. An ad is shown once, then it must load again.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    // The ad whose placeholder screen is up; AdActivity reports its close.
    static InterstitialAd showing;

    private final Context context;
    private AdListener adListener;
    private boolean loading = false;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        // The placeholder is the same for every ad unit.
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * No mediation network serves the placeholder.
     */
    public String getMediationAdapterClassName() {
        return null;
    }

    public void loadAd(AdRequest adRequest) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        showing = this;
        if (adListener != null) {
            adListener.onAdOpened();
        }
        Intent intent = new Intent(context, AdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    void onClosed() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
