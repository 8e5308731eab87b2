/*
 * Shows a scrolling list of window items fetched from a server page by page, adding each new page
 * to the end of the list as the user nears the bottom. onCreate sets up the toolbar, a linear
 * RecyclerView, an endless scroll listener that calls loadPage, and an adapter over the shared
 * windowItems list, which it seeds with one leading item. loadWindows posts form parameters,
 * parses the JSON reply into NativeSlot entries, appends them and refreshes the adapter. Back,
 * toolbar navigation and the window menu item all start WindowActivity and finish this screen.
 */
package in.torririx.yagi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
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

public class WindowMyActivity extends AppCompatActivity {

    public WindowMyActivity(){
        ArrayList<String> domainNames = new ArrayList<>();
        ArrayList<String> domainIds = new ArrayList<>();
    }

    public Toolbar toolbar;
    private RecyclerView recyclerView;
    private EndlessScrollListener scrollListener;
    /**
     * The adapter holds this same list instance, so items appended here appear after
     * notifyDataSetChanged.
     */
    private ArrayList<NativeSlot> windowItems = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    private Menu optionsMenu;
    private YagiDatabaseHelper prefs;
    private WindowActivity windowActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_window_my);

        prefs = new YagiDatabaseHelper(this);
        toolbar = findViewById(R.id.window_toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        // Read from WindowActivity's static instance; getParams calls isLoggedIn on it, so it must
        // be non-null when a request body is built.
        windowActivity = WindowActivity.instance;



        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // requireNonNull throws if there is no action bar; setSupportActionBar just above supplies
        // one from the toolbar.
        Objects.requireNonNull(ab).setDisplayShowTitleEnabled(false);

        toolbar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnToWindowActivity();
            }
        });
        recyclerView =  findViewById(R.id.window_recyleview);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        // The page number chosen by the listener is passed unchanged into the request's page
        // parameter.
        scrollListener = new EndlessScrollListener((LinearLayoutManager) layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                loadPage(page);
            }
        };
        // Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(scrollListener);
        // Replaces the list made by the field initializer before the adapter is created, so the
        // field and the adapter share this instance.
        windowItems = new ArrayList<>();
        adapter = new WindowAdapter(this, windowItems, recyclerView);
        recyclerView.setAdapter(adapter);
        // Seeds one item built with NativeSlot(99, 0); loaded items are appended after it, so it
        // stays first.
        windowItems.add(new NativeSlot(99, 0));

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.window_favorite_menu, menu);
        optionsMenu = menu;

        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.window){
            returnToWindowActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * super is not called, so back always goes through returnToWindowActivity rather than the
     * default finish.
     */
    @Override
    public void onBackPressed() {

        returnToWindowActivity();
    }

    /**
     * Starts WindowActivity and finishes this screen, so it is not left on the back stack.
     */
    private void returnToWindowActivity() {
        Intent in = new Intent(this, WindowActivity.class);
        startActivity(in);
        finish();
    }

    public void loadPage(int page) {
        // The page is sent as its decimal text, for example 2 becomes "2".
        loadWindows(Integer.toString(page));
    }

    private void loadWindows(final String page){
        RequestQueue queue =  AppUtils.getRequestQueue(this);
        String url = AppUtils.baseUrl + "getwindow";
        // The reply must be a JSON array whose first object holds status and data; data is itself
        // array text, so it is parsed a second time.
        final Request<String> jsonRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override

            public void onResponse(String s) {
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                    String status = jsonObject.getString("status");
                    // Any status other than "yes" leaves the list and adapter unchanged.
                    if (status.equals("yes")){
                        String data = jsonObject.getString("data");
                        JSONArray array = new JSONArray(data);

                        int id, category_id, views, likes, favorite, like;
                        Long time;
                        String nickname, avatar, url_hash, title, poster, url, category, rating, category_level, window_title;


                        // A missing required key or a wrong type throws JSONException and stops
                        // the loop; entries already added stay in the list, but
                        // notifyDataSetChanged is skipped for that reply.
                        for(int i=0; i < array.length(); i++) {
                            JSONObject obj = (JSONObject) array.get(i);
                            id = obj.getInt("id");
                            nickname = obj.getString("nickname");
                            avatar = obj.getString("avatar");
                            url_hash = obj.getString("url_hash");
                            poster = obj.getString("poster");
                            title = obj.getString("title");
                            window_title = obj.getString("window_title");
                            url = obj.getString("url");
                            category = obj.getString("category");
                            category_id = obj.getInt("category_id");
                            category_level = obj.getString("category_level");
                            rating = obj.getString("rating");
                            views = obj.getInt("views");
                            likes = obj.getInt("likes");
                            time = obj.getLong("time");
                            // favorite and like are optional in the reply and default to 0.
                            if (obj.has("favorite")) {
                                favorite = obj.getInt("favorite");
                            } else {
                                favorite = 0;
                            }
                            if(obj.has("like")) {
                                like = obj.getInt("like");
                            } else {
                                like = 0;
                            }
                            // The first argument is 5 and the parsed fields follow in this order,
                            // which must match the NativeSlot constructor's parameter order.
                            windowItems.add(new NativeSlot(5, id, nickname,
                                    avatar, url_hash, window_title, title, poster, url, category, category_id,
                                    category_level, rating, views, likes, time, favorite, like));
                        }
                        // One full refresh after the whole batch, not one per item.
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {

            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params =new HashMap<>();
                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("page", page);
                params.put("type_window", "my_window");
                // user is sent only when logged in, and its value is the stored USERNAME.
                if(windowActivity.isLoggedIn()){
                    params.put("user", prefs.getSystemValue("USERNAME"));
                }
                return params;
            }
        };

        // A 10-second timeout with zero retries, and retry rethrows the error, so the first
        // timeout or failure goes straight to the error listener.
        jsonRequest.setRetryPolicy(new RetryPolicy() {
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
        queue.add(jsonRequest);
    }
    private void refresh() {
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refresh();
    }


}
