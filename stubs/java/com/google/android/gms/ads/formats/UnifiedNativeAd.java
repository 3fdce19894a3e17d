// Stand-in for com.google.android.gms.ads.formats.UnifiedNativeAd (play-services-ads 19.7). AdLoader fills one
// with placeholder words; UnifiedNativeAdView reports its clicks and impression to the loader's AdListener.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class UnifiedNativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final String advertiser;
    private final NativeAd.Image icon;
    final AdListener adListener;

    /**
     * The library's UnifiedNativeAd has no public constructor, but this one lets AdLoader build an
     * ad from given values.
     */
    public UnifiedNativeAd(String headline, String body, String callToAction, String advertiser, NativeAd.Image icon, AdListener adListener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.advertiser = advertiser;
        this.icon = icon;
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    public interface OnUnifiedNativeAdLoadedListener {

        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
