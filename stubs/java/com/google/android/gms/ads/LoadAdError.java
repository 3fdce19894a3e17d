// Stand-in for com.google.android.gms.ads.LoadAdError (play-services-ads 19.7). The stand-in loads never
// fail, so none is made; the type is here for the listener that names it.
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
