/*
 * Lists the tabs recorded as active in YagiDatabaseHelper as a snapping, swipeable card stack and
 * lets the user close one tab or all of them. Closing removes the tab's database record and its
 * cached .png and .html files, then updates the tabs list, the TabAdapter and the switch between
 * the list and the empty view. Bottom-navigation actions either restart MainActivity or call into
 * the MainActivity.instance captured in onCreate. onCreate runs first, loading tabs and wiring
 * every view the other methods touch.
 */
package in.torririx.yagi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;

import in.torririx.yagi.adapters.TabAdapter;
import in.torririx.yagi.h0.KeyValue;
import in.torririx.yagi.utils.ItemElevationDecoration;
import in.torririx.yagi.utils.LadderLayoutManager;
import in.torririx.yagi.utils.SwipeCallback;
import in.torririx.yagi.utils.TabSnapHelper;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.io.File;
import java.util.ArrayList;

public class TabManagerActivity extends AppCompatActivity {

    private YagiDatabaseHelper prefs;

    private BottomNavigationView bottomNavigation;
    private RecyclerView recyclerView;
    private TabAdapter tabAdapter;
    private LadderLayoutManager layoutManager;
    private ArrayList<KeyValue> tabs;
    private TextView noTabsView;
    private MainActivity mainActivity;
    private ItemTouchHelper itemTouchHelper;

