/*
 * Posts to homecontent with no extra fields and, on a "yes" reply, rebuilds two local tables. Ads
 * come from the reply's "ads" value and Top Sites from "topsites"; each is read with getString and
 * parsed again as a JSON array. No done callback is given, so a failed request leaves both tables
 * as they were.
 */
package in.torririx.yagi.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Refreshes the home content from the backend: the house ads of the slider and the Top Sites.
 * Each list replaces its local table; a home tab shows them the next time it is built.
 */
public class BackgroundTask {

    private final Context context;
    private final YagiDatabaseHelper prefs;

    public BackgroundTask(Context context) {
        this.context = context;
        this.prefs = new YagiDatabaseHelper(context);
    }

    public void execute() {
        BackendRequest.post(context, "homecontent", Collections.emptyMap(), reply -> {
            JSONArray ads = new JSONArray(reply.getString("ads"));
            // The table is cleared only after the ads array has parsed. A missing field in a later
            // item throws out of the loop, which BackendRequest catches. The table then keeps the
            // items inserted so far, and the Top Sites refresh is skipped.
            prefs.clearAds();
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = (JSONObject) ads.get(i);
                prefs.insertAd(
                        ad.getInt("ad_id"),
                        ad.getString("type"),
                        ad.getString("label"),
                        ad.getString("label_color"),
                        ad.getString("icon"),
                        ad.getString("title"),
                        ad.getString("video"),
                        ad.getString("content_provider"),
                        ad.getString("image"),
                        ad.getString("action_type"),
                        ad.getString("action_text"),
                        ad.getString("action_button"),
                        ad.getString("link"),
                        ad.getString("message")
                );
            }

            // Top Sites are handled only after every ad has been inserted. Priority is stored as
            // an int and is not used here to order the inserts.
            JSONArray sites = new JSONArray(reply.getString("topsites"));
            prefs.clearTopSites();
            for (int i = 0; i < sites.length(); i++) {
                JSONObject site = (JSONObject) sites.get(i);
                prefs.insertTopSite(
                        site.getString("site_code"),
                        site.getString("site_title"),
                        site.getString("site_icon"),
                        site.getString("site_url"),
                        site.getInt("priority")
                );
            }
        }, null);
    }
}
