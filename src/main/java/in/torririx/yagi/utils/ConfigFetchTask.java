package in.torririx.yagi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.torririx.yagi.AppUtils;
import in.torririx.yagi.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Fetches the remote config on every splash and stores each returned setting in the system table,
 * then moves the splash on to MainActivity. A failed fetch keeps the stored values and still opens
 * MainActivity.
 */
public class ConfigFetchTask {

    private final Context context;
    private final YagiDatabaseHelper prefs;

    public ConfigFetchTask(Context context) {
        this.context = context;
        this.prefs = new YagiDatabaseHelper(context);
    }

    public void execute() {
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = AppUtils.baseUrl + "config";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = (JSONObject) new JSONArray(response).get(0);
                    if (jsonObject.getString("status").equals("yes")) {
                        // data holds setting code -> value. updateSystemValue changes only codes
                        // the splash has seeded, so unknown codes are left out.
                        JSONObject data = new JSONObject(jsonObject.getString("data"));
                        Iterator<String> codes = data.keys();
                        while (codes.hasNext()) {
                            String code = codes.next();
                            prefs.updateSystemValue(code, data.getString(code));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                openMain();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                openMain();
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

    /**
     * Starts MainActivity and closes the splash that started this task.
     */
    private void openMain() {
        context.startActivity(new Intent(context, MainActivity.class));
        ((Activity) context).finish();
    }
}
