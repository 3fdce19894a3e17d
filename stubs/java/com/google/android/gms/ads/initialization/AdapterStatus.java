// Stand-in for com.google.android.gms.ads.initialization.AdapterStatus (play-services-ads 19.7).
package com.google.android.gms.ads.initialization;

/**
 * Unlike the library's AdapterStatus, this stub has no getInitializationState method.
 */
public interface AdapterStatus {

    String getDescription();

    int getLatency();
}
