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
import in.torririx.yagi.MainActivity;

import java.util.HashMap;
import java.util.Map;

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
        prefs.insertAdAction("house", adId, "click", "HOUSE_AD", "");
        MainActivity.instance.showSuspensionDialog();

        RequestQueue queue = Volley.newRequestQueue(context);
        String url = AppUtils.baseUrl + "adclick";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug("ad click reported " + response);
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
                params.put("ad_id", adId);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }
}
