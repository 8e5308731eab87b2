/*
 * Shows a paged list of window entries fetched over HTTP with Volley, above a horizontal strip of
 * category entries read from the local YagiDatabaseHelper store, and routes menu actions to login,
 * logout and PIN-gated screens. Values such as USERNAME, IS_LOGGED_IN, PIN and
 * UNCOVER_PRIVATE_WINDOW live in that store and are read again at each decision, so a change takes
 * effect on the next read. Rows arrive when the scroll listener calls loadNextPage or a caller
 * uses reloadPage. Both go through loadWindows, which appends to the list the adapter shares and
 * then notifies it. The open methods start the next activity and finish this one, though
 * openPersonalize and openPrivateWindow may show a message instead.
 */
package in.torririx.yagi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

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

import com.google.android.material.snackbar.Snackbar;

import in.torririx.yagi.adapters.WindowAdapter;
import in.torririx.yagi.h0.NativeSlot;
import in.torririx.yagi.utils.EndlessScrollListener;
import in.torririx.yagi.utils.YagiDatabaseHelper;
import in.torririx.yagi.utils.PrefEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindowActivity extends AppCompatActivity {
    private RecyclerView windowRecycler;
    private WindowAdapter windowAdapter;

    private RecyclerView categoryRecycler;
    private RecyclerView.Adapter categoryAdapter;

    /**
     * Backing list for windowAdapter; onCreate replaces it with a fresh list before building the
     * adapter. loadWindows appends to it and reloadPage clears it, and each change is followed by
     * a notify so the adapter sees it.
     */
    private ArrayList<NativeSlot> windows = new ArrayList<>();
    /**
     * Entries for the horizontal category strip, shared with categoryAdapter. The first entry is
     * either "All" or "Personalize Window", followed by one entry per stored category.
     */
    private ArrayList<NativeSlot> categories = new ArrayList<>();
    /**
     * Category records as read from the local store; only their rating, description and brand are
     * copied into categories.
     */
    private ArrayList<NativeSlot> fetchedCategories = new ArrayList<>();

    private YagiDatabaseHelper prefs;
    public Toolbar toolbar;
    /**
     * Kept from onCreateOptionsMenu so coverPrivateWindow can toggle items directly; it is null
     * until the menu has been created.
     */
    private Menu menu;

    /**
     * Set to the newest instance in onCreate, giving other classes a reference to the running
     * screen.
     */
    public static WindowActivity instance;
    /**
     * Read from MainActivity.instance in onCreate and onNewIntent, and used only for the
     * ghost-mode check when the menu is prepared.
     */
    private MainActivity mainActivity;
    private EndlessScrollListener scrollListener;
    private boolean isLoading;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_window);
        instance = this;
        mainActivity = MainActivity.instance;

        prefs = new YagiDatabaseHelper(this);
        // Each creation resets the category filter. loadWindows sends a category param whenever
        // WINDOW_CATEGORY_FETCH_ID is non-empty, so a logged-in user's requests carry category=0
        // until another id is stored.
        prefs.updateSystemValue("WINDOW_CATEGORY_FETCH_ID","0");
        prefs.updateSystemValue("WINDOW_CATEGORY_LEVEL","");

        toolbar = findViewById(R.id.window_toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayShowTitleEnabled(false);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The navigation icon closes the screen the same way the back button does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // This must run before the check below, so that a missing or empty flag becomes "1" and
        // the intro is shown on a first visit.
        checkFirstRun();

        // Flag "1" hands over to the intro and finishes; "0" builds the lists. Any other stored
        // value takes neither branch, so no lists are set up.
        if(prefs.getSystemValue("Window_First_RUN").equals("1")){
            openIntro();
        }else if(prefs.getSystemValue("Window_First_RUN").equals("0")){
            windowRecycler = findViewById(R.id.window_recyleview);
            windowRecycler.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
            windowRecycler.setLayoutManager(layoutManager);

            // onLoadMore passes the page number chosen by EndlessScrollListener straight to
            // loadNextPage, which sends it as the page param.
            scrollListener = new EndlessScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    loadNextPage(page);
                }
            };
            // Adds the scroll listener to RecyclerView
            windowRecycler.addOnScrollListener(scrollListener);

            // The list is created before the adapter, so windowAdapter and loadWindows share this
            // one instance. Reassigning windows later would leave the adapter showing the old
            // list.
            windows = new ArrayList<>();
            windowAdapter = new WindowAdapter(this,windows,windowRecycler);
            windowRecycler.setAdapter(windowAdapter );
            // onCreate sends no request itself. Until the scroll listener or reloadPage fetches a
            // page, this slot is the list's only row.
            windows.add(new NativeSlot(99,0));

            categoryRecycler = findViewById(R.id.window_categories_recycleview);
            categoryRecycler.setHasFixedSize(true);
            LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false);
            categoryRecycler.setLayoutManager(categoryLayoutManager);
            categories = new ArrayList<>();
            categoryAdapter = new WindowAdapter(this,categories,windowRecycler);
            categoryRecycler.setAdapter(categoryAdapter );

            if(isLoggedIn()){
                // With the private window uncovered, the strip also lists private categories
                // ("both"); otherwise it lists only "public" ones.
                if(prefs.getSystemValue("UNCOVER_PRIVATE_WINDOW").equals("1")){
                    fetchedCategories = prefs.getWindowCategories("both");
                }else{
                    fetchedCategories = prefs.getWindowCategories("public");
                }

                int size = fetchedCategories.size();
                // Example: two stored categories give three entries, "All" with rating 0 followed
                // by the two. No stored categories give a single "Personalize Window" entry with
                // rating -1.
                if(size>0){
                    categories.add(new NativeSlot(50,0,"All","public"));
                }else{
                    categories.add(new NativeSlot(50,-1,"Personalize Window","public"));
                }

                for(int i = 0; i<size; i++){
                    // Each copy keeps the stored rating, description and brand but takes type 50,
                    // the value every strip entry here uses.
                    categories.add(new NativeSlot(50, fetchedCategories.get(i).getRating(), fetchedCategories.get(i).getDescription(), fetchedCategories.get(i).getBrand()));
                }
                categoryAdapter.notifyDataSetChanged();
            }else{
                // Logged-out users see only the personalize entry, whatever categories are stored.
                categories.add(new NativeSlot(50,-1,"Personalize Window","public"));
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.window_menu, menu);
        // Saved for coverPrivateWindow, which changes item visibility without waiting for the menu
        // to be prepared again.
        this.menu = menu;
        return true;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Refreshes the MainActivity reference, since the static field may point to a newer
        // instance than the one read in onCreate.
        mainActivity = MainActivity.instance;
        reset();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Login returns true, while logout and personalize return false without calling super. The
        // remaining actions run and then fall through to super's result.
        if(id == R.id.login_window){
            openLogin();
            return true;
        }else if(id == R.id.logoout_window){
            logout();
            return false;
        }else if(id == R.id.personalize_window){
            openPersonalize();
            return false;
        }else if(id == R.id.uncover_private_window){
            openPrivateWindow();
        }else if(id == R.id.cover_private_window){
            coverPrivateWindow();
        }else if(id == R.id.settings_window){
            openSettings();
        }else if(id == R.id.favorite_window){
            openFavorites();
        }else if(id == R.id.ghostmode_window){
            showGhostModeSnackbar();
        }else if(id == R.id.my_window){
            openMyWindows();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Visibility is recomputed from the stored login state each time the menu is prepared.
        // Logged out hides every account item including cover_private_window; logged in leaves
        // cover_private_window as declared until the check below.
        if(isLoggedIn()){
            menu.findItem(R.id.login_window).setVisible(false);
            menu.findItem(R.id.logoout_window).setVisible(true);
            menu.findItem(R.id.uncover_private_window).setVisible(true);
            menu.findItem(R.id.settings_window).setVisible(true);
            menu.findItem(R.id.favorite_window).setVisible(true);
            menu.findItem(R.id.my_window).setVisible(true);
        }else{
            menu.findItem(R.id.login_window).setVisible(true);
            menu.findItem(R.id.logoout_window).setVisible(false);
            menu.findItem(R.id.uncover_private_window).setVisible(false);
            menu.findItem(R.id.cover_private_window).setVisible(false);
            menu.findItem(R.id.settings_window).setVisible(false);
            menu.findItem(R.id.favorite_window).setVisible(false);
            menu.findItem(R.id.my_window).setVisible(false);
        }

        // This runs after the login block, so an uncovered private window swaps uncover for cover
        // whichever branch ran above. Logout clears this flag, so it does not carry over on that
        // path.
        if(prefs.getSystemValue("UNCOVER_PRIVATE_WINDOW").equals("1")){
            menu.findItem(R.id.uncover_private_window).setVisible(false);
            menu.findItem(R.id.cover_private_window).setVisible(true);
        }

        // Any exception from the ghost-mode check is swallowed, for example when no MainActivity
        // instance is set, and the item keeps its earlier visibility.
        try{
            if(mainActivity.isGhostModeEnabled()){
                menu.findItem(R.id.ghostmode_window).setVisible(true);
            }else{
                menu.findItem(R.id.ghostmode_window).setVisible(false);
            }
        }catch (Exception e){

        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void reset(){
    }

    private void showGhostModeSnackbar(){
        // Snackbar.make takes a positive duration as milliseconds, so this shows for 3 s.
        Snackbar.make(toolbar, "Ghost Mode is enabled", 3000).show();
    }

    private void checkFirstRun(){
        // Seeds the flag only when it is absent or empty, so an existing "0" or "1" is kept.
        if(prefs.getSystemValue("Window_First_RUN")==null || prefs.getSystemValue("Window_First_RUN").length()<=0){
            prefs.saveSystemSetting(new PrefEntry("Window_First_RUN", "1", 1));
        }
    }

    private void logout(){
        // The non-cancellable dialog covers the screen while the logout request runs; the reply
        // and error listeners below dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(this,R.style.Theme_AppCompat_DayNight_Dialog_MinWidth);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        RequestQueue requestQueue = AppUtils.getRequestQueue(this);
        String url = AppUtils.baseUrl + "logout";

        Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    // The dialog is dismissed once the first array element has parsed, or when the
                    // reply does not parse. The progress dialog cannot be cancelled by the user.
                    JSONObject jsonObject = (JSONObject) new JSONArray(response).get(0);

                    progressDialog.dismiss();

                    // Only status "yes" clears the stored session. Any other status keeps the user
                    // logged in and shows the server's message as a toast.
                    if(jsonObject.getString("status").equals("yes")){
                        prefs.updateSystemValue("IS_LOGGED_IN", "0");
                        prefs.updateSystemValue("PIN","");
                        prefs.updateSystemValue("USERNAME","");
                        prefs.updateSystemValue("NICKNAME","");
                        prefs.updateSystemValue("EMAIL","");
                        // Clearing UNCOVER_PRIVATE_WINDOW as well means the next login starts with
                        // the private window covered.
                        prefs.updateSystemValue("UNCOVER_PRIVATE_WINDOW","");

                        Snackbar snackbar = Snackbar.make(toolbar, jsonObject.getString("message"), 3000);
                        snackbar.setAction("Login", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openLogin();
                            }
                        });
                        snackbar.show();
                        // The restart rebuilds the screen from the cleared values, so the menu and
                        // the category strip show the logged-out state.
                        restartActivity();
                    }else{
                        Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Snackbar.make(toolbar, "Oops! An error occurred. Please try again later.", 3000).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Snackbar.make(toolbar, "Oops! An error occurred. Please try again later.", 3000).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("user", prefs.getSystemValue("USERNAME"));
                return params;
            }
        };


        // 10 s timeout, no retries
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
            public void retry(VolleyError volleyError) throws VolleyError {
                // Rethrowing makes Volley give up at once and pass the error to the error
                // listener, which dismisses the dialog.
                throw volleyError;
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * The page is sent as text. The reply must be a JSON array whose first object has a status
     * and, on "yes", a data field holding the rows.
     */
    private void loadWindows(final String page){
        RequestQueue requestQueue = AppUtils.getRequestQueue(this);
        String url = AppUtils.baseUrl + "getwindow";

        Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject jsonObject = (JSONObject) new JSONArray(response).get(0);
                    if(jsonObject.getString("status").equals("yes")){
                        // data is read as text and parsed again, so this works whether the server
                        // sends an array or a string holding one.
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                        // A missing required key throws out of this loop to the catch, which skips
                        // the remaining rows and the notify below.
                        for (int i = 0, size = jsonArray.length(); i < size; i++)
                        {
                            JSONObject response_objects = (JSONObject) jsonArray.get(i);
                            int id, category_id, views, likes, favorite, like;
                            String url_hash, title, window_title, url, category, category_level, rating, thumbnail, avatar, nickname;
                            Long time;

                            id = response_objects.getInt("id");
                            nickname = response_objects.getString("nickname");
                            avatar = response_objects.getString("avatar");
                            url_hash = response_objects.getString("url_hash");
                            thumbnail = response_objects.getString("poster");
                            title = response_objects.getString("title");
                            window_title = response_objects.getString("window_title");
                            url = response_objects.getString("url");
                            category = response_objects.getString("category");
                            category_id = response_objects.getInt("category_id");
                            category_level = response_objects.getString("category_level");
                            rating = response_objects.getString("rating");
                            views = response_objects.getInt("views");
                            likes = response_objects.getInt("likes");
                            // favorite and like are optional and default to 0; every other key
                            // read here is required.
                            favorite = (response_objects.has("favorite")) ? response_objects.getInt("favorite") : 0;
                            like = (response_objects.has("like")) ? response_objects.getInt("like") : 0;
                            time = response_objects.getLong("time");

                            // Rows are appended rather than replaced, so each page adds to what
                            // earlier pages put in the list; only reloadPage clears it.
                            windows.add(new NativeSlot(2, id, nickname, avatar, url_hash, window_title, title, thumbnail, url, category, category_id, category_level, rating, views, likes, time, favorite, like));
                        }
                        windowAdapter.notifyDataSetChanged();
                        isLoading = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("page", page);

                // Anonymous users send only device, version and page. user, private_window and
                // category are added only when logged in.
                if(isLoggedIn()){
                    params.put("user", prefs.getSystemValue("USERNAME"));
                    if(prefs.getSystemValue("UNCOVER_PRIVATE_WINDOW").equals("1")){
                        params.put("private_window", prefs.getSystemValue("UNCOVER_PRIVATE_WINDOW"));
                    }

                    // After onCreate this id is "0", so category=0 is sent unless another id was
                    // stored; a stored "7" would send category=7.
                    if(!prefs.getSystemValue("WINDOW_CATEGORY_FETCH_ID").equals("")){
                        params.put("category", prefs.getSystemValue("WINDOW_CATEGORY_FETCH_ID"));
                    }
                }
                return params;
            }
        };

        // 45 s timeout, no retries
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 45000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }
        });
        requestQueue.add(stringRequest);
    }

    private void openIntro(){
        // Replaces this screen with the intro. This method does not change Window_First_RUN.
        Intent intent = new Intent(this, WindowIntroActivity.class);
        startActivity(intent);
        finish();
    }

    public void openFavorites(){
        Intent intent;
        // Any value other than "0", including empty, routes through the PIN screen. Without a
        // stored PIN it asks to configure one and passes no post_activity; otherwise it asks to
        // authenticate and names the target by its simple class name.
        if(prefs.getSystemValue("WINDOW_FAVORITE_PIN_LOCK").equals("0")){
            intent = new Intent(this, WindowFavoriteActivity.class);
        }else{
            intent = new Intent(this, WindowPINActivity.class);
            if(prefs.getSystemValue("PIN").equals("")){
                intent.putExtra("pin_action", "configure");
            }else{
                intent.putExtra("pin_action", "authenticate");
                intent.putExtra("post_activity", "WindowFavoriteActivity");
            }
        }

        startActivity(intent);
        finish();
    }

    public boolean isLoggedIn(){
        // Both keys must agree. A non-empty USERNAME with IS_LOGGED_IN other than "1", or "1" with
        // an empty USERNAME, counts as logged out.
        return !(prefs.getSystemValue("USERNAME").equals(""))&& prefs.getSystemValue("IS_LOGGED_IN").equals("1");
    }

    // A method to load more items via the API
    public void loadNextPage(int offset) {
        // The page number is sent as the page param; offset 3 becomes "3".
        loadWindows(Integer.toString(offset));
    }

    public void reloadPage(final int offset, boolean isReload){
        // Does nothing unless isReload is true. offset becomes the page param of the fresh
        // request.
        if(isReload){
            // Clearing empties the list shared with windowAdapter, which is told at once, so no old
            // rows stay on screen if page 1 fails. The type-99 slot added in onCreate is not added
            // back: the scroll listener takes an empty list for one whose page 1 is on its way.
            windows.clear();
            windowAdapter.notifyDataSetChanged();
            loadWindows(Integer.toString(offset));
        }
    }

    public void openMyWindows(){
        Intent intent;
        // Same PIN routing as openFavorites, keyed on WINDOW_MY_PIN_LOCK and leading to
        // WindowMyActivity.
        if(prefs.getSystemValue("WINDOW_MY_PIN_LOCK").equals("0")){
            intent = new Intent(this, WindowMyActivity.class);
        }else{
            intent = new Intent(this, WindowPINActivity.class);
            if(prefs.getSystemValue("PIN").equals("")){
                intent.putExtra("pin_action", "configure");
            }else{
                intent.putExtra("pin_action", "authenticate");
                intent.putExtra("post_activity", "WindowMyActivity");
            }
        }

        startActivity(intent);
        finish();
    }

    public void openPersonalize(){
        // Only logged-in users reach the personalize screen; others get a 4 s snackbar and stay
        // here.
        if(isLoggedIn()){
            Intent intent;
            // Same PIN routing as openFavorites, keyed on PERSONALIZE_PIN_LOCK.
            if(prefs.getSystemValue("PERSONALIZE_PIN_LOCK").equals("0")){
                intent = new Intent(this, WindowPersonalizeActivity.class);
            }else{
                intent = new Intent(this, WindowPINActivity.class);
                if(prefs.getSystemValue("PIN").equals("")){
                    intent.putExtra("pin_action", "configure");
                }else{
                    intent.putExtra("pin_action", "authenticate");
                    intent.putExtra("post_activity", "WindowPersonalizeActivity");
                }
            }
            startActivity(intent);
            finish();
        }else{
            Snackbar.make(toolbar, "You are not logged in. Please login to personalize", 4000).show();
        }
    }

    public void openPrivateWindow(){
        if(prefs.getSystemValue("UNCOVER_PRIVATE_WINDOW").equals("1")){
            Snackbar.make(toolbar, "Private window already showing.", 4000).show();
        }else{
            // When the private window is covered, this goes through the PIN screen with no lock
            // key to skip it, and post_activity points back to this activity. This method does not
            // set UNCOVER_PRIVATE_WINDOW itself.
            Intent intent = new Intent(this, WindowPINActivity.class);
            if(prefs.getSystemValue("PIN").equals("")){
                intent.putExtra("pin_action", "configure");
            }else{
                intent.putExtra("pin_action", "authenticate");
                intent.putExtra("post_activity", "WindowActivity");
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * The reply is only logged, and the shown code changes no row from it.
     */
    public void updateFavorite(final String window_id, final String option){
        RequestQueue requestQueue = AppUtils.getRequestQueue(this);

        String url = AppUtils.baseUrl + "personalizewindow";

        Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject jsonObject = (JSONObject) new JSONArray(response).get(0);
                    if(jsonObject.getString("status").equals("yes")){
                        AppUtils.logDebug("saved favorite window "+jsonObject.getString("data"));
                    } else{
                        AppUtils.logDebug("failed to save");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Sends a User-agent header taken from a string resource.
                params.put("User-agent", getApplicationContext().getString(R.string.window_user_agent));
                return  params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("window_id", window_id);
                // An option other than the two known ones sends no action param, though window_id
                // and the device details are still sent.
                if(option.equals("save_favorite")){
                    params.put("action", "save_favorite_window");
                }else if(option.equals("remove_favorite")){
                    params.put("action", "remove_favorite_window");
                }
                // Logged-out requests go out without a user param.
                if(isLoggedIn()){
                    params.put("user", prefs.getSystemValue("USERNAME"));
                }
                return params;
            }
        };


        // 10 s timeout, no retries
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
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Mirrors updateFavorite with the like actions; slot_id is sent under the window_id key.
     */
    public void updateLike(final String slot_id, final String option){
        RequestQueue requestQueue = AppUtils.getRequestQueue(this);

        String url = AppUtils.baseUrl + "personalizewindow";

        Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject jsonObject = (JSONObject) new JSONArray(response).get(0);
                    if(jsonObject.getString("status").equals("yes")){
                        AppUtils.logDebug("set like window "+jsonObject.getString("data"));
                    } else{
                        AppUtils.logDebug("failed to like");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("User-agent", getApplicationContext().getString(R.string.window_user_agent));
                return  params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("window_id", slot_id);
                if(option.equals("set_like")){
                    params.put("action", "set_like_window");
                }else if(option.equals("unset_like")){
                    params.put("action", "unset_like_window");
                }
                if(isLoggedIn()){
                    params.put("user", prefs.getSystemValue("USERNAME"));
                }
                return params;
            }
        };


        // 10 s timeout, no retries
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
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }
        });
        requestQueue.add(stringRequest);
    }

    private void coverPrivateWindow(){
        // The flag is cleared first, so the restarted screen lists only public categories and
        // loadWindows stops sending private_window. menu is non-null here because this runs from a
        // menu item.
        prefs.updateSystemValue("UNCOVER_PRIVATE_WINDOW","");
        menu.findItem(R.id.cover_private_window).setVisible(false);
        menu.findItem(R.id.uncover_private_window).setVisible(true);
        restartActivity();
    }

    private void restartActivity(){
        // The intent is taken before finish, so the new instance starts with the same action and
        // extras.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public void openSettings(){
        Intent intent;
        // Same PIN routing as openFavorites, keyed on WINDOW_SETTINGS_PIN_LOCK.
        if(prefs.getSystemValue("WINDOW_SETTINGS_PIN_LOCK").equals("0")){
            intent = new Intent(this, WindowSettingsActivity.class);
        }else{
            intent = new Intent(this, WindowPINActivity.class);
            if(prefs.getSystemValue("PIN").equals("")){
                intent.putExtra("pin_action", "configure");
            }else{
                intent.putExtra("pin_action", "authenticate");
                intent.putExtra("post_activity", "WindowSettingsActivity");
            }
        }
        startActivity(intent);
        finish();
    }

    public void openLogin(){
        // Sign-in replaces this screen, and nothing is stored here before it opens.
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        finish();
    }

}
