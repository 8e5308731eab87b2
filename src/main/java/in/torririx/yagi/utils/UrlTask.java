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

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a tap on a top site by its site code. It does not open the site; the caller does.
 */
public class UrlTask {

    private final Context context;

    public UrlTask(Context context) {
        this.context = context;
    }

    public void execute(final String siteCode) {
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = AppUtils.baseUrl + "urlclick";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUtils.logDebug("top site tap reported " + response);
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
                params.put("site_code", siteCode);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }
}
