// Stand-in for com.google.android.gms.ads.formats.NativeAd (play-services-ads 19.7): only its Image type.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }
}
