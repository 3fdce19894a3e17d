// Stand-in for com.google.android.gms.ads.formats.UnifiedNativeAdView (play-services-ads 19.7), the root of a
// native ad layout. setNativeAd makes the registered asset views report clicks (onAdClicked) and reports one
// onAdImpression once the view is attached to a window; the media view gets a plain placeholder colour.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;
    private MediaView mediaView;
    private UnifiedNativeAd nativeAd;
    private boolean impressionReported = false;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public void setNativeAd(UnifiedNativeAd unifiedNativeAd) {
        nativeAd = unifiedNativeAd;
        impressionReported = false;

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nativeAd != null && nativeAd.adListener != null) {
                    nativeAd.adListener.onAdClicked();
                }
            }
        };
        for (View view : new View[]{headlineView, bodyView, callToActionView, iconView, mediaView}) {
            if (view != null) {
                view.setOnClickListener(clickListener);
            }
        }
        if (mediaView != null) {
            // Only a grey colour is shown here, unlike the library, which renders the ad's media
            // in this view.
            mediaView.setBackgroundColor(Color.LTGRAY);
        }
        reportImpression();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    private void reportImpression() {
        if (nativeAd != null && !impressionReported && isAttachedToWindow() && nativeAd.adListener != null) {
            impressionReported = true;
            nativeAd.adListener.onAdImpression();
        }
    }
}
