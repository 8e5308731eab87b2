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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Fetches the day's top headlines into the topheadlines table and records the fetch date in
 * TOP_HEADLINES_FETCH as the unpadded day-month-year that HomeFragment compares with today.
 */
public class TopHeadlinesTask {

    private final Context context;
    private final YagiDatabaseHelper prefs;

    public TopHeadlinesTask(Context context) {
        this.context = context;
        this.prefs = new YagiDatabaseHelper(context);
    }

    public void execute() {
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = AppUtils.baseUrl + "topheadlines";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = (JSONObject) new JSONArray(response).get(0);
                    if (jsonObject.getString("status").equals("yes")) {
                        JSONArray headlines = new JSONArray(jsonObject.getString("data"));
                        prefs.clearTopHeadlines();
                        for (int i = 0; i < headlines.length(); i++) {
                            JSONObject obj = (JSONObject) headlines.get(i);
                            JSONObject source = new JSONObject(obj.getString("source"));
                            prefs.insertTopHeadline(
                                    source.getString("id"),
                                    source.getString("name"),
                                    obj.getString("title"),
                                    obj.getString("url"),
                                    obj.getString("author"),
                                    obj.getString("content"),
                                    obj.getString("urlToImage"),
                                    obj.getString("description"),
                                    obj.getString("publishedAt")
                            );
                        }
                        // Same date form as HomeFragment builds: day-month-year, no zero padding,
                        // in the device's time zone.
                        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                        int year = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH) + 1;
                        int day = cal.get(Calendar.DAY_OF_MONTH);
                        prefs.updateSystemValue("TOP_HEADLINES_FETCH", day + "-" + month + "-" + year);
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
