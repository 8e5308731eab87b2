/* Stand-in for Audience Network's NativeAdBase: an ad that never loads, so its texts are empty. */
package com.facebook.ads;

public class NativeAdBase implements Ad {

    /** The ad never loads, so the listener is never called. */
    public void setAdListener(NativeAdListener adListener) {
    }

    public String getAdvertiserName() {
        // Every text getter in this stub returns null, not an empty string, and hasCallToAction
        // returns false; Audience Network returns the loaded ad's values.
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public boolean hasCallToAction() {
        return false;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getSponsoredTranslation() {
        return null;
    }

    public void unregisterView() {
    }
}
