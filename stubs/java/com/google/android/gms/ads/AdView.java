// Stand-in for com.google.android.gms.ads.AdView (play-services-ads 19.7), an ad service that is not rebuilt
// here. loadAd shows a plain placeholder of the ad size and reports onAdLoaded on the main looper;
// onAdImpression follows once the loaded banner is attached to a window.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;
    private boolean loaded = false;
    private boolean impressionReported = false;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        // The placeholder is the same for every ad unit.
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /**
     * A destroyed banner reports nothing more.
     */
    public void destroy() {
        adListener = null;
    }

    /**
     * No mediation network serves the placeholder.
     */
    public String getMediationAdapterClassName() {
        return null;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getChildCount() == 0) {
                    float density = getResources().getDisplayMetrics().density;
                    TextView placeholder = new TextView(getContext());
                    placeholder.setText("Anuncio");
                    placeholder.setGravity(Gravity.CENTER);
                    placeholder.setBackgroundColor(Color.LTGRAY);
                    addView(placeholder, new FrameLayout.LayoutParams(Math.round(adSize.width * density), Math.round(adSize.height * density), Gravity.CENTER));
                }
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
                reportImpression();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    private void reportImpression() {
        if (loaded && !impressionReported && isAttachedToWindow() && adListener != null) {
            impressionReported = true;
            adListener.onAdImpression();
        }
    }
}
