/*
 * Work starts in onStartCommand: an intent with the expected action makes sendAll read four kinds
 * of unsent rows, turn each into a JSON array and hand it to send with a callback that marks those
 * ids sent. pendingCalls counts requests still in flight; each listener lowers it through
 * callEnded, and whichever path brings it to zero runs finish. When nothing is queued, or the
 * action differs, finish runs straight from onStartCommand. Volley delivers replies on the main
 * thread, where onStartCommand also runs, so the counter is only touched there.
 */
package in.torririx.yagi.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.torririx.yagi.AppUtils;
import in.torririx.yagi.h0.AdSlot;
import in.torririx.yagi.h0.Campaign;
import in.torririx.yagi.h0.Creative;
import in.torririx.yagi.h0.NativeSlot;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the analytics that YagiDatabaseHelper queues: unsent history, window click, ad action
 * and Ghost Mode rows, one "analytics" call per kind. Rows of an accepted call are marked sent;
 * once every call has ended, sent rows are purged by the helper's own rules and the service stops.
 */
public class HistoryDataService extends Service {

    private YagiDatabaseHelper prefs;
    private RequestQueue queue;
    /**
     * Requests posted but not yet answered; reaching 0 is what triggers finish.
     */
    private int pendingCalls;
    /**
     * The newest start id, so stopSelf only stops the service when no later start has arrived.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new YagiDatabaseHelper(this);
        queue = AppUtils.getRequestQueue(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; it offers no binding interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // Any other intent, or a null one, sends nothing and, with no calls pending, goes straight
        // to finish.
        if (intent != null && "test.action.start".equals(intent.getAction())) {
            try {
                sendAll();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Covers an empty queue: send posts nothing for no rows, so pendingCalls stays 0 and the
        // purge and stop happen now.
        if (pendingCalls == 0) finish();
        // Not restarted by the system if killed; unsent rows stay in the database until the next
        // start.
        return START_NOT_STICKY;
    }

    private void sendAll() throws JSONException {
        ArrayList<Creative> history = prefs.getUnsentHistory();
        // Ids are collected as the rows are built, so the callback marks exactly the rows in this
        // request, not rows added later.
        final ArrayList<Integer> historyIds = new ArrayList<>();
        JSONArray historyRows = new JSONArray();
        for (Creative item : history) {
            JSONObject row = new JSONObject();
            row.put("id", item.getId());
            row.put("title", item.getTitle());
            row.put("url", item.getUrl());
            row.put("time", item.getTime());
            row.put("status", item.getStatus());
            row.put("ghostmode", item.getGhostMode());
            row.put("window", item.getWindow());
            historyRows.put(row);
            historyIds.add(item.getId());
        }
        // The Runnable runs only on a "yes" reply.
        send("history", historyRows, new Runnable() {
            @Override
            public void run() {
                for (int id : historyIds) prefs.markHistorySent(id);
            }
        });

        ArrayList<NativeSlot> clicks = prefs.getUnsentWindowClicks();
        final ArrayList<Integer> clickIds = new ArrayList<>();
        JSONArray clickRows = new JSONArray();
        for (NativeSlot item : clicks) {
            JSONObject row = new JSONObject();
            // getImpressionCount holds the row id, sent as id and reused below for
            // markWindowClickSent.
            row.put("id", item.getImpressionCount());
            row.put("username", item.getPlacement());
            row.put("window_id", item.getClickCount());
            row.put("category_id", item.getRating());
            row.put("category_level", item.getBrand());
            row.put("ghostmode", item.getViewCount());
            row.put("time", item.getExpiry());
            clickRows.put(row);
            clickIds.add(item.getImpressionCount());
        }
        send("window_click", clickRows, new Runnable() {
            @Override
            public void run() {
                for (int id : clickIds) prefs.markWindowClickSent(id);
            }
        });

        ArrayList<AdSlot> adActions = prefs.getUnsentAdActions();
        final ArrayList<Integer> adActionIds = new ArrayList<>();
        JSONArray adActionRows = new JSONArray();
        for (AdSlot item : adActions) {
            JSONObject row = new JSONObject();
            // getPriority holds the ad action's row id, sent as id and reused for
            // markAdActionSent.
            row.put("id", item.getPriority());
            row.put("provider", item.getCaption());
            row.put("ad_id", item.getCode());
            row.put("ad_type", item.getUrl());
            row.put("ad_action", item.getTitle());
            row.put("ad_extra", item.getSubtitle());
            row.put("time", item.getTimestamp());
            adActionRows.put(row);
            adActionIds.add(item.getPriority());
        }
        send("adaction", adActionRows, new Runnable() {
            @Override
            public void run() {
                for (int id : adActionIds) prefs.markAdActionSent(id);
            }
        });

        ArrayList<Campaign> ghostModes = prefs.getUnsentGhostModes();
        final ArrayList<Integer> ghostModeIds = new ArrayList<>();
        JSONArray ghostModeRows = new JSONArray();
        for (Campaign item : ghostModes) {
            JSONObject row = new JSONObject();
            // getBudget holds the row id, reused for markGhostModeSent; getClicks supplies
            // millisecond_taken.
            row.put("id", item.getBudget());
            row.put("uid", item.getName());
            row.put("start", item.getStartDate());
            row.put("end", item.getEndDate());
            row.put("millisecond_taken", item.getClicks());
            row.put("status", item.getScore());
            ghostModeRows.put(row);
            ghostModeIds.add(item.getBudget());
        }
        send("ghostmode", ghostModeRows, new Runnable() {
            @Override
            public void run() {
                for (int id : ghostModeIds) prefs.markGhostModeSent(id);
            }
        });
    }

    /**
     * Posts one kind of rows; a "yes" reply runs onSent. Nothing is posted for no rows.
     */
    private void send(final String type, final JSONArray rows, final Runnable onSent) {
        // An empty kind makes no request and does not count toward pendingCalls.
        if (rows.length() == 0) return;
        // Counted here, and matched by exactly one callEnded from one of the two listeners.
        pendingCalls++;
        String url = AppUtils.baseUrl + "analytics";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Same reply shape as login: the first element of a JSON array, carrying a
                    // status.
                    JSONObject jsonObject = (JSONObject) new JSONArray(response).get(0);
                    if (jsonObject.getString("status").equals("yes")) {
                        // Any other status leaves the rows unsent, so the next start sends them
                        // again.
                        onSent.run();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after success, refusal or a parse failure alike, so the count always
                // drops.
                callEnded();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callEnded();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("type", type);
                // All rows of a kind go as one JSON text field, e.g. data=[{"id":5,...}].
                params.put("data", rows.toString());
                return params;
            }
        };
        // 10 s timeout and no retries: a failed call ends at once through the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    private void callEnded() {
        pendingCalls--;
        // Only the last request to end purges and stops.
        if (pendingCalls == 0) finish();
    }

    /**
     * Purges what has been sent (history only once deactivated or not kept, ad actions after three
     * days) and stops the service unless a later start is still being handled.
     */
    private void finish() {
        prefs.deleteSentHistory();
        prefs.clearSentWindowClicks();
        prefs.deleteOldAdActions();
        prefs.clearGhostModeSent();
        // stopSelf(int) does nothing if a start with a newer id has come in since, so a later
        // start's requests can still finish.
        stopSelf(lastStartId);
    }
}
