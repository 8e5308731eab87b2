/*
 * Stores a house-ad click locally, asks the running MainActivity to show its suspension dialog,
 * then posts the click to the backend's adclick endpoint. The post passes no listener and no done
 * callback, so its reply and any failure are never read.
 */
package in.torririx.yagi.utils;

import android.content.Context;

import in.torririx.yagi.MainActivity;

import java.util.Collections;

/**
 * Records a click on a house ad and reports it. The click is stored as an "adaction" row that
 * getRecentAdClicks returns, so it counts toward the ad-click suspension like a native ad click,
 * and, as FeedAdapter does after a click, the suspension dialog is then shown if it applies.
 */
public class AdClickTask {

    private final Context context;
    private final YagiDatabaseHelper prefs;

    public AdClickTask(Context context) {
        this.context = context;
        this.prefs = new YagiDatabaseHelper(context);
    }

    public void execute(final String adId) {
        // The click is stored first, so it is recorded before the dialog is shown and is kept even
        // if the backend post fails.
        prefs.insertAdAction("house", adId, "click", "HOUSE_AD", "");
        MainActivity.instance.showSuspensionDialog();
        BackendRequest.post(context, "adclick", Collections.singletonMap("ad_id", adId), null, null);
    }
}
