/* Stand-in for Audience Network's AudienceNetworkAds: initialisation has nothing to set up here. */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    /**
     * Does nothing in this stub, whereas Audience Network sets up its SDK here.
     */
    public static void initialize(Context context) {
    }
}
