package in.torririx.yagi.utils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.torririx.yagi.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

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
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = AppUtils.baseUrl + "homecontent";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = (JSONObject) new JSONArray(response).get(0);
                    if (jsonObject.getString("status").equals("yes")) {
                        JSONArray ads = new JSONArray(jsonObject.getString("ads"));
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

                        JSONArray sites = new JSONArray(jsonObject.getString("topsites"));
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
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device", AppUtils.getDeviceId(context));
                params.put("version", Integer.toString(AppUtils.getVersionCode(context)));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }
}
