/*
 * Drives the home-screen RecyclerView from a shared list of FeedItem rows. Several rows
 * (bookmarks, top sites, showcases, ad slider) host a nested RecyclerView with a new adapter on
 * each bind. loadAds asks the NativeAdsManager built in the constructor for native ads, and
 * insertAd splices each into items as a viewType 4 row, keeping one ad per slot in nativeAds.
 * Clicks and impressions are written through YagiDatabaseHelper, and navigation goes to
 * MainActivity.instance. The slider adapter is kept so it can be released when its row or the
 * adapter detaches.
 */
package in.torririx.yagi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdsManager;

import in.torririx.yagi.adapters.HomeBookmarkAdapter;
import in.torririx.yagi.adapters.TopsiteAdapter;
import in.torririx.yagi.adapters.HomeWindowAdapter;
import in.torririx.yagi.adapters.NativeAdAdapter;
import in.torririx.yagi.h0.Article;
import in.torririx.yagi.h0.FeedItem;
import in.torririx.yagi.h0.ItemDetails;
import in.torririx.yagi.h0.Tag;
import in.torririx.yagi.utils.YagiDatabaseHelper;
import in.torririx.yagi.utils.ItemSnapHelper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Home feed adapter. Each FeedItem's viewType field picks both the view type and the binding
 * branch, so the two switches below must agree on the numbers.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so all FeedAdapter instances share it and each constructor overwrites it with the
     * context it was given.
     */
    private static Context appContext;
    /**
     * Replaced with a new helper each time onCreateViewHolder runs.
     */
    YagiDatabaseHelper prefs;
    private ArrayList<FeedItem> items;
    /**
     * How many ads the manager asks for, read from a stored system value.
     */
    private int dataFetchCount = 0;

    private ArrayList<Tag> tags = new ArrayList<Tag>();
    private HashMap<String, FeedItem> imageLoaded = new HashMap<String, FeedItem>();
    private NativeAdsManager adsManager = null;
    private NativeAdAdapter sliderAdapter;
    /**
     * Indexed by slot; slot n holds the ad shown at items position 5n+1.
     */
    private ArrayList<NativeAd> nativeAds = new ArrayList<>();

    public FeedAdapter(Context context, ArrayList<FeedItem> items) {
        appContext = context;
        this.items = items;
        prefs = new YagiDatabaseHelper(appContext);

        // A missing or non-numeric stored value throws here and falls back to 5.
        try {
            dataFetchCount = Integer.parseInt(prefs.getSystemValue("FB_NATIVE_AD_TOTAL_FETCH"));
        } catch (Exception ex) {
            dataFetchCount = 5;
        }

        // If the constructor throws a NullPointerException, adsManager stays null.
        try {
            adsManager = new NativeAdsManager(appContext, "YOUR_FB_PLACEMENT_ID", dataFetchCount);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Stores the click in the ad-action table and then shows MainActivity's suspension dialog. In
     * this class it runs only for clicks; impressions call insertAdAction directly, without the
     * dialog.
     */
    private void trackAdEvent(String network, String id, String type, String title, String category) {
        prefs.insertAdAction(network, id, type, title, category);
        MainActivity.instance.showSuspensionDialog();
    }

    private FeedItem getItem(int position) {
        return items.get(position);
    }

    private void openLink(String link) {
        MainActivity.instance.openUrlInNewTab(link);
    }

    private void shareLink(String link) {
        MainActivity.instance.shareText(link);
    }

    /**
     * attachAdChoices runs first because it unregisters the ad from earlier views before
     * registerViewForInteraction ties it to this holder. Only the icon, media and call-to-action
     * button are clickable. The button goes INVISIBLE rather than GONE, so the layout keeps its
     * space.
     */
    private void bindFbAd(FbAdHolder holder, NativeAd ad) {
        holder.adContainer.setVisibility(View.VISIBLE);
        holder.attachAdChoices(ad);
        holder.adTitle.setText(ad.getAdvertiserName());
        holder.bodyText.setText(ad.getAdBodyText());
        holder.socialContext.setText(ad.getAdSocialContext());
        holder.ctaButton.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        holder.ctaButton.setText(ad.getAdCallToAction());
        holder.sponsoredLabel.setText(ad.getSponsoredTranslation());

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(holder.adIcon);
        clickableViews.add(holder.adMedia);
        clickableViews.add(holder.ctaButton);
        ad.registerViewForInteraction(holder.itemView, holder.adMedia, holder.adIcon, clickableViews);
    }

    public void insertAd(int slot, NativeAd ad) {
        // Slot n maps to position 5n+1; for example, slot 0 goes to 1 and slot 2 to 11. Ads placed
        // earlier are counted, so four feed rows sit between ads.
        int adPosition = 5;
        adPosition = ((adPosition * slot) + 1);

        // A null ad leaves both lists untouched.
        if (ad == null) return;

        // An ad already in this slot is unregistered and its row removed before the new one goes
        // in, so a reload replaces rows rather than stacking them. This relies on the old row
        // still sitting at 5n+1.
        if (nativeAds.size() > slot && nativeAds.get(slot) != null) {
            nativeAds.get(slot).unregisterView();
            items.remove((slot * 5) + 1);
            nativeAds.remove(slot);
            notifyDataSetChanged();
        }

        // add(slot, …) throws when slot is past the end of nativeAds. The throw is swallowed, and
        // the row below is still inserted.
        try {
            nativeAds.add(slot, ad);
        } catch (Exception ex) {
        }

        // The row goes in only when the list already reaches past that position. For example, with
        // 8 items, slot 1 (position 6) is inserted but slot 2 (position 11) is not.
        if (items.size() > adPosition) {
            items.add(adPosition, new FeedItem(4, ad, "fb"));
            notifyItemInserted(adPosition);
        }
    }

    /**
     * The listener is set before loadAds is requested, so the callbacks have a receiver when the
     * ads arrive.
     */
    public void loadAds() {
        // BIND FB NATIVE AD
        adsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdError(AdError error) {
                AppUtils.logDebug("FB AD error --- " + error.getErrorMessage());
            }

            @Override
            public void onAdsLoaded() {
                // cellCount is fixed before the loop, so one ad is requested per row that existed
                // when the callback fired. insertAd places only those whose position fits.
                final int cellCount = items.size();
                for (int position = 0; position < cellCount; position++) {
                    NativeAd nativeAd = adsManager.nextNativeAd();
                    nativeAd.setAdListener(new NativeAdListener() {
                        @Override
                        public void onMediaDownloaded(Ad ad) {
                            // Native ad finished downloading all assets
                            AppUtils.logDebug("fb ad media downloaded");
                        }

                        @Override
                        public void onError(Ad ad, AdError error) {
                            // Native ad failed to load
                            AppUtils.logDebug("fb ad media error");
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            // Native ad is loaded and ready to be displayed
                            AppUtils.logDebug("fb ad loaded");
                        }

                        // Each listener captures the nativeAd of its own iteration, so it logs
                        // that ad's advertiser.
                        @Override
                        public void onAdClicked(Ad ad) {
                            // Native ad clicked
                            trackAdEvent("fb", "YOUR_FB_PLACEMENT_ID", "click",
                                    "FB_NATIVE_REC", nativeAd.getAdvertiserName()
                            );
                        }

                        // Impressions are stored without the dialog that trackAdEvent shows on
                        // clicks.
                        @Override
                        public void onLoggingImpression(Ad ad) {
                            // Native ad impression
                            prefs.insertAdAction(
                                    "fb", "YOUR_FB_PLACEMENT_ID", "impression",
                                    "FB_NATIVE_REC", nativeAd.getAdvertiserName()
                            );
                        }
                    });

                    // A NullPointerException here skips only this ad; the loop goes on.
                    try {
                        insertAd(position, nativeAd);
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        });

        adsManager.loadAds();
    }

    /**
     * Called both when the adapter leaves its RecyclerView and when the slider row leaves the
     * window.
     */
    public void releaseSlider() {
        // No slider row bound yet: there is no player to release.
        if (sliderAdapter != null) {
            sliderAdapter.releaseFromParent();
        }
    }

    /**
     * Binds the ad slider again; binding starts its video ad when none is playing.
     */
    public void playVideoAd() {
        // sliderAdapter is set only when a viewType 9 row binds, so this needs such a row to have
        // been bound first.
        sliderAdapter.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The item's viewType passes through for 0–9 and 99. A position outside items gives 90 (the
     * loading layout), and any other value gives -1. onCreateViewHolder inflates layouts only for
     * 0, 1, 2, 4, 6, 7, 8, 9, 90 and 99.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType;

        try {
            viewType = items.get(position).viewType;
        } catch (Exception ex) {
            return 90;
        }

        switch (viewType) {
            case 0:
                return 0;

            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
                return 3;

            case 4:
                return 4;

            case 5:
                return 5;

            case 6:
                return 6;

            case 7:
                return 7;

            case 8:
                return 8;

            case 9:
                return 9;

            case 99:
                return 99;
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = getItem(position);
        // Holders are never recycled for another position, so the listeners and nested adapters
        // set below stay with their row.
        holder.setIsRecyclable(false);

        // A null item leaves the holder unbound.
        if (item != null) {
            // Switches on item.viewType rather than the holder's class, so each cast relies on
            // getItemViewType having returned the same number for this position.
            switch (item.viewType) {
                case 0: // TIPS
                    TipsHolder tipsHolder = (TipsHolder) holder;
                    tipsHolder.tipsText.setText(item.getTitle());
                    tipsHolder.ghostModeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainActivity.instance.showGhostModeDialog(appContext);
                        }
                    });
                    // Both the button and its surrounding box open the same dialog.
                    tipsHolder.ghostModeBox.setOnClickListener(view -> MainActivity.instance.showGhostModeDialog(appContext));
                    break;

                case 1: //BOOKMARKS
                    ArrayList<ItemDetails> bookmarks = item.getDetails();
                    // An empty list shows the placeholder text; the nested list is still attached,
                    // just empty.
                    if(bookmarks.size() < 1) {
                        ((BookmarkHolder) holder).emptyText.setVisibility(View.VISIBLE);
                    } else {
                        ((BookmarkHolder) holder).emptyText.setVisibility(View.GONE);
                    }
                    BookmarkHolder bookmarkholder = (BookmarkHolder) holder;
                    bookmarkholder.title.setText(item.getSubtitle());
                    // A new nested adapter and layout manager are built on every bind.
                    HomeBookmarkAdapter bookmarkAdapter = new HomeBookmarkAdapter(appContext, bookmarks);
                    bookmarkholder.recycler.setHasFixedSize(true);
                    bookmarkholder.recycler.setLayoutManager(new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false));
                    bookmarkholder.recycler.setAdapter(bookmarkAdapter);
                    // With nested scrolling off, drag gestures scroll the outer feed instead of
                    // the inner list.
                    bookmarkholder.recycler.setNestedScrollingEnabled(false);
                    bookmarkholder.moreLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(appContext, BookmarkActivity.class);
                            appContext.startActivity(intent);
                        }
                    });
                    break;

                case 2: // TOPSITES
                    ArrayList<Tag> tags = item.getTags();
                    TopSitesHolder tagsholder = (TopSitesHolder) holder;
                    tagsholder.title.setText(item.getSubtitle());
                    TopsiteAdapter tagAdapter = new TopsiteAdapter(appContext, tags);
                    tagsholder.recycler.setHasFixedSize(true);
                    // Top sites are laid out four per row.
                    tagsholder.recycler.setLayoutManager(new GridLayoutManager(appContext, 4));
                    tagsholder.recycler.setAdapter(tagAdapter);
                    tagsholder.recycler.setNestedScrollingEnabled(false);
                    break;

                case 4: // FACEBOOK AD NATIVE
                    NativeAd fbad = item.getNativeAd();
                    bindFbAd(((FbAdHolder) holder), fbad);
                    break;

                case 6: // TOP HEADLINES
                    // The subtitle is escaped for stray '%' and '+', URL-decoded as UTF-8, and
                    // then rendered from HTML to plain text. If any step throws, the title keeps
                    // its previous text.
                    try {
                        ((NewsHolder) holder).title.setText(Html.fromHtml(URLDecoder.decode(AppUtils.escapeStrayPercentAndPlus(item.getSubtitle()), "UTF-8")).toString());
                    } catch (Exception ex) {
                    }

                    ((NewsHolder) holder).source.setText(item.getHeader());
                    // Glide loads the item's label as the image source.
                    Glide.with(appContext)
                            .load(item.getLabel())
                            .into(((NewsHolder) holder).image);

                    ((NewsHolder) holder).share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareLink(item.getLink());
                        }
                    });

                    ((NewsHolder) holder).card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openLink(item.getLink());
                        }
                    });

                    break;

                case 7: // CAMPAIGN
                    ((CampaignHolder) holder).card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainActivity.instance.openWindowActivity();
                        }
                    });

                    break;

                case 8:
                    ArrayList<FeedItem> showcases = item.getChildren();
                    // The nested showcase adapter is also given the recycler it is attached to.
                    HomeWindowAdapter showcaseAdapter = new HomeWindowAdapter(appContext, showcases, ((ShowcaseHolder) holder).recycler);
                    ((ShowcaseHolder) holder).recycler.setHasFixedSize(true);
                    // A horizontal list, so showcases scroll sideways inside the vertical feed.
                    LinearLayoutManager mLayoutManager = new LinearLayoutManager(appContext, LinearLayoutManager.HORIZONTAL, false);
                    ((ShowcaseHolder) holder).recycler.setLayoutManager(mLayoutManager);
                    ((ShowcaseHolder) holder).recycler.setAdapter(showcaseAdapter);
                    ((ShowcaseHolder) holder).recycler.setNestedScrollingEnabled(false);
                    ((ShowcaseHolder) holder).moreLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainActivity.instance.openWindowActivity();
                        }
                    });
                    break;

                case 9: // NATIVE AD SLIDER
                    ArrayList<Article> articles = item.getArticles();
                    // Kept in the field so playVideoAd and releaseSlider reach the slider of the
                    // most recently bound row; a second slider row would replace it.
                    sliderAdapter = new NativeAdAdapter(appContext, articles);
                    ((NativeAdHolder) holder).recycler.setHasFixedSize(true);
                    LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(appContext, LinearLayoutManager.HORIZONTAL, false);
                    ((NativeAdHolder) holder).recycler.setLayoutManager(mLayoutManager2);
                    ((NativeAdHolder) holder).recycler.setAdapter(sliderAdapter);
                    ((NativeAdHolder) holder).recycler.setNestedScrollingEnabled(false);
                    break;

                // Loading and test rows have nothing to bind.
                case 90: // LOADING
                    break;


                case 99:
                    break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // prefs is rebuilt from the parent's context on every holder creation.
        prefs = new YagiDatabaseHelper(parent.getContext());
        Handler handler = new Handler();
        switch (viewType) {
            case 0: // TIPS
                View itemView0 = LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.type_tips, parent, false);
                return new TipsHolder(itemView0);

            case 1: // BOOKMARKS
                View itemView01 = LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.type_holder_bookmark, parent, false);
                 return new BookmarkHolder(itemView01);

            case 2: // TOPSITE
                View itemView2 = LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.type_holder_topsite, parent, false);
                return new TopSitesHolder(itemView2);

            case 4: // FACEBOOK AD NATIVE
                View itemView4 = LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.type_fb_native_rec, parent, false);
                return new FbAdHolder(itemView4);

            case 6: // TOP NEWS
                View itemView6 = LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.type_top_headlines, parent, false);
                return new NewsHolder(itemView6);

            case 7:
                View itemView7t = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.type_window_campaign, parent, false);

                return new CampaignHolder(itemView7t);

            case 8: // SHOWCASE
                View itemView8 = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.type_window_showcase, parent, false);

                return new ShowcaseHolder(itemView8);

            case 9: // NATIVE AD SLIDER
                View itemView9 = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.type_holder_native_ad, parent, false);

                return new NativeAdHolder(itemView9);

            case 90: // LOADING
                View itemView90 = LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.type_loading, parent, false);

                return new LoadingHolder(itemView90);

            case 99:
                View itemView99 = LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.type_test, parent, false);
                return new TestHolder(itemView99);
        }

        // A viewType with no case here, such as 3, 5 or -1, gets null.
        return null;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Detaching the whole adapter releases the slider as well.
        releaseSlider();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Only a slider row leaving the window triggers a release; other rows need nothing here.
        if (holder instanceof NativeAdHolder) {
            // Viewholder is detached from window and has a slider ad
            AppUtils.logDebug("native ad detached from window");
            releaseSlider();
        }
        super.onViewDetachedFromWindow(holder);
    }

    private class LoadingHolder extends RecyclerView.ViewHolder {

        LoadingHolder(View itemview) {
            super(itemview);
            ProgressBar progressBar = itemview.findViewById(R.id.progress_bar);
        }
    }

    public class TestHolder extends RecyclerView.ViewHolder {
        TestHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Static, so it holds only its own views; the outer adapter fills them in onBindViewHolder.
     */
    public static class BookmarkHolder extends RecyclerView.ViewHolder {
        private TextView title, emptyText;
        protected TextView moreLabel;
        protected RecyclerView recycler;

        public BookmarkHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_txt_title);
            recycler = itemView.findViewById(R.id.recycler_view_vertical_list);
            moreLabel = itemView.findViewById(R.id.item_txt_more);
            emptyText = itemView.findViewById(R.id.bookmark_empty);
        }
    }

    public static class TopSitesHolder extends RecyclerView.ViewHolder {
        private TextView title;
        protected RecyclerView recycler;

        public TopSitesHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_txt_title);
            recycler = itemView.findViewById(R.id.recycler_view_vertical_list);
            TextView moreLabel = itemView.findViewById(R.id.item_txt_more);
        }
    }

    public static class TipsHolder extends RecyclerView.ViewHolder {
        TextView tipsText;
        private Button ghostModeButton;
        private LinearLayout ghostModeBox;

        public TipsHolder(View itemView) {
            super(itemView);
            tipsText = itemView.findViewById(R.id.tips);
            ghostModeButton = itemView.findViewById(R.id.ghost_mode_blaze);
            ghostModeBox = itemView.findViewById(R.id.ghost_mode_box);
        }
    }

    /**
     * The snap helper is attached once, when the holder is created, not on each bind.
     */
    public static class NativeAdHolder extends RecyclerView.ViewHolder {
        protected RecyclerView recycler;
        public NativeAdHolder(View itemView) {
            super(itemView);
            recycler = itemView.findViewById(R.id.recycler_view);
            new ItemSnapHelper().attachToRecyclerView(recycler);

        }
    }

    public class ShowcaseHolder extends RecyclerView.ViewHolder {
        TextView moreLabel;
        RecyclerView recycler;

        ShowcaseHolder(View itemView) {
            super(itemView);
            recycler = itemView.findViewById(R.id.window_showcase);
            moreLabel = itemView.findViewById(R.id.window_more);
            new ItemSnapHelper().attachToRecyclerView(recycler);
        }
    }

    public class CampaignHolder extends RecyclerView.ViewHolder {
        CardView card;

        CampaignHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.window_campaign_card);
        }
    }

    public static class NewsHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView source;
        ImageView share;
        CardView card;

        public NewsHolder(View view) {
            super(view);
            card = view.findViewById(R.id.news_card);
            image = view.findViewById(R.id.news_image);
            title = view.findViewById(R.id.news_title);
            source = view.findViewById(R.id.news_source);
            share = view.findViewById(R.id.news_share);
        }
    }

    /**
     * Keeps only the native_ad_* views that bindFbAd fills and registers; the other lookups in the
     * constructor are local.
     */
    public class FbAdHolder extends RecyclerView.ViewHolder {

        private LinearLayout adContainer;
        AdIconView adIcon;
        MediaView adMedia;
        TextView adTitle;
        TextView socialContext;
        TextView bodyText;
        Button ctaButton;
        TextView sponsoredLabel;

        private ArrayList<NativeAd> nativeAds = new ArrayList<>();

        public FbAdHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.fb_native_ad);
            TextView actionLabel = itemView.findViewById(R.id.ad_label);
            TextView actionText = itemView.findViewById(R.id.ad_title);
            ImageView actionIcon = itemView.findViewById(R.id.ad_icon);
            CardView card = itemView.findViewById(R.id.fb_native_ad_card);

            adIcon = itemView.findViewById(R.id.native_ad_icon);
            adTitle = itemView.findViewById(R.id.native_ad_title);
            adMedia = itemView.findViewById(R.id.native_ad_media);
            socialContext = itemView.findViewById(R.id.native_ad_social_context);
            bodyText = itemView.findViewById(R.id.native_ad_body);
            sponsoredLabel = itemView.findViewById(R.id.native_ad_sponsored_label);
            ctaButton = itemView.findViewById(R.id.native_ad_call_to_action);

        }

        /**
         * unregisterView first detaches the ad from whatever views it was registered on before, so
         * bindFbAd can register it on this holder afterwards.
         */
        public void attachAdChoices(NativeAd ad) {
            ad.unregisterView();
            LinearLayout adChoicesContainer = itemView.findViewById(R.id.ad_choices_container);
            AdChoicesView adChoicesView = new AdChoicesView(appContext, ad, true);
            // The view of an earlier bind goes; index 0 places the new one first in its container.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adChoicesView, 0);
        }
    }
}
