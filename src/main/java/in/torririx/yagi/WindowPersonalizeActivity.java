/*
 * Shows content categories the user can follow, loaded from the server beneath a fixed prompt row.
 * onCreate sets up the toolbar and a RecyclerView whose CategoryAdapter is built over the
 * categories list, puts the prompt first and starts fetchCategories. fetchCategories appends one
 * entry per server record and then refreshes the adapter. updateCategoryFollow is public, sends
 * follow or unfollow changes and only logs the outcome. Back and the toolbar's navigation icon
 * both lead to WindowActivity.
 */
package in.torririx.yagi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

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

import in.torririx.yagi.adapters.CategoryAdapter;
import in.torririx.yagi.h0.Meta;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindowPersonalizeActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private YagiDatabaseHelper prefs;
    private RecyclerView.Adapter adapter;
    /**
     * onCreate replaces this with a fresh list just before handing it to CategoryAdapter, and
     * fetchCategories later appends to that same instance before calling notifyDataSetChanged.
     */
    private ArrayList<Meta> categories = new ArrayList<>();
    private Toolbar toolbar;


    /**
     * Posts action get with device, version and, when logged in, the user name. The reply's first
     * object carries status and, on "yes", a data field that is itself JSON text of an array. Each
     * element needs id, code, name, description, level, followers, interested and agreement, or
     * getInt/getString throws and parsing stops.
     */
    private void fetchCategories() {
        RequestQueue requestQueue = AppUtils.getRequestQueue(this);
        String URL = AppUtils.baseUrl+"personalizewindow";
        Request<String> stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject = (JSONObject)jsonArray.get(0);

                            AppUtils.logDebug(jsonArray.toString());
                            if(jsonObject.getString("status").equals("yes")){
                                String data = jsonObject.getString("data");
                                JSONArray jsonFollowersArray = new JSONArray(data);
                                for(int follower=0; follower<jsonFollowersArray.length(); follower++){
                                    jsonObject = (JSONObject) jsonFollowersArray.get(follower);
                                    int window_category_id = jsonObject.getInt("id");
                                    String window_category_icon_code = jsonObject.getString("code");
                                    String window_category_name = jsonObject.getString("name");
                                    String window_category_description = jsonObject.getString("description");
                                    String window_category_level = jsonObject.getString("level");
                                    int window_category_total_follower = jsonObject.getInt("followers");
                                    int window_category_follow_status = jsonObject.getInt("interested");
                                    String window_category_subscription_plan = jsonObject.getString("agreement");

                                    // Entries are appended after the prompt row, so three records
                                    // give four items with the prompt still at position 0.
                                    categories.add(
                                            new Meta(1,window_category_id,
                                                    window_category_icon_code,window_category_name,window_category_description,
                                                    window_category_level,window_category_total_follower,window_category_follow_status,
                                            window_category_subscription_plan));
                                }
                                // A single refresh after the whole loop; it is skipped when the
                                // status is not yes or parsing throws, and a network error is only
                                // logged.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppUtils.logDebug(error.toString());

                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("action", "get");

                if(isLoggedIn()){
                    params.put("user", prefs.getSystemValue("USERNAME"));
                }

                return params;
            }
        };
        //for timeout exception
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
            } });
        requestQueue.add(stringRequest);
    }


    private void openWindow() {
        Intent intent = new Intent(this, WindowActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * True only when USERNAME is non-empty and IS_LOGGED_IN is exactly "1"; both values come from
     * prefs, so this cannot run before onCreate creates it.
     */
    public boolean isLoggedIn(){
        return !prefs.getSystemValue("USERNAME").equals("") &&
                prefs.getSystemValue("IS_LOGGED_IN").equals("1");
    }


    /**
     * Sends a follow or unfollow request for one category. action must be "follow" or "unfollow";
     * any other value sends no action parameter. The reply is only logged and network errors are
     * ignored, so neither categories nor the adapter change here.
     */
    public void updateCategoryFollow(final String categoryId, final String action){

        RequestQueue requestQueue = AppUtils.getRequestQueue(this);
        String URL = AppUtils.baseUrl+"personalizewindow";
        Request<String> stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject = (JSONObject)jsonArray.get(0);

                            String status = "failed to update";
                            if(jsonObject.getString("status").equals("yes")){
                                status = "updated " + jsonObject.getString("data");
                            }
                            AppUtils.logDebug(status);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                String user_agent_string = getApplicationContext().
                        getString(R.string.window_user_agent);
                params.put("User-agent", user_agent_string);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("category", categoryId);

                if(action.equals("follow"))
                    params.put("action", "follow_category");
                else if(action.equals("unfollow"))
                    params.put("action", "unfollow_category");

                if(isLoggedIn()){
                    params.put("user", prefs.getSystemValue("USERNAME"));
                }

                return params;
            }
        };
        //for timeout exception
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
            } });
        requestQueue.add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        openWindow();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_window_personalize);

        prefs  = new YagiDatabaseHelper(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.personalize));
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWindow();
            }
        });

        recyclerView = findViewById(R.id.recyleview);
        // Item changes never resize the RecyclerView itself, which lets it skip remeasuring its
        // own bounds when fetched entries arrive.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        // Replaced before the adapter is built, so the adapter and fetchCategories work on the
        // same list instance.
        categories = new ArrayList<>();
        adapter = new CategoryAdapter(this,categories);
        recyclerView.setAdapter(adapter);
        // The prompt row goes in before the request starts, so it always sits at position 0, ahead
        // of any fetched category.
        categories.add(new Meta(2,
                "Please follow Window of your interest."));

        fetchCategories();
    }

    //initiate and configure menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means the inflated window_menu is not displayed on this screen.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.window_menu, menu);

        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only forwards to super without calling setIntent, so getIntent keeps the intent that
        // created this instance.
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        invalidateOptionsMenu();
        return super.onPrepareOptionsMenu(menu);
    }
}
