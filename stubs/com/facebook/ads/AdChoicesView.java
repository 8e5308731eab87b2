/* Stand-in for Audience Network's AdChoicesView: an empty view. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {

    /**
     * The ad and the expandable flag are ignored and nothing is drawn in this stub, unlike
     * Audience Network, which shows the AdChoices icon for the ad.
     */
    public AdChoicesView(Context context, NativeAdBase ad, boolean expandable) {
        super(context);
    }
}
