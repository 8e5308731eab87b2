/*
 * Builds the home feed as one RecyclerView list. Its rows come from three places: stored ads and
 * top sites read from YagiDatabaseHelper in onCreateView, a trending-window card fetched by a
 * deferred POST, and news pages fetched by POST as the user scrolls. Row order follows call order.
 * The ad card is added first at index 0, the trending and Top Sites cards are inserted at index 1
 * and 2 once their response arrives, and each news page appends its rows after removing a null
 * placeholder from the end. The loading flag links the scroll listener to the page request.
 * onCreateView also seeds STOP_TILL preference keys and starts a TopHeadlinesTask when the stored
 * fetch date text is not today's.
 */
package in.torririx.yagi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import in.torririx.yagi.h0.Article;
import in.torririx.yagi.h0.FeedItem;
import in.torririx.yagi.h0.Tag;
import in.torririx.yagi.utils.EndlessScrollListener;
import in.torririx.yagi.utils.PrefEntry;
import in.torririx.yagi.utils.TopHeadlinesTask;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home feed: ad cards, trending windows, top sites and paged news.
 */

public class HomeFragment extends Fragment {
    private View rootView;
    private RecyclerView homeRecycler;
    private FeedAdapter homeAdapter;
    /**
     * Rows shown by homeAdapter, in order: the ad card built with leading number 9 at index 0,
     * then the trending card (8) and Top Sites (2) once fetchTrendingWindows answers, then news
     * rows (6). A null entry at the end marks a page that is still loading.
     */
    private ArrayList<FeedItem> items = new ArrayList<>();
    private Activity activity;
    private EndlessScrollListener scrollListener;
    /**
     * Set when a page request starts and cleared when a page response with status "yes" is
     * applied or the request fails; while it is true, onLoadMore requests are ignored.
     */
    private boolean loading;
    private EditText urlInput ;
    /**
     * Ids whose FB_NATIVE_REC_STOP_TILL_ keys ensureStopTillKeys seeds. It starts empty, so that
     * loop does nothing unless entries are added before onCreateView runs.
     */
    final ArrayList<String> placementIds = new ArrayList<>();
    private YagiDatabaseHelper preferences;
    /**
     * topSites and topSitesCount are both set in onCreateView. The trending callbacks read
     * topSitesCount to decide whether a Top Sites card is inserted, and the deferred post runs
     * those callbacks only after onCreateView has set it.
     */
    private ArrayList<Tag> topSites = new ArrayList<>();
    private int topSitesCount = 0;
    private BottomNavigationView bottomNav;
    /**
     * Ad entries built from stored ads in onCreateView and carried by the row at index 0.
     */
    private ArrayList<Article> mediaItems = new ArrayList<>();
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; a new
     * fragment has no page request in flight.
     */
    public HomeFragment() {
        loading = false;
    }


