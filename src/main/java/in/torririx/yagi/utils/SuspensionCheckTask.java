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
 * Reports a device that hit the ad-click limit and stores the suspension the backend sets:
 * SUSPENDED ("1" time-based, "9" permanent), SUSPEND_TILL (epoch seconds) and SUSPEND_FOR_HOURS,
 * which MainActivity.checkSuspension and showSuspensionDialog read.
 */
public class SuspensionCheckTask {

    private final Context context;
    private final YagiDatabaseHelper prefs;

    public SuspensionCheckTask(Context context) {
        this.context = context;
        this.prefs = new YagiDatabaseHelper(context);
    }

    public void execute() {
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = AppUtils.baseUrl + "suspension";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = (JSONObject) new JSONArray(response).get(0);
                    if (jsonObject.getString("status").equals("yes")) {
                        String suspended = jsonObject.getString("suspended");
                        String suspendTill = jsonObject.getString("suspend_till");
                        String suspendForHours = jsonObject.getString("suspend_for_hours");
                        prefs.updateSystemValue("SUSPEND_TILL", suspendTill);
                        prefs.updateSystemValue("SUSPEND_FOR_HOURS", suspendForHours);
                        prefs.updateSystemValue("SUSPENDED", suspended);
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
