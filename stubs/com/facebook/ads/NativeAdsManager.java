/* Stand-in for Audience Network's NativeAdsManager: every load ends in a no-fill error. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError error);
    }

    private Listener listener;

    /**
     * The placement id and the requested count are ignored, and no request is ever sent, unlike
     * Audience Network.
     */
    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Reports no fill to the listener on the main thread, as a real load reports its result. */
    public void loadAds() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdError(AdError.NO_FILL);
                }
            }
        });
    }

    /** No ad is ever loaded. */
    public NativeAd nextNativeAd() {
        return null;
    }
}