    /**
     * Runs each time the fragment's view is created. It wires the activity's bottom menu and URL
     * field, sets up the feed list and its paging listener, seeds preference keys, adds the ad
     * card, loads top sites, defers the trending request and may start a top-headlines refresh.
     * getArguments() must be non-null here, because it is read for the "map" entry.
     */
    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, null);
        AppBarLayout topBar = getActivity().findViewById(R.id.topbar);
        bottomNav = getActivity().findViewById(R.id.bottom_navigation);
        activity = getActivity();
        preferences = new YagiDatabaseHelper(getContext());
        HashMap<String, String> map = (HashMap<String, String>) getArguments().getSerializable("map");
        urlInput = activity.findViewById(R.id.url_input);
        // Empties the activity's shared URL field when the home feed is shown.
        urlInput.setText("");
        // inflateMenu adds to whatever menu is already there, so the menu is cleared first;
        // otherwise another screen's items would stay or be duplicated.
        bottomNav.getMenu().clear();
        bottomNav.inflateMenu(R.menu.home_bottom_menu);
        homeRecycler = rootView.findViewById(R.id.home_recyleview);
        /* apply optimizations for recycler view */
        homeRecycler.setItemViewCacheSize(50);
        homeRecycler.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(activity);
        homeRecycler.setLayoutManager(linearLayoutManager);
        // A fresh list each time the view is created, so a recreated view does not keep rows from
        // the previous one. The adapter is built over this list, and later changes are made to it
        // followed by an adapter notice.
        items = new ArrayList<FeedItem>();
        homeAdapter = new FeedAdapter(getActivity(), items);
        homeRecycler.setAdapter(homeAdapter);
        // Calls onLoadMore with the page number it computes as the user nears the end of the list.
        // loadNextPage sets loading, so scroll events that arrive during a request are dropped.
        scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // only one page request at a time
                if(!loading) {
                    loadNextPage(page);
                }
            }
        };
        // Adds the scroll listener to RecyclerView
        homeRecycler.addOnScrollListener(scrollListener);
        // Runs before the ad card is built, so every key it covers holds a non-empty value by
        // then.
        ensureStopTillKeys();
        // A Handler built with no arguments posts to the current thread's looper, which here is
        // the thread running onCreateView.
        final Handler handler = new Handler();
        // A zero delay still defers the request until after onCreateView returns, so the ad card
        // is already at index 0 when the trending card or Top Sites is inserted at index 1.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchTrendingWindows();
            }
        }, 0);
        // Ads become media cards whose leading number is 0 for "text", 1 for "image" and 2 for
        // "video"; any other type is dropped. A new view starts a new list.
        mediaItems = new ArrayList<>();
        ArrayList<Article> ads = preferences.getAds();
        int ad_count = ads.size();
        if(ad_count > 0) {
            for(int i = 0; i < ad_count; i++) {
                if(ads.get(i).getAuthor().equals("text")) {
                    mediaItems.add(new Article(0, ads.get(i).getPriority(), ads.get(i).getRank(), ads.get(i).getAuthor(),
                            ads.get(i).getSummary(), ads.get(i).getSource(), ads.get(i).getCategory(), ads.get(i).getSlug(), ads.get(i).getThumbnail(), ads.get(i).getPublishedAt(), ads.get(i).getLanguage(),
                            ads.get(i).getRegion(), ads.get(i).getTag(), ads.get(i).getHeadline(), ads.get(i).getUrl(), ads.get(i).getImageUrl()));
                } else if(ads.get(i).getAuthor().equals("image")) {
                    mediaItems.add(new Article(1, ads.get(i).getPriority(), ads.get(i).getRank(), ads.get(i).getAuthor(),
                            ads.get(i).getSummary(), ads.get(i).getSource(), ads.get(i).getCategory(), ads.get(i).getSlug(), ads.get(i).getThumbnail(), ads.get(i).getPublishedAt(), ads.get(i).getLanguage(),
                            ads.get(i).getRegion(), ads.get(i).getTag(), ads.get(i).getHeadline(), ads.get(i).getUrl(), ads.get(i).getImageUrl()));
                } else if(ads.get(i).getAuthor().equals("video")) {
                    mediaItems.add(new Article(2, ads.get(i).getPriority(), ads.get(i).getRank(), ads.get(i).getAuthor(),
                            ads.get(i).getSummary(), ads.get(i).getSource(), ads.get(i).getCategory(), ads.get(i).getSlug(), ads.get(i).getThumbnail(), ads.get(i).getPublishedAt(), ads.get(i).getLanguage(),
                            ads.get(i).getRegion(), ads.get(i).getTag(), ads.get(i).getHeadline(), ads.get(i).getUrl(), ads.get(i).getImageUrl()));
                }
            }
        }
        // The ad card is added, not inserted, and items is empty at this point, so it lands at
        // index 0. It is added even when no stored ad matched a type, with an empty list.
        items.add(new FeedItem(9, mediaItems, ""));
        ArrayList<Tag> sites = preferences.getTopSites();
        topSitesCount = sites.size();

        // When no sites are stored, topSites keeps its earlier contents. No Top Sites card is
        // inserted in that case, because topSitesCount is 0.
        if(topSitesCount > 0) {
            topSites = new ArrayList<>();
            for (int i = 0; i < topSitesCount; i++) {
                Tag site = sites.get(i);
                topSites.add(new Tag(site.getText(), site.getColor(), site.getIcon(), site.getUrl()));
            }
        }
        // Builds today's date in the device time zone as day-month-year with no zero padding.
        // Calendar.MONTH is zero-based, hence the + 1: the fifth day of the third month gives text
        // starting "5-3-". The stored TOP_HEADLINES_FETCH value is compared with this exact text.
        Calendar currentTime = Calendar.getInstance(TimeZone.getDefault());
        int year = currentTime.get(Calendar.YEAR);
        int month = currentTime.get(Calendar.MONTH) + 1;
        int day = currentTime.get(Calendar.DAY_OF_MONTH);
        String currentDate = day + "-" + month + "-" + year;
        // Both branches start the same task, so a refresh runs when nothing is stored or when the
        // stored text differs from currentDate in any way.
        if(preferences.getSystemValue("TOP_HEADLINES_FETCH").equals("")) {
            // top headlines never fetched yet
            new TopHeadlinesTask(getContext()).execute();
        } else {
            if(!preferences.getSystemValue("TOP_HEADLINES_FETCH").equals(currentDate)) {
                // top headlines fetched but not today, fetch now
                new TopHeadlinesTask(getContext()).execute();
            }
        }

        return rootView;
    }

    /**
     * Requests one news page and appends its rows. It expects loadNextPage to have already put a
     * null placeholder at the end of items and set loading. The success and "not yes" paths remove
     * the last row; the exception and error paths remove the first null.
     */
    private void fetchNewsPage(final String page) {
        final RequestQueue requestQueue = AppUtils.getRequestQueue(activity);
        String url = AppUtils.baseUrl + "news";

        Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The body is a JSON array. Its first element carries "status" and, on
                            // "yes", a "data" field holding the page's articles as a JSON-encoded
                            // string, which is parsed a second time below.
                            JSONArray resultsArray = new JSONArray(response);
                            JSONObject result_response = (JSONObject)resultsArray.get(0);
                            if(result_response.getString("status").equals("yes")) {
                                preferences.clearTopHeadlines();
                                String news = result_response.getString("data");
                                JSONArray newsArray = new JSONArray(news);
                                // Removes the last row, taken to be this page's placeholder.
                                // Example: with five rows and the placeholder at index 4, removal
                                // leaves size 4, which is the index reported to the adapter.
                                items.remove(items.size()-1);
                                int scrollPosition = items.size();
                                homeAdapter.notifyItemRemoved(scrollPosition);
                                for (int i = 0; i < newsArray.length(); i++) {
                                    JSONObject news_object = (JSONObject)newsArray.get(i);
                                    // Articles whose urlToImage reads as the text "null" are
                                    // skipped, so a page can add fewer rows than it returned, or
                                    // none.
                                    if (!news_object.getString("urlToImage").equals("null")) {
                                        // source arrives as a nested object and is parsed from its
                                        // string form to read its name.
                                        JSONObject source_object = new JSONObject(news_object.getString("source"));
                                        items.add(new FeedItem(6, source_object.getString("name"),
                                                news_object.getString("title"), news_object.getString("url"),
                                                news_object.getString("author"), news_object.getString("content"),
                                                news_object.getString("urlToImage"), news_object.getString("description"),
                                                "top_headlines"));
                                    }
                                }
                                // Rows are appended without per-row notices, so a full refresh
                                // tells the adapter about all of them at once.
                                homeAdapter.notifyDataSetChanged();
                                loading = false;
                            } else {
                                // When status is not "yes", the placeholder is removed the same
                                // way and no rows are added.
                                items.remove(items.size() - 1);
                                int scrollPosition = items.size();
                                homeAdapter.notifyItemRemoved(scrollPosition);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed page ends here: the placeholder goes, if still there, and
                            // the next page can be asked for.
                            items.remove(null);
                            homeAdapter.notifyDataSetChanged();
                            loading = false;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        items.remove(null);
                        homeAdapter.notifyDataSetChanged();
                        loading = false;
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the form-encoded POST body. It sends the
                // device id, the app version code and the page number as text.
                params.put("device", AppUtils.getDeviceId(activity.getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(activity.getApplicationContext())));
                params.put("page", page);
                AppUtils.logDebug("calling fetch " + page);
                return params;
            }
        };

        // The timeout is 45 seconds, the retry count is 0 and retry rethrows the error. A
        // timed-out or failed request is therefore not repeated and goes straight to the error
        // listener.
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
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * On success, the trending card goes at index 1 and Top Sites, if any, at index 2, right after
     * the ad card. On a failed request only Top Sites is added, at index 1, so a page's placeholder
     * stays the last row.
     */
    private void fetchTrendingWindows() {

        // Instantiate the RequestQueue.
        Context context = getContext();
        // Throws NullPointerException if getContext() returns null, so the request is never built in
        // that case.
        Objects.requireNonNull(context);
        final RequestQueue requestQueue = AppUtils.getRequestQueue(context);
        String url = AppUtils.baseUrl + "getwindow";

        Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Same envelope as the news response: the first element's status, plus
                            // a JSON-encoded data string.
                            JSONArray resultsArray = new JSONArray(response);
                            JSONObject result_response = (JSONObject)resultsArray.get(0);
                            ArrayList<FeedItem> trendingItem = new ArrayList<>();
                            if(result_response.getString("status").equals("yes")) {
                                String news = result_response.getString("data");
                                JSONArray newsArray = new JSONArray(news);
                                int newsSize = newsArray.length();
                                for (int i = 0; i < newsSize; i++) {
                                    JSONObject news_object = (JSONObject)newsArray.get(i);

                                    // Every field read below except favorite and like must be
                                    // present. A missing key or a non-numeric value makes getInt,
                                    // getString or getLong throw JSONException. That drops the
                                    // whole card, because the catch only logs it and adds nothing.
                                    int id = news_object.getInt("id");
                                    String nickname = news_object.getString("nickname");
                                    String avatar = news_object.getString("avatar");
                                    String url_hash = news_object.getString("url_hash");
                                    String poster = news_object.getString("poster");
                                    String title = news_object.getString("title");
                                    String window_title = news_object.getString("window_title");
                                    String url = news_object.getString("url");
                                    String category = news_object.getString("category");
                                    int category_id = news_object.getInt("category_id");
                                    String category_level = news_object.getString("category_level");
                                    String rating = news_object.getString("rating");
                                    int views = news_object.getInt("views");
                                    int likes = news_object.getInt("likes");
                                    int favorite = 0;
                                    int like = 0;
                                    // favorite and like default to 0 when the entry lacks them.
                                    if(news_object.has("favorite")) {
                                        favorite = news_object.getInt("favorite");
                                    }
                                    if(news_object.has("like")) {
                                        like = news_object.getInt("like");
                                    }
                                    Long time = news_object.getLong("time");

                                    // Arguments are positional, seventeen in all. window_title
                                    // comes before title here, the reverse of the order they are
                                    // read above.
                                    trendingItem.add(new FeedItem(id, nickname, avatar, url_hash, window_title, title, poster, url, category, category_id, category_level, rating, views, likes, time, favorite, like));
                                }
                                items.add(1, new FeedItem(8, trendingItem));
                                if(topSitesCount > 0) {
                                    items.add(2, new FeedItem(2, "Top Sites", topSites, ""));
                                }
                                // The inserts at index 1 and 2 shift every later row, so the whole
                                // list is refreshed.
                                homeAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No trending card is added, so Top Sites goes right after the ad card.
                        if(topSitesCount > 0) {
                            items.add(1, new FeedItem(2, "Top Sites", topSites, ""));
                        }
                        homeAdapter.notifyDataSetChanged();
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                Context context = HomeFragment.this.getContext();
                // Throws NullPointerException if the fragment has no context when the body is
                // built.
                Objects.requireNonNull(context);
                params.put("device", AppUtils.getDeviceId(context));
                params.put("version", Integer.toString(AppUtils.getVersionCode(HomeFragment.this.getContext())));
                // The same device and version parameters as the news request, with type_window set
                // to trending.
                params.put("type_window", "trending");
                return params;
            }
        };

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
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }


    /**
     * Makes sure each STOP_TILL key exists. A key whose stored value is null or empty is saved as
     * "0"; a key that already has a value is left as is, so calls after the first change nothing.
     * The keys are the literal YOUR_PLACEMENT_ID one, the one named by
     * R.string.fb_native_rec_top1, one per id in placementIds, the native banner and the
     * interstitial.
     */
    private void ensureStopTillKeys() {
        String topN = getResources().getString(R.string.fb_native_rec_top1);
        if(preferences.getSystemValue("FB_NATIVE_REC_STOP_TILL_YOUR_PLACEMENT_ID") == null || preferences.getSystemValue("FB_NATIVE_REC_STOP_TILL_YOUR_PLACEMENT_ID").length() <= 0) {
            preferences.saveSystemSetting(new PrefEntry("FB_NATIVE_REC_STOP_TILL_YOUR_PLACEMENT_ID", "0", 1));
        }
        if(preferences.getSystemValue("FB_NATIVE_REC_STOP_TILL_" + topN) == null || preferences.getSystemValue("FB_NATIVE_REC_STOP_TILL_" + topN).length() <= 0) {
            preferences.saveSystemSetting(new PrefEntry("FB_NATIVE_REC_STOP_TILL_" + topN, "0", 1));
        }
        for(int i = 0; i < placementIds.size(); i++) {
            if(preferences.getSystemValue("FB_NATIVE_REC_STOP_TILL_" + placementIds.get(i)) == null || preferences.getSystemValue("FB_NATIVE_REC_STOP_TILL_" + placementIds.get(i)).length() <= 0) {
                preferences.saveSystemSetting(new PrefEntry("FB_NATIVE_REC_STOP_TILL_" + placementIds.get(i), "0", 1));
            }
        }
        if(preferences.getSystemValue("FB_NATIVE_BANNER_STOP_TILL") == null || preferences.getSystemValue("FB_NATIVE_BANNER_STOP_TILL").length() <= 0) {
            preferences.saveSystemSetting(new PrefEntry("FB_NATIVE_BANNER_STOP_TILL", "0", 1));
        }
        if(preferences.getSystemValue("FB_INTERSTITIAL_STOP_TILL") == null || preferences.getSystemValue("FB_INTERSTITIAL_STOP_TILL").length() <= 0) {
            preferences.saveSystemSetting(new PrefEntry("FB_INTERSTITIAL_STOP_TILL", "0", 1));
        }
    }
    /**
     * Reached from onLoadMore only while loading is false. It sets loading first so later scroll
     * events wait for this page. It then shows a null placeholder row at the end and sends the
     * request with the page number as text.
     */
    private void loadNextPage(int pageno) {
        loading = true;
        // null placeholder at the bottom while the page loads; removed when the response arrives
        items.add(null);
        homeAdapter.notifyItemInserted(items.size() - 1);
        fetchNewsPage(String.valueOf(pageno));
    }

    /**
     * Forwards to the adapter. homeAdapter is only assigned in onCreateView, so this must not be
     * called before the view exists.
     */
    public void showVideoAd() {
        AppUtils.logDebug("m video ad player from fragment");
        homeAdapter.playVideoAd();
    }

    /**
     * Releases the video player of the feed's ad slider.
     */
    public void releasePlayer() {
        homeAdapter.releaseSlider();
    }
}
