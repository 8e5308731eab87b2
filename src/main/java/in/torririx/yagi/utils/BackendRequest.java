/*
 * Wraps a Volley StringRequest. The caller's fields are copied into the form body together with
 * device and version, and the reply text is parsed as a JSON array. Either callback may be null:
 * tasks pass null for the listener when they need no data, and null for done when nothing must
 * follow the call.
 */
package in.torririx.yagi.utils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import in.torririx.yagi.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The backend call the tasks of this package make: a form POST to AppUtils.baseUrl + endpoint
 * carrying the device id and version code besides the given fields, answered with a JSON array.
 * Its first object goes to the listener when its status is "yes"; done, when given, runs after
 * any reply or failure.
 */
final class BackendRequest {

    /**
     * Called only with the first reply object, and only when its status equals "yes". A
     * JSONException it throws is caught and logged by post, and the done callback still runs
     * afterwards.
     */
    interface Listener {
        void onReply(JSONObject reply) throws JSONException;
    }

    private BackendRequest() {
    }

    static void post(final Context context, String endpoint, final Map<String, String> fields,
                     final Listener listener, final Runnable done) {
        StringRequest request = new StringRequest(Request.Method.POST, AppUtils.baseUrl + endpoint, response -> {
            if (listener != null) {
                try {
                    // Only the first array element is read. An empty array makes get(0) throw a
                    // JSONException, which is caught like a reply with no status.
                    JSONObject jsonObject = (JSONObject) new JSONArray(response).get(0);
                    if (jsonObject.getString("status").equals("yes")) {
                        listener.onReply(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (done != null) {
                done.run();
            }
        }, error -> {
            if (done != null) {
                done.run();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Copying into a new map leaves the caller's map untouched, which matters because
                // the tasks pass unmodifiable maps from Collections. The device and version
                // entries overwrite any caller field with the same key.
                Map<String, String> params = new HashMap<>(fields);
                params.put("device", AppUtils.getDeviceId(context));
                params.put("version", Integer.toString(AppUtils.getVersionCode(context)));
                return params;
            }
        };
        // A 10 second timeout and zero retries mean Volley sends the POST at most once, and done
        // runs on the first timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppUtils.getRequestQueue(context).add(request);
    }
}
