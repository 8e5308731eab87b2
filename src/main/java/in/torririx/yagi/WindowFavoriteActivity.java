/*
 * Shows the user's favourite windows in a RecyclerView, one page at a time from the server.
 * onCreate sets up the list with an EndlessScrollListener whose onLoadMore calls loadPage, which
 * posts the page, device, version and favorite_window to getwindow. Each item of the reply's data
 * array becomes a NativeSlot appended to windows, the same list WindowAdapter holds, and the
 * adapter is then told to redraw. The list starts with a single NativeSlot(99, 0) entry. Back, the
 * navigation icon and the window menu item all start WindowActivity and finish this one.
 */
package in.torririx.yagi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.torririx.yagi.adapters.WindowAdapter;
import in.torririx.yagi.h0.NativeSlot;
import in.torririx.yagi.utils.EndlessScrollListener;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindowFavoriteActivity extends AppCompatActivity {
    private Menu menu;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    public Toolbar toolbar;
    private EndlessScrollListener scrollListener;
    /**
     * Read from WindowActivity.instance in onCreate; its isLoggedIn decides whether requests carry
     * the user name.
     */
    private WindowActivity windowActivity;
    private YagiDatabaseHelper prefs;
    /**
     * onCreate replaces this initial list before building the adapter, and responses append to the
     * replacement, so the adapter sees every fetched row.
     */
    private ArrayList<NativeSlot> windows = new ArrayList<NativeSlot>();

    private void refreshFavorites() {
    }

    /**
     * Only a reply that is a JSON array whose first object has status "yes" adds rows; a JSON
     * error is only printed and a network error is ignored, so the list stays as it is in both
     * cases.
     */
    private void fetchFavoriteWindows(final String page) {
        RequestQueue requestQueue = AppUtils.getRequestQueue(this);
        // String Request initialized
        String url = AppUtils.baseUrl + "getwindow";

        Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(response);
                    JSONObject jsnobject = null;
                    jsnobject = (JSONObject) jsonArray.get(0);
                    AppUtils.logDebug(jsonArray.toString());

                    if (jsnobject.getString("status").equals("yes")) {
                        // data is read as text and parsed into its own array.
                        String dataList = jsnobject.getString("data");
                        JSONArray jsonArrayData = new JSONArray(dataList);
                        int dataSize = jsonArrayData.length();
                        JSONObject jsnobjectData = null;
                        int id = 0;
                        // A missing required field throws out of the loop, dropping that row and
                        // the rest of the page; rows added before it stay in the list, but
                        // notifyDataSetChanged is skipped.
                        for (int i = 0; i < dataSize; i++) {
                            jsnobjectData = (JSONObject) jsonArrayData.get(i);
                            id = jsnobjectData.getInt("id");
                            String nickName = jsnobjectData.getString("nickname");
                            String avatar = jsnobjectData.getString("avatar");
                            String urlHash = jsnobjectData.getString("url_hash");
                            String poster = jsnobjectData.getString("poster");
                            String title = jsnobjectData.getString("title");
                            String windowTitle = jsnobjectData.getString("window_title");
                            String windowUrl = jsnobjectData.getString("url");
                            String catDescription = jsnobjectData.getString("category");
                            int catId = jsnobjectData.getInt("category_id");
                            String catLevel = jsnobjectData.getString("category_level");

                            String rating = jsnobjectData.getString("rating");
                            int views = jsnobjectData.getInt("views");
                            int likes = jsnobjectData.getInt("likes");
							// favorite and like are optional and default to 0 when absent.
							int windowFavorite = 0;
                            if(jsnobjectData.has("favorite")) {
                                windowFavorite = jsnobjectData.getInt("favorite");
                            }
							int windowLike = 0;
							if(jsnobjectData.has("like")) {
                                windowLike = jsnobjectData.getInt("like");
                            }
                            Long time = jsnobjectData.getLong("time");
                            // Type 2 followed by the parsed fields in this fixed positional order.
                            windows.add(new NativeSlot(2, id, nickName, avatar, urlHash, windowTitle, title, poster, windowUrl, catDescription, catId, catLevel, rating, views, likes, time, windowFavorite, windowLike));
                        }

                        adapter.notifyDataSetChanged();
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
                Map<String, String> params = new HashMap<String, String>();

                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("page", page);
                params.put("favorite_window", "1");
                if (windowActivity.isLoggedIn()) {

                    params.put("user", prefs.getSystemValue("USERNAME"));
                }
                return params;
            }
        };
        // Ten-second timeout with zero retries; retry rethrows, so the first failure reaches the
        // empty error listener.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        requestQueue.add(stringRequest);
    }

    private void backToWindowList() {

        Intent intent = new Intent(this, WindowActivity.class);
        startActivity(intent);
        finish();
    }

    // Handles endless scroll and loadPage
    public void loadPage(final int page) {
        fetchFavoriteWindows(Integer.toString(page));
    }

    @Override
    public void onBackPressed() {
        backToWindowList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_window_favorite);

        prefs = new YagiDatabaseHelper(this);
        toolbar = findViewById(R.id.window_toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        // Get Window Activity
        windowActivity = WindowActivity.instance;

        // toolbar
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        Objects.requireNonNull(supportActionBar).setDisplayShowTitleEnabled(false);

        // Toolbar click
        // On click listener
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToWindowList();
            }
        });

        // Recycle view
        recyclerView = findViewById(R.id.window_recyleview);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // onLoadMore forwards EndlessScrollListener's page number unchanged; nothing else in this
        // activity starts a fetch.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadPage(page);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // Adapter
        windows = new ArrayList<NativeSlot>();

        adapter = new WindowAdapter(this, windows, recyclerView);
        recyclerView.setAdapter(adapter);

        // The first entry, type 99 with 0, sits ahead of every fetched row.
        windows.add(new NativeSlot(99, 0));
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.window_favorite_menu, menu);

        this.menu = menu;
        return true;
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        refreshFavorites();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.window:
                backToWindowList();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
