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
 * Registers the device on its first run. FIRSTBOOT_TIME is set once, before the call; DEVICE_ID and
 * PROMOCODE are written only from a successful reply, so MainActivity registers again on its next
 * start until one arrives.
 */
public class DefaultPrefsTask {

    private final Context context;
    private final YagiDatabaseHelper prefs;

    public DefaultPrefsTask(Context context) {
        this.context = context;
        this.prefs = new YagiDatabaseHelper(context);
    }

    public void execute() {
        // Epoch seconds of the first run; a retried registration keeps the first value.
        if (prefs.getSystemValue("FIRSTBOOT_TIME").equals("")) {
            prefs.updateSystemValue("FIRSTBOOT_TIME", Long.toString(System.currentTimeMillis() / 1000));
        }
        final String firstBootTime = prefs.getSystemValue("FIRSTBOOT_TIME");

        RequestQueue queue = Volley.newRequestQueue(context);
        String url = AppUtils.baseUrl + "register";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = (JSONObject) new JSONArray(response).get(0);
                    if (jsonObject.getString("status").equals("yes")) {
                        prefs.updateSystemValue("PROMOCODE", jsonObject.getString("promocode"));
                        prefs.updateSystemValue("DEVICE_ID", jsonObject.getString("device_id"));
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
                params.put("firstboot_time", firstBootTime);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }
}