    /**
     * Removes the thumbnail cached under the tab's key; File joins the child onto the cache
     * directory, so the leading slash still gives a path inside it. A missing file makes delete
     * return false, which is ignored, and any exception is swallowed so cleanup never stops a
     * close.
     */
    private void deleteCachedImage(String tabTag) {
        try {
            String root = getCacheDir().getPath();
            File thumbnail = new File(root, "/" + tabTag + ".png");
            thumbnail.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same as deleteCachedImage, for the tab's cached page named after the key plus .html.
     */
    private void deleteCachedHtml(String tabTag) {
        try {
            String root = getCacheDir().getPath();
            File caches = new File(root, "/" + tabTag + ".html");
            caches.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps each bottom item to its action and returns true so the selection counts as handled; an
     * unknown id returns false. Home, new tab and the close-all menu act here, while back, share,
     * window and settings go through the MainActivity instance.
     */
    private boolean onBottomItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bottom_tabmanager_home:
                goHome("hometab");
                return true;
            case R.id.bottom_new_tab:
                returnToMain();
                return true;
            case R.id.bottom_page_back:
                mainActivity.goBack();
                return true;
            case R.id.bottom_page_share:
                mainActivity.sharePage();
                return true;
            case R.id.bottom_window:
                mainActivity.openWindowActivity();
                return true;
            case R.id.bottom_settings:
                mainActivity.openSettings();
                return true;
            case R.id.bottom_tabmanager_menu:
                confirmCloseAllTabs();
                return true;
        }
        return false;
    }

    /**
     * The View argument is unused; the signature lets the method serve as a click listener
     * reference.
     */
    private void onNoTabsClicked(View ignored) {
        goHome("hometab");
    }

    private void onSetPinClicked(View ignored) {
        mainActivity.openSettings();
    }

    public void setupBottomNavigation() {
        bottomNavigation.setOnNavigationItemSelectedListener(this::onBottomItemSelected);
    }

    /**
     * Deletes each listed tab from the database and cache, then empties the list and refreshes the
     * adapter. total is read before clear, so the snackbar shows only when at least one tab was
     * closed; with no tabs nothing is deleted. After clear the list is always empty, so the empty
     * view is shown.
     */
    public void closeAllTabs() {
        // Get total number of tabs
        int total = tabs.size();
        for (int index = 0; index < total; index++) {
            KeyValue tab = tabs.get(index);
            String tabKey = tab.getKey();
            // delete tab data from database
            prefs.deleteTab(tabKey);
            // Delete the cached files
            deleteCachedImage(tabKey);
            deleteCachedHtml(tabKey);
        }
        // Clear the set back to 0
        tabs.clear();
        // Notify the recycler view
        tabAdapter.refresh();

        if (total > 0) {
            // Just tell the users
            Snackbar snack = Snackbar.make(noTabsView, "All tabs closed successfully", 4000);
            View view = snack.getView();
            // The cast expects the snackbar to sit in a CoordinatorLayout; setting gravity to TOP
            // moves it from the bottom to the top of the screen.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
            params.gravity = Gravity.TOP;
            view.setLayoutParams(params);
            snack.show();
        }
        if (tabs.size() < 1) {
            recyclerView.setVisibility(View.GONE);
            noTabsView.setVisibility(View.VISIBLE);
        } else {
            noTabsView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing is deleted until the user agrees: continue calls closeAllTabs, cancel only dismisses
     * the dialog.
     */
    public void confirmCloseAllTabs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("Do you really want to close all tabs?");
        // Set positive button
        builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeAllTabs();
            }
        });
        // Set negative button
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * position must index the same tab as tabKey in tabs. The database and cache are cleaned
     * first, then the list entry and the adapter item are removed by that index. Unlike
     * closeAllTabs, the snackbar always shows, and the empty view takes over once the last tab is
     * gone.
     */
    public void closeTab(int position, String tabKey) {
        // delete tab data from database
        prefs.deleteTab(tabKey);
        // Delete the cached files
        deleteCachedImage(tabKey);
        deleteCachedHtml(tabKey);
        // Remove the key value from array
        tabs.remove(position);
        // Notify the recycler view
        tabAdapter.removeAt(position);

        tabAdapter.refresh();
        // Just tell the users
        Snackbar snack = Snackbar.make(noTabsView, "Tab closed successfully", 4000);
        View view = snack.getView();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        params.gravity = Gravity.TOP;
        view.setLayoutParams(params);
        snack.show();

        if (tabs.size() < 1) {
            recyclerView.setVisibility(View.GONE);
            noTabsView.setVisibility(View.VISIBLE);
        } else {
            noTabsView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks MainActivity to open a new tab, then finishes so back does not return to this screen.
     */
    public void returnToMain() {
        mainActivity.openNewTab();
        finish();
    }

    /**
     * Restarts MainActivity with the given tag in the TAB_TAG extra; every caller here passes
     * hometab.
     */
    public void goHome(String homePage) {
        AppUtils.logDebug("m going home");
        Intent intent = new Intent(TabManagerActivity.this, MainActivity.class);
        intent.putExtra("TAB_TAG", homePage);
        startActivity(intent);
        finish();
    }

    /**
     * Replaces the default back action: starts MainActivity without a TAB_TAG extra and finishes
     * this screen.
     */
    @Override
    public void onBackPressed() {
        Intent homeIntent = new Intent(this, MainActivity.class);
        startActivity(homeIntent);
        finish();
    }

    /**
     * Loads the active tabs before the adapter is built, so the first layout shows them, and
     * captures MainActivity.instance for the bottom actions before the navigation listener is
     * attached at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tabmanager);

        // Preference access
        prefs = new YagiDatabaseHelper(this);
        // Get active tab key values
        tabs = prefs.getActiveTabs();
        // Main activity instance
        mainActivity = MainActivity.instance;

        // Initialize the bottom navigation
        bottomNavigation = findViewById(R.id.bottom_navigation);
        // Prepare for inflating our menu file
        Menu menuBottom = bottomNavigation.getMenu();
        // Remove all previous items from the menu bar
        menuBottom.clear();
        // Just inflate the new menu items for bottom navigation
        bottomNavigation.inflateMenu(R.menu.tabmanager_bottom_menu);

        noTabsView = findViewById(R.id.no_tabs);
        float heightWidthRatio = 1.5f;
        // create our manager instance after the content view is set
        layoutManager = new LadderLayoutManager(heightWidthRatio);
        layoutManager.addItemDecoration(new ItemElevationDecoration(getResources().getDimension(R.dimen.item_max_elevation)));

        int maxVisibleItems = 10;
        // 35 dp converted to pixels for the screen density and truncated by the cast, for example
        // 70 px at density 2.0 and 105 px at 3.0; used as the offset between stacked items.
        int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
        layoutManager.setVisibleItemCount(maxVisibleItems);
        layoutManager.setItemOffset(space);

        recyclerView = findViewById(R.id.rcv);
        recyclerView.setLayoutManager(layoutManager);

        // attach a snap helper to the recycler view
        TabSnapHelper snapHelper = new TabSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        tabAdapter = new TabAdapter(this, recyclerView, tabs);
        recyclerView.setAdapter(tabAdapter);

        // Enable the swipe function
        SwipeCallback swipeCallback = new SwipeCallback(tabAdapter);
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Same list-or-empty switch as after closing tabs, applied to the freshly loaded list.
        if (tabs.size() < 1) {
            recyclerView.setVisibility(View.GONE);
            noTabsView.setVisibility(View.VISIBLE);
        } else {
            noTabsView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        noTabsView.setOnClickListener(this::onNoTabsClicked);

        // SplashActivity writes 0 here by default, so the PIN prompt keeps appearing until that
        // entry changes; equals is called on the result directly, so the entry must exist.
        if (prefs.getSystemValue("TAB_MANAGER_PIN_LOCK").equals("0")) {
            // m asking the users to update their PIN
            Snackbar snack = Snackbar.make(noTabsView, "Enable PIN to protect your tabs.", 4000);
            snack.setAction("SET PIN", this::onSetPinClicked);
            // Show the snackbar at the top
            View view = snack.getView();

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
            params.gravity = Gravity.TOP;
            view.setLayoutParams(params);
            snack.show();
        }

        // Attached last, after mainActivity is set, since several items call into it.
        setupBottomNavigation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the bookmark item is handled here: it starts MainActivity while leaving this screen
        // on the back stack; other items go to the superclass.
        int id = item.getItemId();
        if (id == R.id.action_bookmark_open) {
            Intent bookmark = new Intent(this, MainActivity.class);
            startActivity(bookmark);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
