/*
 * Builds a scrolling home feed in a RecyclerView and hosts a WebView whose long-press menus open,
 * copy, share or download links and images. When the view is created, the feed list gets one media
 * item built from stored ads and a copy of the stored top sites, and a trending request is queued;
 * its response puts a trending row at index 1 and Top Sites after it. Further news pages come from
 * an endless scroll listener: loadMore appends a null placeholder and fetchNews swaps it for
 * parsed headlines, with the shared loading flag allowing one page at a time. For image links, the
 * link and image addresses arrive later through contextMenuHandler, which stores them in fields
 * that the menu actions read when clicked.
 */
package in.torririx.yagi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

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
import com.tobiasrohloff.view.NestedScrollWebView;

import in.torririx.yagi.h0.Article;
import in.torririx.yagi.h0.FeedItem;
import in.torririx.yagi.h0.Tag;
import in.torririx.yagi.utils.BackgroundTask;
import in.torririx.yagi.utils.EndlessScrollListener;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
    private Activity activity;
    private NestedScrollWebView webView;

    private FeedAdapter adapter;
    /**
     * Backing list shared with the adapter: index 0 holds the media item, trending and Top Sites
     * are inserted at 1 and 2, and news pages are appended after them. A null entry marks a page
     * still in flight. Every change here must be followed by a notify call on the adapter.
     */
    private ArrayList<FeedItem> feedItems = new ArrayList<>();
    /**
     * Copied from prefs in onCreateView. topSitesCount decides whether the Top Sites block is
     * inserted; with 0 it never is, whatever this list holds.
     */
    private ArrayList<Tag> topSites = new ArrayList<>();
    private int topSitesCount = 0;
    private ArrayList<Article> mediaItems = new ArrayList<>();
    private RecyclerView recyclerView;
    private View rootView;
    private YagiDatabaseHelper prefs;
    private EndlessScrollListener scrollListener;
    /**
     * Set by loadMore and cleared by fetchNews outcomes. While it is true, the scroll listener
     * requests no further page.
     */
    private boolean loading = false; // to check status
    /**
     * Filled by contextMenuHandler for image-link hits; the image-anchor menu actions read url and
     * src at click time, not when the menu is built.
     */
    private String url, title;
    private String src;
    /**
     * True until loadFbAdIfNeeded has called adapter.loadAds once, so ads are loaded after at most
     * one successful page.
     */
    private boolean showFbAd = true;

    @SuppressLint({"SetJavaScriptEnabled", "InflateParams"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, which is why the InflateParams lint warning is suppressed
        // above.
        rootView = inflater.inflate(R.layout.fragment_tab, null);
        AppUtils.logDebug("Hello m tab");
        activity = getActivity();

        prefs = new YagiDatabaseHelper(getContext());

        // Objects.requireNonNull makes a detached fragment fail here with NullPointerException
        // instead of further down.
        ProgressBar progressBar = Objects.requireNonNull(getActivity()).findViewById(R.id.progressbar);
        FrameLayout fullscreen = getActivity().findViewById(R.id.fullscreen);
        AppBarLayout bar = getActivity().findViewById(R.id.topbar);

        webView = rootView.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        // Without this registration, a long press on the WebView would never reach
        // onCreateContextMenu.
        registerForContextMenu(webView);

        new BackgroundTask(activity.getApplicationContext()).execute();
        recyclerView = rootView.findViewById(R.id.tab_home_recyleview);
        try {
            recyclerView.setItemViewCacheSize(50);
        } catch (NullPointerException ignored) {
        }
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        // A fresh list for each new view, so a recreated view starts with an empty feed. The
        // adapter keeps this same list object, so later edits to feedItems are what it displays.
        feedItems = new ArrayList<>();
        adapter = new FeedAdapter(getActivity(), feedItems);
        recyclerView.setAdapter(adapter);

        // set scroll listener
        scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (!loading) {
                    loadMore(page);
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // Posting with zero delay runs fetchTrending only after onCreateView returns. By then the
        // media item is already at index 0, which the trending response relies on when it inserts
        // at index 1.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchTrending();
            }
        }, 0);

        // A new view starts a new media list.
        mediaItems = new ArrayList<>();
        // The ad's author value picks the item code: "text" gives 0, "image" gives 1, "video"
        // gives 2, and any other value is dropped. Every other field is copied unchanged. For
        // example, ads with authors text, banner, video give two media entries, with codes 0 and
        // 2.
        ArrayList<Article> ads = prefs.getAds();
        int adsSize = ads.size();
        if (adsSize > 0) {
            for (int i = 0; i < adsSize; i++) {
                if(ads.get(i).getAuthor().equals("text")) {
                    mediaItems.add(new Article(
                            0,
                            ads.get(i).getPriority(),
                            ads.get(i).getRank(),
                            ads.get(i).getAuthor(),
                            ads.get(i).getSummary(),
                            ads.get(i).getSource(),
                            ads.get(i).getCategory(),
                            ads.get(i).getSlug(),
                            ads.get(i).getThumbnail(),
                            ads.get(i).getPublishedAt(),
                            ads.get(i).getLanguage(),
                            ads.get(i).getRegion(),
                            ads.get(i).getTag(),
                            ads.get(i).getHeadline(),
                            ads.get(i).getUrl(),
                            ads.get(i).getImageUrl()
                    ));
                } else {
                    if(ads.get(i).getAuthor().equals("image")) {
                        mediaItems.add(new Article(
                                1,
                                ads.get(i).getPriority(),
                                ads.get(i).getRank(),
                                ads.get(i).getAuthor(),
                                ads.get(i).getSummary(),
                                ads.get(i).getSource(),
                                ads.get(i).getCategory(),
                                ads.get(i).getSlug(),
                                ads.get(i).getThumbnail(),
                                ads.get(i).getPublishedAt(),
                                ads.get(i).getLanguage(),
                                ads.get(i).getRegion(),
                                ads.get(i).getTag(),
                                ads.get(i).getHeadline(),
                                ads.get(i).getUrl(),
                                ads.get(i).getImageUrl()
                        ));
                    } else {
                        if (ads.get(i).getAuthor().equals("video")) {
                            mediaItems.add(new Article(
                                    2,
                                    ads.get(i).getPriority(),
                                    ads.get(i).getRank(),
                                    ads.get(i).getAuthor(),
                                    ads.get(i).getSummary(),
                                    ads.get(i).getSource(),
                                    ads.get(i).getCategory(),
                                    ads.get(i).getSlug(),
                                    ads.get(i).getThumbnail(),
                                    ads.get(i).getPublishedAt(),
                                    ads.get(i).getLanguage(),
                                    ads.get(i).getRegion(),
                                    ads.get(i).getTag(),
                                    ads.get(i).getHeadline(),
                                    ads.get(i).getUrl(),
                                    ads.get(i).getImageUrl()
                            ));
                        }
                    }
                }
            }
        }
        // Added even when mediaItems is empty, so index 0 is always this type 9 row and later
        // inserts at index 1 and 2 fall after it.
        feedItems.add(new FeedItem(9, mediaItems, ""));

        // top sites
        ArrayList<Tag> topSitesItems = prefs.getTopSites();
        topSitesCount = topSitesItems.size();
        if(topSitesCount > 0) {
            topSites = new ArrayList<>();
            for(int i = 0; i < topSitesCount; i++) {
                Tag tag = topSitesItems.get(i);
                topSites.add(new Tag(
                        tag.getText(),
                        tag.getColor(),
                        tag.getIcon(),
                        tag.getUrl()
                ));
            }
        }


        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The hit test describes what was long-pressed, and its type picks the menu builder. Types
        // not matched below add no entries.
        final WebView.HitTestResult result = webView.getHitTestResult();

        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            showImageContextMenu(result, menu, v, menuInfo);

        } else if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            // For an image inside a link, requestFocusNodeHref later delivers the link, title and
            // image address to contextMenuHandler. That is why this menu's actions use the url and
            // src fields rather than result.getExtra().
            Message msg = contextMenuHandler.obtainMessage();
            webView.requestFocusNodeHref(msg);
            showImageAnchorContextMenu(result, menu, v, menuInfo);

        } else if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            showAnchorContextMenu(result, menu, v, menuInfo);

        } else if (result.getType() == WebView.HitTestResult.EMAIL_TYPE) {
            showEmailContextMenu(result, menu, v, menuInfo);

        } else if (result.getType() == WebView.HitTestResult.PHONE_TYPE) {
            showPhoneContextMenu(result, menu, v, menuInfo);
        }

        AppUtils.logDebug(Integer.toString(result.getType()));
    }

    // receives the link and image addresses requested via requestFocusNodeHref
    @SuppressLint("HandlerLeak")
    private Handler contextMenuHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            url = (String) msg.getData().get("url");
            title = (String) msg.getData().get("title");
            src = (String) msg.getData().get("src");
            if (url.equals("")) url = src;
        }
    };

    /**
     * Listeners are attached by position, so the order of items in image_contextmenu must be open,
     * copy, download, share. For an image hit, result.getExtra() is the image address. Each
     * listener returns false, which leaves the click to normal processing.
     */
    private void showImageContextMenu(final WebView.HitTestResult result, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // open in new tab, copy image URL, download image, share URL
        menu.setHeaderIcon(R.mipmap.logo);
        menu.setHeaderTitle(getString(R.string.menu_header));
        Objects.requireNonNull(getActivity()).getMenuInflater().inflate(R.menu.image_contextmenu, menu);

        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String imgUrl = result.getExtra();
                MainActivity.instance.openUrlInNewTab(imgUrl);
                return false;
            }
        });
        menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String imgUrl = result.getExtra();
                copyToClipboard(imgUrl);
                return false;
            }
        });
        menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The download runs only for an http or https address (DownloadManager fetches no
                // blob or data image) and when AppUtils.checkStoragePermission reports true;
                // otherwise the user gets a toast.
                if(!URLUtil.isNetworkUrl(result.getExtra())) {
                    Toast.makeText(rootView.getContext(), "This file can't be downloaded.", Toast.LENGTH_LONG).show();
                } else if(AppUtils.checkStoragePermission(rootView.getContext())) {
                    String url = result.getExtra();
                    String filename = URLUtil.guessFileName(url, null, null);

                    DownloadManager downloadManager = (DownloadManager) rootView.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    // The file object and setDestinationInExternalPublicDir both name
                    // Downloads/filename. setDestinationUri is called last, so its value is the
                    // one the request keeps.
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
                    request.setDescription("Downloading ...");
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    request.setVisibleInDownloadsUi(true);
                    request.setDestinationUri(Uri.fromFile(file));
                    downloadManager.enqueue(request);

                    // guessMimeType is used only for this log line; the download itself sets no
                    // mime type.
                    AppUtils.logDebug("filename: " + filename + " mimetype: " + guessMimeType(url));
                } else {
                    Toast.makeText(rootView.getContext(), "File storage permission is required.", Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });
        menu.getItem(3).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String imgUrl = result.getExtra();
                // The image address is shared as plain text through a chooser titled with the
                // share_via string.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, imgUrl);
                startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
                return false;
            }
        });
    }

    /**
     * Adds nothing, so an email long-press gets no entries from this fragment.
     */
    private void showEmailContextMenu(final WebView.HitTestResult result, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    /**
     * Items are bound by position to open, copy and share, in that order. For a link hit,
     * result.getExtra() is the link address. The shared text adds the viral_tag string after a
     * blank line.
     */
    private void showAnchorContextMenu(final WebView.HitTestResult result, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // open in new tab, copy URL address, share URL
        menu.setHeaderIcon(R.mipmap.logo);
        menu.setHeaderTitle(getString(R.string.menu_header));
        Objects.requireNonNull(getActivity()).getMenuInflater().inflate(R.menu.anchor_contextmenu, menu);

        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String url = result.getExtra();
                MainActivity.instance.openUrlInNewTab(url);
                return false;
            }
        });
        menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String url = result.getExtra();
                copyToClipboard(url);
                return false;
            }
        });
        menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String url = result.getExtra() + "\n\n" + getString(R.string.viral_tag);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
                return false;
            }
        });

    }

    /**
     * Adds nothing, so a phone-number long-press gets no entries from this fragment.
     */
    private void showPhoneContextMenu(final WebView.HitTestResult result, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    /**
     * Five items, bound by position: the first three act on the link address in url, the last two
     * on the image address in src. Both fields come from contextMenuHandler, so these actions see
     * whatever the most recent requestFocusNodeHref reply stored.
     */
    private void showImageAnchorContextMenu(final WebView.HitTestResult result, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // open link in new tab, copy link address, share link, open image in new tab, download image
        menu.setHeaderIcon(R.mipmap.logo);
        menu.setHeaderTitle(getString(R.string.menu_header));
        Objects.requireNonNull(getActivity()).getMenuInflater().inflate(R.menu.imageanchor_contextmenu, menu);

        menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                MainActivity.instance.openUrlInNewTab(url);
                return false;
            }
        });
        menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                copyToClipboard(url);
                return false;
            }
        });
        menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String shareText = url + "\n\n" + getString(R.string.viral_tag);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
                return false;
            }
        });
        menu.getItem(3).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                MainActivity.instance.openUrlInNewTab(src);
                return false;
            }
        });
        menu.getItem(4).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Same checks and download steps as the image menu, but applied to src instead of
                // the hit-test extra.
                if(!URLUtil.isNetworkUrl(src)) {
                    Toast.makeText(rootView.getContext(), "This file can't be downloaded.", Toast.LENGTH_LONG).show();
                } else if(AppUtils.checkStoragePermission(rootView.getContext())) {
                    String url = src;
                    String filename = URLUtil.guessFileName(url, null, null);

                    DownloadManager downloadManager = (DownloadManager) rootView.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
                    request.setDescription("Downloading ...");
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    request.setVisibleInDownloadsUi(true);
                    request.setDestinationUri(Uri.fromFile(file));
                    downloadManager.enqueue(request);
                } else {
                    Toast.makeText(rootView.getContext(), "File storage permission is required.", Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });
    }

    private String guessMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if(extension != null){
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return null;
    }

    /**
     * Below Honeycomb only the older android.text clipboard exists, so the API level picks the
     * clipboard class. In either case a short toast appears at the bottom center, raised 50
     * pixels.
     */
    private void copyToClipboard(String text) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) Objects.requireNonNull(getActivity()).getSystemService(
                    Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);

        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) Objects.requireNonNull(getActivity()).getSystemService(
                    Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied to clipboard", text);
            clipboard.setPrimaryClip(clip);
        }

        Toast toast = Toast.makeText(rootView.getContext(), "Copied to clipboard", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
        toast.show();
    }

    /**
     * The placeholder is appended before the request starts, because fetchNews removes the list's
     * last element when its response arrives.
     */
    private void loadMore(int page) {
        loading = true;
        // placeholder item while the next page is loading
        feedItems.add(null);
        adapter.notifyItemInserted(feedItems.size() - 1);

        fetchNews(String.valueOf(page));
    }

    /**
     * Load new Items into the adapter
     *
     * @param page page number to request
     */
    private void fetchNews(final String page) {
        // Sends a form POST to baseUrl + "news" with device, version and page parameters. The
        // response handlers edit feedItems and the loading flag on the main thread.
        RequestQueue requestQueue = AppUtils.getRequestQueue(activity);
        String url = AppUtils.baseUrl+"news";
        Request<String> stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The reply must be a JSON array whose first element has a "status"
                            // and a "data" string; that string is itself parsed as a JSON array of
                            // articles.
                            final JSONObject jsonObject = (JSONObject) new JSONArray(response).get(0);
                            if (jsonObject.getString("status").equals("yes")) {
                                // clear old values
                                prefs.clearTopHeadlines();

                                String news = jsonObject.getString("data");
                                JSONArray newsItems = new JSONArray(news);

                                // Removes the last element, the placeholder from loadMore, and
                                // notifies at its old index. For example, 12 items plus the
                                // placeholder make 13; after removal the size is 12, so index 12
                                // is reported removed.
                                feedItems.remove(feedItems.size() - 1);
                                int scrollPosition = feedItems.size();
                                adapter.notifyItemRemoved(scrollPosition);

                                for (int i = 0; i < newsItems.length(); i++) {
                                    JSONObject obj = (JSONObject) newsItems.get(i);

                                    // validate news items
                                    String thumbnail = obj.getString("urlToImage");
                                    // getString turns a JSON null into the text "null", so
                                    // articles without an image are skipped here.
                                    if(thumbnail.equals("null")) {
                                        continue;
                                    }

                                    // source
                                    JSONObject srcObj = new JSONObject(obj.getString("source"));
                                    String source = srcObj.getString("name");

                                    // Each kept article becomes a type 6 item tagged
                                    // "top_headlines", appended after all earlier pages.
                                    feedItems.add(new FeedItem(
                                            6,
                                            source,
                                            obj.getString("title"),
                                            obj.getString("url"),
                                            obj.getString("author"),
                                            obj.getString("content"),
                                            obj.getString("urlToImage"),
                                            obj.getString("description"),
                                            "top_headlines"
                                    ));
                                }

                                // A full refresh after the batch, because the adapter was told
                                // only about the placeholder's removal.
                                adapter.notifyDataSetChanged();
                                // After a successful page, ads are requested until a call to
                                // loadFbAdIfNeeded succeeds.
                                if(showFbAd) {
                                    AppUtils.logDebug("calling fb ad load");
                                    loadFbAdIfNeeded();
                                } else {
                                    AppUtils.logDebug("not calling fb ad load");
                                }
                                // Clearing the flag lets the scroll listener request the next
                                // page. This branch and the failure paths below clear it; after
                                // a status other than "yes" loadMore is not called again.
                                loading = false;

                            } else {
                                feedItems.remove(feedItems.size() - 1);
                                int scrollPosition = feedItems.size();
                                adapter.notifyItemRemoved(scrollPosition);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed page ends here: the placeholder goes, if still there, and
                            // the next page can be asked for.
                            feedItems.remove(null);
                            adapter.notifyDataSetChanged();
                            loading = false;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // remove(null) takes out the first null, the pending placeholder, if
                        // present. The same cleanup as the JSON failure path then lets scrolling
                        // ask for the page again.
                        feedItems.remove(null);
                        adapter.notifyDataSetChanged();
                        loading = false;
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("device", AppUtils.getDeviceId(activity.getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(activity.getApplicationContext())));
                params.put("page", page);

                AppUtils.logDebug("calling fetch "+page);
                return params;
            }
        };
        // A 45-second timeout with no retries: retry rethrows at once, so any failure goes
        // straight to the error listener.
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

    /**
     * Sends a form POST to baseUrl + "getwindow" with type_window "trending". requireNonNull makes
     * the call fail if the fragment has no context by the time the posted runnable runs.
     */
    private void fetchTrending() {
        Context context = getContext();
        Objects.requireNonNull(context);
        RequestQueue requestQueue = AppUtils.getRequestQueue(context);
        String url = AppUtils.baseUrl+"getwindow";
        Request<String> stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            final JSONObject jsonObject = (JSONObject) new JSONArray(response).get(0);
                            ArrayList<FeedItem> trendingItems = new ArrayList<>();
                            // Only "favorite" and "like" are optional, and both default to 0. Any
                            // other missing key throws JSONException, which skips the whole
                            // response, so neither trending nor Top Sites is inserted.
                            if(jsonObject.getString("status").equals("yes")) {
                                String trending = jsonObject.getString("data");
                                JSONArray trendings = new JSONArray(trending);
                                for(int i = 0, jLen = trendings.length(); i < jLen; i++) {
                                    JSONObject obj = (JSONObject) trendings.get(i);

                                    int id = obj.getInt("id");
                                    String nickname = obj.getString("nickname");
                                    String avatar = obj.getString("avatar");
                                    String url_hash = obj.getString("url_hash");
                                    String poster = obj.getString("poster");
                                    String title = obj.getString("title");
                                    String window_title = obj.getString("window_title");
                                    String url = obj.getString("url");
                                    String category = obj.getString("category");
                                    int category_id = obj.getInt("category_id");
                                    String category_level = obj.getString("category_level");
                                    String rating = obj.getString("rating");
                                    int views = obj.getInt("views");
                                    int likes = obj.getInt("likes");
                                    int favorite = obj.has("favorite") ? obj.getInt("favorite") : 0;
                                    int like = obj.has("like") ? obj.getInt("like") : 0;
                                    Long time = obj.getLong("time");

                                    trendingItems.add(new FeedItem(
                                        id,
                                        nickname,
                                        avatar,
                                        url_hash,
                                        window_title,
                                        title,
                                        poster,
                                        url,
                                        category,
                                        category_id,
                                        category_level,
                                        rating,
                                        views,
                                        likes,
                                        time,
                                        favorite,
                                        like
                                    ));
                                }
                                // The trending row is type 8 and Top Sites is type 2, placed at
                                // indexes 1 and 2. News pages that arrived earlier move down, e.g.
                                // [media, n1, n2] becomes [media, trending, topSites, n1, n2].
                                feedItems.add(1, new FeedItem(
                                    8,
                                    trendingItems
                                ));
                                // Top Sites
                                if(topSitesCount > 0) {
                                    feedItems.add(2, new FeedItem(
                                        2,
                                        "Top Sites",
                                        topSites,
                                        ""
                                    ));
                                }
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
                        // On a network error the Top Sites block goes right after the media item,
                        // at index 1, so a page's placeholder stays last. When the response
                        // arrives but its status is not "yes", Top Sites is not added at all.
                        if(topSitesCount > 0) {
                            feedItems.add(1, new FeedItem(
                                2,
                                "Top Sites",
                                topSites,
                                ""
                            ));
                        }
                        adapter.notifyDataSetChanged();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                Context context = getContext();
                Objects.requireNonNull(context);
                params.put("device", AppUtils.getDeviceId(context));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getContext())));
                params.put("type_window", "trending");

                return params;
            }
        };
        // Same policy as fetchNews: a 45-second timeout and no retries.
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
        requestQueue.add(stringRequest);
    }

    /**
     * Ads load only when the stored SUSPENDED value is "0". showFbAd is cleared only in that case,
     * so otherwise each later successful page checks again.
     */
    private void loadFbAdIfNeeded() {
        String suspended = prefs.getSystemValue("SUSPENDED");
        if(suspended.equals("0")) {
            adapter.loadAds();
            showFbAd = false;
        }
    }
}
