/*
 * Feeds a RecyclerView with NativeSlot items and picks a layout for each item from its slotId:
 * loading and tips placeholders, category chips, two kinds of window cards, native ad cards and
 * empty rows. Window cards show decoded text, relative times and Glide images, plus like, share
 * and save toggles whose state lives in the adapter's id lists and is sent on through
 * WindowActivity. Tapping a card's options button copies that card's details into shared fields,
 * and the popup menu then reads them for open, share, copy and report, so a menu action relies on
 * the options tap before it. Login and ghost-mode checks go through the static WindowActivity and
 * MainActivity instances, and reports are posted with Volley.
 */
package in.torririx.yagi.adapters;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.google.android.material.snackbar.Snackbar;
import com.like.LikeButton;
import com.like.OnLikeListener;

import in.torririx.yagi.AppUtils;
import in.torririx.yagi.MainActivity;
import in.torririx.yagi.R;
import in.torririx.yagi.WindowActivity;
import in.torririx.yagi.WindowBrowseActivity;
import in.torririx.yagi.h0.NativeSlot;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Keeps the items list it is given by reference, so removing a reported card also changes the
 * caller's list. Every snackbar is anchored on the RecyclerView passed in.
 */
public class WindowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Window ids, as the decimal text of getClickCount(), that show as saved. Each bind sets the
     * save toggle from this list rather than from the slot, and the save toggle adds and removes
     * ids.
     */
    List<String> favoriteIds = new ArrayList<>();
    /**
     * Window ids that show as liked, kept the same way as favoriteIds. Membership also adds one to
     * the like count shown on the card.
     */
    List<String> likedIds = new ArrayList<>();
    // Ids bound at least once. The server's saved and liked flags are taken on an id's first bind
    // only; later binds show the lists above, which hold what the user has changed since.
    Set<String> boundIds = new HashSet<>();
    /**
     * Static, so every instance uses the context given to the most recent constructor. This
     * includes Glide loads, snackbar strings, the ad holders' AdChoicesView and every
     * startActivity call.
     */
    private static Context appContext;
    private ArrayList<NativeSlot> items;
    /**
     * Scratch values rewritten on each card bind and only read within that bind.
     */
    private String formattedTime;
    /**
     * Details of the window whose options button was tapped last, which the menu actions read.
     * Each card bind also overwrites windowName, and share and copy need it to be non-empty.
     */
    private String windowName,windowUrl,windowHash;
    /**
     * windowId and categoryId come from the last options tap. selectedPosition is that card's
     * bind-time position, used to remove it after a report. selectedCategoryPosition is the
     * highlighted chip and starts at the first row.
     */
    private int windowId,selectedPosition,categoryId,selectedCategoryPosition=0;
    /**
     * Settings and click store. onCreateViewHolder replaces it with one built on the parent's
     * context, and openWindow and the category taps then use that instance.
     */
    YagiDatabaseHelper prefs;
    private PrettyTime dateFormat;
    private RecyclerView recyclerView;
    private WindowActivity windowActivity;
    /**
     * How many native ads to request. The constructor sets it.
     */
    private int adFetchTotal=0;

    /**
     * Passes the known slot ids 0 to 5, 50 and 99 through unchanged as view types. Any other id
     * becomes -1, and onCreateViewHolder returns null for that type.
     */
    @Override
    public int getItemViewType(int position) {
        switch (items.get(position).slotId) {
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
            case 50:
                return 50;
            case 99:
                return 99;
            default:
                return -1;
        }
    }
    /**
     * Holder for rows with nothing to bind: loading (type 0) and tips (type 1).
     */
    public static class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        PlaceholderViewHolder(View v) { super(v); }
    }
    /**
     * Holder for type 4 and type 99 rows, which share one layout and bind nothing.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View v) { super(v); }
    }

    /**
     * Holds the one text view of a category chip (type 50).
     */
    private static class CategoryViewHolder extends  RecyclerView.ViewHolder{
        private TextView categoryNameText;
        CategoryViewHolder(View view){
            super(view);
            categoryNameText = view.findViewById(R.id.window_cateory_name);
        }
    }
    /**
     * Views of a type 5 window card. Its options button opens showMyWindowMenu.
     */
    public static class WindowViewHolder extends RecyclerView.ViewHolder {
        private ImageView optionsButton,posterImage,profileImage;
        private TextView nicknameText, timeText, titleText,titleUserText, likeCountText;
        private LikeButton likeButton,shareButton,saveButton;
        WindowViewHolder(View v) {
            super(v);
            this.optionsButton = v.findViewById(R.id.window_options);
            this.nicknameText = v.findViewById(R.id.window_nickname);
            this.timeText = v.findViewById(R.id.window_time);
            this.posterImage = v.findViewById(R.id.window_poster);
            this.profileImage = v.findViewById(R.id.window_profile_image);
            this.titleText = v.findViewById(R.id.window_title);
            this.titleUserText = v.findViewById(R.id.window_title_user);
            this.likeCountText = v.findViewById(R.id.window_like_count);
            this.likeButton  = v.findViewById(R.id.window_like_button);
            this.shareButton  = v.findViewById(R.id.window_share_button);
            this.saveButton  = v.findViewById(R.id.window_save_button);
        }
    }
    /**
     * Same views and same layout as WindowViewHolder, used for type 2 cards. Its options button
     * opens showWindowMenu instead.
     */
    public static class WindowRowViewHolder extends RecyclerView.ViewHolder {
        private ImageView optionsButton,posterImage,profileImage;
        private TextView nicknameText, timeText, titleText,titleUserText, likeCountText;
        private LikeButton likeButton,shareButton,saveButton;
        WindowRowViewHolder(View v) {
            super(v);
            this.optionsButton = v.findViewById(R.id.window_options);
            this.nicknameText = v.findViewById(R.id.window_nickname);
            this.timeText = v.findViewById(R.id.window_time);

            this.posterImage = v.findViewById(R.id.window_poster);
            this.profileImage = v.findViewById(R.id.window_profile_image);
            this.titleText = v.findViewById(R.id.window_title);
            this.titleUserText = v.findViewById(R.id.window_title_user);
            this.likeCountText = v.findViewById(R.id.window_like_count);
            this.likeButton  = v.findViewById(R.id.window_like_button);
            this.shareButton  = v.findViewById(R.id.window_share_button);
            this.saveButton  = v.findViewById(R.id.window_save_button);
        }
    }

    /**
     * Holds the native ad views that onBindViewHolder fills with ad text and then registers with
     * the ad for clicks.
     */
    public class NativeAdViewHolder extends RecyclerView.ViewHolder {
        TextView adTitle;
        TextView adBody;
        TextView adSocialContext;
        TextView adSponsoredLabel;
        AdIconView adIcon;
        MediaView adMedia;
        Button adCallToAction;
        private LinearLayout adContainer;
        public NativeAdViewHolder(View v) {
            super(v);
            List<View> clickableViews = new ArrayList<>();
            adContainer = v.findViewById(R.id.fb_native_ad);

            TextView adLabel = itemView.findViewById(R.id.ad_label);
            TextView adTitleLabel = itemView.findViewById(R.id.ad_title);
            ImageView adIconImage = itemView.findViewById(R.id.ad_icon);
            CardView adCard = itemView.findViewById(R.id.fb_native_ad_card);

            adIcon = v.findViewById(R.id.native_ad_icon);
            adTitle = v.findViewById(R.id.native_ad_title);
            adMedia = v.findViewById(R.id.native_ad_media);
            adSocialContext = v.findViewById(R.id.native_ad_social_context);
            adBody = v.findViewById(R.id.native_ad_body);
            adSponsoredLabel = v.findViewById(R.id.native_ad_sponsored_label);
            adCallToAction = v.findViewById(R.id.native_ad_call_to_action);

        }
        /**
         * First unregisters any views the ad was tied to, then inserts a new AdChoicesView at
         * index 0 of the container. It runs on every bind of the ad card, before
         * registerViewForInteraction ties the ad to this holder again.
         */
        public void addAdChoices(NativeAd nativeAd) {
            nativeAd.unregisterView();
            LinearLayout adChoicesContainer = itemView.findViewById(R.id.ad_choices_container);
            AdChoicesView adChoicesView = new AdChoicesView(appContext, nativeAd, true);
            adChoicesContainer.addView(adChoicesView, 0);
        }
    }


    /**
     * Captures WindowActivity.instance once, so login checks, like and favorite updates, and page
     * reloads all go to the activity that existed when this adapter was built.
     */
    public WindowAdapter(Context context,
                         ArrayList<NativeSlot> items,
                         RecyclerView recyclerView) {
        this.appContext = context;
        this.items = items;
        this.recyclerView = recyclerView;

        windowActivity = WindowActivity.instance;
        MainActivity mainActivity = MainActivity.instance;
        prefs = new YagiDatabaseHelper(appContext);

        // Reads the ad count from the system value FB_NATIVE_AD_TOTAL_FETCH. Any failure, such as
        // a missing value or text that isn't a number, falls back to 5.
        try {
            adFetchTotal = Integer.parseInt(prefs.getSystemValue("FB_NATIVE_AD_TOTAL_FETCH"));
        }
        catch (Exception ex){
            adFetchTotal = 5;
        }
        // Builds an ads manager for adFetchTotal ads. A NullPointerException from that constructor
        // is swallowed, so the adapter is still created.
        try {
            new NativeAdsManager(appContext, "YOUR_FB_NATIVE_PLACEMENT_ID", adFetchTotal);
        }
        catch (NullPointerException ne){
        }
    }
    /**
     * Plain list lookup; a position outside the list throws IndexOutOfBoundsException.
     */
    private NativeSlot getItem(int position) {
        return items.get(position);
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Inflates the layout for the view type and wraps it in the matching holder. Types 5 and 2
     * inflate the same card layout but get different holder classes, which is what decides their
     * options menu.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // A fresh settings helper on the parent's context replaces the one from the constructor
        // each time a holder is made.
        prefs = new YagiDatabaseHelper(parent.getContext());
        final Handler mainThreadHandler = new Handler();
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_loading, parent, false);
                return new PlaceholderViewHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_tips, parent, false);
                return new PlaceholderViewHolder(view);
            case 50:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_window_category_following, parent, false);
                return new CategoryViewHolder(view);
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_window, parent, false);
                return new WindowViewHolder(view);
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_window, parent, false);
                return new WindowRowViewHolder(view);
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_fb_native_rec, parent, false);
                return new NativeAdViewHolder(view);
            case 4:
            // Types 4 and 99 share the test layout and the empty holder.
            case 99:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_test, parent, false);
                return new EmptyViewHolder(view);
            default:
                return null;
        }
    }

    /**
     * Fills the holder for its row type and attaches new listeners. The listeners capture this
     * bind's slot, holder and position, so a tap acts on the data bound last. A null item leaves
     * the row as inflated.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        NativeSlot item =  this.items.get(position);
        // A non-recyclable holder is never handed to another position, so its listeners, Glide
        // targets and ad registration stay with this row.
        holder.setIsRecyclable(false);
        if (item != null) {
        switch (getItemViewType(position)) {
            case 0:
                break;
            case 1:
                break;
            case 3:
                // The slot has to carry a NativeAd; if getNativeAd() gives null, the first call on
                // it throws.
                NativeAdViewHolder holder3 = (NativeAdViewHolder)holder;
                NativeSlot slot3 = getItem(position);
                NativeAd nativeAd = slot3.getNativeAd();
                holder3.adContainer.setVisibility(View.VISIBLE);
                holder3.addAdChoices(nativeAd);
                holder3.adTitle.setText(nativeAd.getAdvertiserName());
                holder3.adBody.setText(nativeAd.getAdBodyText());
                holder3.adSocialContext.setText(nativeAd.getAdSocialContext());
                // INVISIBLE keeps the button's space in the layout, so the card height is the same
                // with or without a call to action.
                holder3.adCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                holder3.adCallToAction.setText(nativeAd.getAdCallToAction());
                holder3.adSponsoredLabel.setText(nativeAd.getSponsoredTranslation());
                // Only the icon, the media view and the call-to-action button are passed as
                // clickable views for the ad.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(holder3.adIcon);
                clickableViews.add(holder3.adMedia);
                clickableViews.add(holder3.adCallToAction);
                // Ties the ad to this card's root view, media view and icon so the ads library can
                // handle taps and impressions for it.
                nativeAd.registerViewForInteraction(holder3.itemView, holder3.adMedia, holder3.adIcon, clickableViews);
                break;
            case 4:
                break;
            case 5:
                // Type 5 window card. Apart from the options menu, it binds exactly like the type
                // 2 branch further down, so a change here usually needs the same change there.
                final WindowViewHolder holder5 = (WindowViewHolder)holder;
                final NativeSlot slot5 = getItem(position);
                if(slot5 != null){
                    try {
                        // The caption has stray percent and plus signs escaped, is URL-decoded as
                        // UTF-8, parsed as HTML and reduced to plain text. Any exception leaves
                        // the view's current text unchanged.
                        holder5.nicknameText.setText(Html.fromHtml(URLDecoder.decode(AppUtils.escapeStrayPercentAndPlus(slot5.getCaption()), "UTF-8")).toString());
                    }catch (Exception ie){}


                    dateFormat = new PrettyTime();
                    // getExpiry() is taken as seconds since the epoch, so it is multiplied by 1000
                    // for Date. For example, a value 3600 seconds before now is shown by
                    // PrettyTime as relative text of about an hour ago.
                    formattedTime = dateFormat.format(new Date(slot5.getExpiry() * 1000L));
                    holder5.timeText.setText(formattedTime);
                    // Overwritten on each bind, so share and copy check the name of the card bound
                    // or tapped last.
                    windowName = slot5.getBrand();

                    // Example: id 42 bound twice. The first add returns true and may seed the
                    // lists from the slot. The second returns false, so a user's unsave of 42 is
                    // not undone when the card scrolls back or the list is redrawn.
                    boolean firstBind = boundIds.add(Integer.toString(slot5.getClickCount()));
                    if(firstBind && slot5.getPriority()==1){
                        // Ids are stored as the decimal text of getClickCount(). A slot whose
                        // priority is 1 counts as saved when its id is first bound.
                        favoriteIds.add(Integer.toString(slot5.getClickCount()));
                    }
                    // The toggle is set from the list on every bind, so a redrawn card matches
                    // what the user changed, not the slot's flags.
                    if(favoriteIds.contains(""+slot5.getClickCount())){
                        holder5.saveButton.setLiked(true);
                    }
                    else{
                        holder5.saveButton.setLiked(false);
                    }
                    if(firstBind && slot5.getRank()==1){
                        likedIds.add(Integer.toString(slot5.getClickCount()));
                    }
                    if(likedIds.contains(""+slot5.getClickCount())){
                        holder5.likeButton.setLiked(true);
                    }
                    else{
                        holder5.likeButton.setLiked(false);
                    }
                    // An empty sponsor hides this line with GONE, so it takes no space. A
                    // non-empty one is decoded the same way as the caption.
                    if(!slot5.getSponsor().equals("")) {
                        holder5.titleUserText.setVisibility(View.VISIBLE);
                        try {
                            holder5.titleUserText.setText(Html.fromHtml(URLDecoder.decode(AppUtils.escapeStrayPercentAndPlus(slot5.getSponsor()), "UTF-8")).toString());
                        } catch (Exception ie) {
                        }
                    }
                    else{
                        holder5.titleUserText.setVisibility(View.GONE);
                    }
                    // Same decode for the title. An empty getCta() hides it with GONE.
                    if(!slot5.getCta().equals("")) {
                        holder5.titleText.setVisibility(View.VISIBLE);
                        try {
                            holder5.titleText.setText(Html.fromHtml(URLDecoder.decode(AppUtils.escapeStrayPercentAndPlus(slot5.getCta()), "UTF-8")).toString());
                        } catch (Exception ie) {
                        }
                    }
                    else{
                        holder5.titleText.setVisibility(View.GONE);
                    }
                    // Locale.US keeps the digits ASCII on every device. The like listener parses
                    // this text back into a number. The server's count holds the server's like
                    // (rank 1); the count shown holds the like shown instead.
                    holder5.likeCountText.setText(String.format(Locale.US, "%d",slot5.getWeight() - slot5.getRank() + (likedIds.contains(""+slot5.getClickCount()) ? 1 : 0)));
                    // The profile picture loads as a bitmap, is center-cropped and is drawn as a
                    // circle through a RoundedBitmapDrawable. Exceptions thrown while starting the
                    // load are ignored.
                    try{
                        Glide.with(appContext)
                                .asBitmap()
                                .load(slot5.getHeadline())
                                .centerCrop()
                                .into(new BitmapImageViewTarget(holder5.profileImage) {
                                    @Override
                                    protected void setResource(Bitmap resource) {
                                        RoundedBitmapDrawable circularBitmapDrawable =
                                                RoundedBitmapDrawableFactory.create(appContext.getResources(), resource);
                                        circularBitmapDrawable.setCircular(true);
                                        holder5.profileImage.setImageDrawable(circularBitmapDrawable);
                                    }
                                });
                    } catch (Exception ie) {
                    }
                    // The poster loads with Glide's defaults. Tapping it opens the window.
                    Glide.with(appContext).load(slot5.getSubtitle()).into(holder5.posterImage);

                    // Copies this card's id, category, name, URL, hash and position into the
                    // adapter's fields before the menu opens. Every menu action reads those
                    // fields, not the slot.
                    holder5.optionsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            windowId = slot5.getClickCount();
                            categoryId = slot5.getRating();
                            windowName = slot5.getBrand();
                            windowUrl =  slot5.getBadge();
                            windowHash =  slot5.getFooter();
                            selectedPosition = position;
                            showMyWindowMenu(holder5.optionsButton);
                        }
                    });
                    // Opens in mode 1 straight away, with the same login and ghost-mode checks as
                    // the menu's ghost-mode item.
                    holder5.posterImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            openWindow(slot5.getClickCount(),slot5.getRating(),slot5.getBrand(),slot5.getBadge(),slot5.getFooter( ),false,1);
                        }
                    });
                    // Like toggles change the shown count, update likedIds and send set_like or
                    // unset_like through updateLike. All of this happens only when logged in.
                    holder5.likeButton.setOnLikeListener(new OnLikeListener() {
                        // The starting count is parsed once, when the listener is made, from the
                        // text written above. For example, text 7 shows 8 after a like and 7 again
                        // after an unlike, until the next bind rebuilds the listener.
                        int likeCount =Integer.parseInt(holder5.likeCountText.getText().toString());
                        @Override
                        public void liked(LikeButton likeButton) {
                            if(windowActivity.isLoggedIn()) {
                                likeCount += 1;
                                holder5.likeCountText.setText(String.format(Locale.US, "%d", likeCount));
                         likedIds.add(""+slot5.getClickCount());
                                AppUtils.logDebug("total likes " + holder5.likeCountText.getText().toString());
                                windowActivity.updateLike(String.valueOf(slot5.getClickCount()),"set_like");
                            }
                            else{
                                // Logged out: a login snackbar appears and the toggle is set back
                                // to unliked 500 ms later, leaving the count and the list
                                // untouched.
                                showLoginRequired();
                                new Handler().postDelayed(new Runnable(){
                                    public void run() {
                                        holder5.likeButton.setLiked(false);
                                    }
                                }, 500);
                            }
                        }
                        @Override
                        public void unLiked(LikeButton likeButton) {
                            if(windowActivity.isLoggedIn()) {
                                likeCount -= 1;
                                // Clamps the count at zero, so 0 minus 1 shows 0.
                                if (likeCount < 1) likeCount = 0;
                            likedIds.remove(""+slot5.getClickCount());
                                holder5.likeCountText.setText(String.format(Locale.US, "%d", likeCount));
                                AppUtils.logDebug("total likes " + holder5.likeCountText.getText().toString());
                                windowActivity.updateLike(String.valueOf(slot5.getClickCount()),"unset_like");
                            }
                            else{
                                // Logged out: only the login snackbar is shown.
                                showLoginRequired();
                            }
                        }
                    });
                    holder5.shareButton.setOnLikeListener(new OnLikeListener() {
                        // Share behaves as a button. Both directions share the hash taken at bind
                        // time, and a like is cleared after 500 ms so the toggle ends unset.
                        String shareHash = slot5.getFooter();
                        @Override
                        public void unLiked(LikeButton likeButton) {
                            shareWindow(shareHash);
                        }
                        @Override
                        public void liked(LikeButton likeButton) {
                            shareWindow(shareHash);
                            new Handler().postDelayed(new Runnable(){
                                public void run() {
                                    holder5.shareButton.setLiked(false);
                                }
                            }, 500);

                        }
                    });
                    // Saving adds the id, shows a snackbar whose action opens the favorites and
                    // sends save_favorite. Unsaving removes the id and sends remove_favorite. Both
                    // need a login.
                    holder5.saveButton.setOnLikeListener(new OnLikeListener() {
                        @Override
                        public void unLiked(LikeButton likeButton) {
                            if(windowActivity.isLoggedIn()) {
                                favoriteIds.remove(""+slot5.getClickCount());
                                AppUtils.logDebug(favoriteIds.toString());
                                windowActivity.updateFavorite(String.valueOf(slot5.getClickCount()),"remove_favorite");
                            }
                            else{
                                showLoginRequired();
                            }
                        }
                        @Override
                        public void liked(LikeButton likeButton) {
                            if(windowActivity.isLoggedIn()) {
                                favoriteIds.add(""+slot5.getClickCount());
                                AppUtils.logDebug(favoriteIds.toString());
                                // 3000 is a custom snackbar duration in milliseconds.
                                Snackbar snackbar = Snackbar.make(recyclerView, appContext.getString(R.string.favorite_save_message), 3000)
                                        .setAction(appContext.getString(R.string.favorite_window), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                windowActivity.openFavorites();
                                            }
                                        });
                                snackbar.show();
                                windowActivity.updateFavorite(String.valueOf(slot5.getClickCount()),"save_favorite");
                            }
                            else{
                                showLoginRequired();
                                // Logged out: the save toggle is reset 500 ms after the login
                                // snackbar appears.
                                new Handler().postDelayed(new Runnable(){
                                    public void run() {
                                        holder5.saveButton.setLiked(false);
                                    }
                                }, 500);
                            }
                        }
                    });
                }
                break;
            case 2:
                // Type 2 window card. It binds like the type 5 branch but opens showWindowMenu.
                final WindowRowViewHolder holder2 = (WindowRowViewHolder)holder;
                final NativeSlot slot2 = getItem(position);
                if(slot2 != null){
                    try {
                        holder2.nicknameText.setText(Html.fromHtml(URLDecoder.decode(AppUtils.escapeStrayPercentAndPlus(slot2.getCaption()), "UTF-8")).toString());
                    }catch (Exception ie){}
                    dateFormat = new PrettyTime();
                    formattedTime = dateFormat.format(new Date(slot2.getExpiry() * 1000L));
                    holder2.timeText.setText(formattedTime);
                    windowName = slot2.getBrand();


                    // Shares boundIds, favoriteIds and likedIds with the type 5 branch, so an id
                    // counts as bound whichever card type showed it first.
                    boolean firstBind = boundIds.add(Integer.toString(slot2.getClickCount()));
                    if(firstBind && slot2.getPriority()==1){
                        favoriteIds.add(Integer.toString(slot2.getClickCount()));
                    }
                    if(favoriteIds.contains(""+slot2.getClickCount())){
                        holder2.saveButton.setLiked(true);
                    }
                    else{
                        holder2.saveButton.setLiked(false);
                    }
                    if(firstBind && slot2.getRank()==1){
                        likedIds.add(Integer.toString(slot2.getClickCount()));
                    }
                    if(likedIds.contains(""+slot2.getClickCount())){
                        holder2.likeButton.setLiked(true);
                    }
                    else{
                        holder2.likeButton.setLiked(false);
                    }
                    if(!slot2.getSponsor().equals("")) {
                        holder2.titleUserText.setVisibility(View.VISIBLE);
                        try {
                            holder2.titleUserText.setText(Html.fromHtml(URLDecoder.decode(AppUtils.escapeStrayPercentAndPlus(slot2.getSponsor()), "UTF-8")).toString());
                        } catch (Exception ie) {
                        }
                    }
                    else{
                        holder2.titleUserText.setVisibility(View.GONE);
                    }
                    if(!slot2.getCta().equals("")) {
                        holder2.titleText.setVisibility(View.VISIBLE);
                        try {
                            holder2.titleText.setText(Html.fromHtml(URLDecoder.decode(AppUtils.escapeStrayPercentAndPlus(slot2.getCta()), "UTF-8")).toString());
                        } catch (Exception ie) {
                        }
                    }
                    else{
                        holder2.titleText.setVisibility(View.GONE);
                    }
                    // Worked example: weight 10 with rank 1 while still liked gives 10 - 1 + 1 =
                    // 10. After the user unlikes and the card is bound again, the result is 10 - 1
                    // + 0 = 9.
                    holder2.likeCountText.setText(String.format(Locale.US, "%d",slot2.getWeight() - slot2.getRank() + (likedIds.contains(""+slot2.getClickCount()) ? 1 : 0)));
                    try{
                        Glide.with(appContext)
                                .asBitmap()
                                .load(slot2.getHeadline())
                                .centerCrop()
                                .into(new BitmapImageViewTarget(holder2.profileImage) {
                                    @Override
                                    protected void setResource(Bitmap resource) {
                                        RoundedBitmapDrawable circularBitmapDrawable =
                                                RoundedBitmapDrawableFactory.create(appContext.getResources(), resource);
                                        circularBitmapDrawable.setCircular(true);
                                        holder2.profileImage.setImageDrawable(circularBitmapDrawable);
                                    }
                                });
                    } catch (Exception ie) {
                    }
                    Glide.with(appContext).load(slot2.getSubtitle()).into(holder2.posterImage);

                    // Records this row's details and position, then opens the general window menu.
                    holder2.optionsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            windowId = slot2.getClickCount();
                            categoryId = slot2.getRating();
                            windowName = slot2.getBrand();
                            windowUrl =  slot2.getBadge();
                            windowHash =  slot2.getFooter();
                            selectedPosition = position;
                            showWindowMenu(holder2.optionsButton);
                        }
                    });
                    holder2.posterImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            openWindow(slot2.getClickCount(),slot2.getRating(),slot2.getBrand(),slot2.getBadge(),slot2.getFooter( ),false,1);
                        }
                    });
                    holder2.likeButton.setOnLikeListener(new OnLikeListener() {
                        // Written with Locale.US as plain ASCII digits, so the text parses back
                        // with Integer.parseInt.
                        int likeCount =Integer.parseInt(holder2.likeCountText.getText().toString());
                        @Override
                        public void liked(LikeButton likeButton) {
                            if(windowActivity.isLoggedIn()) {
                                likeCount += 1;
                               holder2.likeCountText.setText(String.format(Locale.US, "%d", likeCount));
                              likedIds.add(""+slot2.getClickCount());
                              AppUtils.logDebug("total likes " + holder2.likeCountText.getText().toString());
                              windowActivity.updateLike(String.valueOf(slot2.getClickCount()),"set_like");
                            }
                            else{
                                showLoginRequired();
                                new Handler().postDelayed(new Runnable(){
                                    public void run() {
                                        holder2.likeButton.setLiked(false);
                                    }
                                }, 500);
                            }
                        }
                        @Override
                        public void unLiked(LikeButton likeButton) {
                            if(windowActivity.isLoggedIn()) {
                                likeCount -= 1;
                                // Keeps the shown count from going below zero.
                                if (likeCount < 1) likeCount = 0;
                              likedIds.remove(""+slot2.getClickCount());
                              holder2.likeCountText.setText(String.format(Locale.US, "%d", likeCount));
                              AppUtils.logDebug("total likes " + holder2.likeCountText.getText().toString());
                              windowActivity.updateLike(String.valueOf(slot2.getClickCount()),"unset_like");
                            }
                            else{
                                showLoginRequired();
                            }
                        }
                    });
                    holder2.shareButton.setOnLikeListener(new OnLikeListener() {
                        // Same share-as-button behavior as the type 5 card, using this row's hash.
                        String shareHash = slot2.getFooter();
                        @Override
                        public void unLiked(LikeButton likeButton) {
                            shareWindow(shareHash);
                        }
                        @Override
                        public void liked(LikeButton likeButton) {
                            shareWindow(shareHash);
                            new Handler().postDelayed(new Runnable(){
                                public void run() {
                                    holder2.shareButton.setLiked(false);
                                }
                            }, 500);

                        }
                    });
                    // Same save behavior as the type 5 card, with the id taken from this row's
                    // slot.
                    holder2.saveButton.setOnLikeListener(new OnLikeListener() {
                        @Override
                        public void unLiked(LikeButton likeButton) {
                            if(windowActivity.isLoggedIn()) {
                                favoriteIds.remove(""+slot2.getClickCount());
                                AppUtils.logDebug(favoriteIds.toString());
                                windowActivity.updateFavorite(String.valueOf(slot2.getClickCount()),"remove_favorite");
                            }
                            else{
                                showLoginRequired();
                            }
                        }
                        @Override
                        public void liked(LikeButton likeButton) {
                            if(windowActivity.isLoggedIn()) {
                                favoriteIds.add(""+slot2.getClickCount());
                                AppUtils.logDebug(favoriteIds.toString());
                                Snackbar snackbar = Snackbar.make(recyclerView, appContext.getString(R.string.favorite_save_message), 3000)
                                        .setAction(appContext.getString(R.string.favorite_window), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                windowActivity.openFavorites();
                                            }
                                        });
                                snackbar.show();
                                windowActivity.updateFavorite(String.valueOf(slot2.getClickCount()),"save_favorite");
                            }
                            else{
                                showLoginRequired();
                                new Handler().postDelayed(new Runnable(){
                                    public void run() {
                                        holder2.saveButton.setLiked(false);
                                    }
                                }, 500);
                            }
                        }
                    });
                }
                break;
            case 50:
                // Category chip. getDescription() is the label and getRating() is the category id.
                // An id of -1 opens personalization instead of changing the category.
                final CategoryViewHolder holder50 = (CategoryViewHolder)holder;
                final NativeSlot slot50 = getItem(position);
                holder50.categoryNameText.setText(slot50.getDescription());
                // selectedCategoryPosition starts at 0, so the first category is highlighted until
                // another is picked. The comparison is against holder.getAdapterPosition().
                if(selectedCategoryPosition==holder.getAdapterPosition()){
                    holder50.categoryNameText.setSelected(true);
                    holder50.categoryNameText.setTextColor(ContextCompat.getColor(appContext,R.color.white));
                }
             // Tapping a different chip moves the highlight and redraws the whole list. Tapping
             // the highlighted chip only marks its view selected. Either way, the category is
             // stored and page 1 is reloaded.
             holder50.categoryNameText.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  if(slot50.getRating()==-1)
                      windowActivity.openPersonalize();
                  else {
                      if (selectedCategoryPosition == holder.getAdapterPosition()) {
                          view.setSelected(true);
                      } else {
                          selectedCategoryPosition = holder.getAdapterPosition();
                          // Redraws every row, including window cards, so their listeners are
                          // rebuilt and re-read the counts shown.
                          notifyDataSetChanged();
                      }

                      // Both settings are written first, so they are in place when reloadPage
                      // runs.
                      prefs.updateSystemValue("WINDOW_CATEGORY_FETCH_ID", String.valueOf(slot50.getRating()));
                      prefs.updateSystemValue("WINDOW_CATEGORY_LEVEL", slot50.getBrand());
                      windowActivity.reloadPage(1, true);
                  }
              }
          });
            break;
            case 99:
                break;
        }
        }
    }
    /**
     * Shows the my-window option menu at the tapped button. The MenuBuilder cast turns on item
     * icons, and that restricted call is why the lint check is suppressed.
     */
    @SuppressLint("RestrictedApi")
    private void showMyWindowMenu(View view) {
        PopupMenu popup = new PopupMenu(appContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.window_my_option_menu, popup.getMenu());
        if(popup.getMenu() instanceof MenuBuilder){
            ((MenuBuilder)popup.getMenu()).setOptionalIconsVisible(true);
        }
        popup.setOnMenuItemClickListener(new WindowMenuClickListener());
        popup.show();
    }
    /**
     * Same as showMyWindowMenu but with the general option menu. Both menus share one click
     * listener, so an item id means the same thing in either.
     */
    @SuppressLint("RestrictedApi")
    private void showWindowMenu(View view) {
        PopupMenu popup = new PopupMenu(appContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.window_option_menu, popup.getMenu());
        if(popup.getMenu() instanceof MenuBuilder){
            ((MenuBuilder)popup.getMenu()).setOptionalIconsVisible(true);
        }
        popup.setOnMenuItemClickListener(new WindowMenuClickListener());
        popup.show();
    }
    /**
     * Maps menu item ids to actions that read the fields set by the last options tap. Unknown ids
     * return false and are left unhandled.
     */
    class WindowMenuClickListener implements PopupMenu.OnMenuItemClickListener {

        public WindowMenuClickListener(){}
        @Override
        public boolean onMenuItemClick(MenuItem item){
            switch (item.getItemId()) {
                // Ghost mode opens with mode 1 and normal mode with mode 0. openWindow still
                // requires both login and ghost mode enabled in MainActivity.
                case R.id.action_window_open_ghostmode:
                    openWindowInMode(1);
                    return true;
                case R.id.action_window_open_normalmode:
                    openWindowInMode(0);
                    return true;
                case R.id.action_window_share:
                    shareWindow(windowHash);
                    return true;
                case R.id.action_window_copy:
                    copyLink();
                    return true;
                case R.id.action_window_report:
                    showReportDialog();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Snackbar whose Login action calls WindowActivity.openLogin. Every action that needs an
     * account shows it when logged out.
     */
    private void showLoginRequired(){

        Snackbar snackbar = Snackbar.make(recyclerView, "You are not logged in", 3000)
                .setAction("Login", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        windowActivity.openLogin();
                    }
                });
        snackbar.show();

    }
    /**
     * Copies the share link for windowHash to the clipboard and confirms it. When windowName is
     * empty, only the copy error is shown. Only the name is checked here, so an empty hash still
     * produces a link.
     */
    private void copyLink(){
        String message = appContext.getString(R.string.copy_window_error);
        if(!windowName.equals("")) {
            ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
            String copylink ="https://share.example/w/"+windowHash;
            // Plain-text clip. The label is the description the system keeps for it.
            ClipData clip = ClipData.newPlainText("Source Text",copylink);
            clipboard.setPrimaryClip(clip);
            message = appContext.getString(R.string.copy_window_message);
        }
        Snackbar.make(recyclerView, message, 3000).show();
    }
    /**
     * Logged in: shows a single-choice list of six reasons with Report disabled until one is
     * picked. On Report, the card at the stored position is removed at once, the list is redrawn
     * and the chosen reason text is posted.
     */
    private void showReportDialog(){
        if(windowActivity.isLoggedIn()) {
            final CharSequence[] options = {
                    appContext.getString(R.string.window_report_1),
                    appContext.getString(R.string.window_report_2),
                    appContext.getString(R.string.window_report_3),
                    appContext.getString(R.string.window_report_4),
                    appContext.getString(R.string.window_report_5),
                    appContext.getString(R.string.window_report_6)};
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle(appContext.getString(R.string.report_window_title));
            builder.setPositiveButton(appContext.getString(R.string.report_window), (dialogInterface, which) -> {
                // This local is the chosen reason index, and -1 means none.
                // WindowAdapter.this.selectedPosition is the card position from the options tap.
                int selectedPosition = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                if (selectedPosition > -1) {
                    // Removes the card by its bind-time index in the shared list before the report
                    // is sent.
                    items.remove(WindowAdapter.this.selectedPosition);
                    notifyDataSetChanged();
                    AppUtils.logDebug("yes clicked " + windowHash + " " + selectedPosition + " " + options[selectedPosition]+" "+ WindowAdapter.this.selectedPosition);
                    reportWindow((String) options[selectedPosition]);
                }
            });
            builder.setNegativeButton(appContext.getString(R.string.cancel), (dialog, which) -> {
            });
            // Passing -1 as the checked item starts with no reason chosen. Picking any reason
            // enables Report.
            builder.setSingleChoiceItems(options, -1, (dialog, which) -> {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

            });
            AlertDialog dialog = builder.create();
            dialog.show();
            // Disabled after show(), because an AlertDialog's buttons only exist once it is shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
        else{
        showLoginRequired();
    }
    }
    /**
     * When both windowName and the hash are non-empty, opens a share chooser with the link built
     * from the hash as plain text. Otherwise it shows the share error snackbar.
     */
    private void shareWindow(String hash){
        String message = appContext.getString(R.string.share_window_error);
        if(!windowName.equals("") && !hash.equals("") ) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String subject = "https://share.example/w/"+hash;
        sendIntent.putExtra(Intent.EXTRA_TEXT,subject);
        appContext.startActivity(Intent.createChooser(sendIntent, "Share YAGI Window"));
        }
        else{
            Snackbar.make(recyclerView, message, 3000).show();
        }
    }
    /**
     * Opens the window from the last options tap in the given mode, as non-sponsored.
     */
    private void openWindowInMode(int mode){
        openWindow(windowId,categoryId,windowName,windowUrl,windowHash,false,mode);
    }
    /**
     * Requires login, then acts only on non-sponsored windows (every caller here passes false),
     * then requires ghost mode enabled in MainActivity. When all checks pass, the click is stored
     * with the current username, category, name and mode before the browser activity starts.
     */
    private void openWindow(int windowId, int categoryId, String windowName, String windowUrl, String windowHash, boolean isSponsored, int mode) {
        MainActivity mainActivity = MainActivity.instance;
        if(windowActivity.isLoggedIn()){
            if(!isSponsored) {
                if (mainActivity.isGhostModeEnabled()) {
                    prefs.insertWindowClick(prefs.getSystemValue("USERNAME"), windowId, categoryId, windowName, mode);
                    openWindowBrowse(windowUrl, windowHash, mode);
                }
                else{
                    // Logged in without ghost mode: offers to enable it instead of opening.
                    showGhostModeRequired();
                }
            }

        }
        else{
            showLoginRequired();
        }
    }
    /**
     * Snackbar whose Enable action shows MainActivity's ghost-mode dialog with this adapter's
     * context.
     */
    private void showGhostModeRequired(){
        MainActivity mainActivity = MainActivity.instance;

        Snackbar snackbar = Snackbar.make(recyclerView, "Please enable Ghost Mode to access this Window", 3000)
                .setAction("Enable", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainActivity.showGhostModeDialog(appContext);
                    }
                });
        snackbar.show();

    }
    /**
     * Starts WindowBrowseActivity with the url, windowhash and ghostmode extras. No new-task flag
     * is set, so appContext has to be able to start activities on its own.
     */
    public void openWindowBrowse(String url,String windowHash, int ghostmode){
        Intent newIntent = new Intent(appContext,WindowBrowseActivity.class);
        newIntent.putExtra("url", url);
        newIntent.putExtra("windowhash",windowHash);
        newIntent.putExtra("ghostmode",ghostmode);
        appContext.startActivity(newIntent);
    }
    /**
     * The report uses the window id and hash from the fields set by the last options tap. The
     * reply is expected as a JSON array whose first object has status and message. The message is
     * shown either way. A JSON error is only printed, and a network error shows an error message.
     */
    public void reportWindow(String reason){

        // Posts to the profile endpoint under AppUtils.baseUrl with action reportwindow on the
        // shared request queue.
        RequestQueue queue = AppUtils.getRequestQueue(appContext);
        String url = AppUtils.baseUrl+"profile";
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String output) {
                        try {
                            // Only element 0 is read. An empty array or missing keys throw a
                            // JSONException, which is printed and no message is shown.
                            JSONArray responseObject = new JSONArray(output);
                            JSONObject child = (JSONObject) responseObject.get(0);
                            String status = child.getString("status"),
                            message = child.getString("message");
                            // Both statuses show the server's message the same way; status only
                            // picks the branch.
                            if(status.equals("yes")){
                                Snackbar snackbar = Snackbar.make(recyclerView, message, 3000);
                                snackbar.show();
                            }
                            else{
                                Snackbar snackbar = Snackbar.make(recyclerView, message, 3000);
                                snackbar.show();
                            }
                        } catch (JSONException err) {
                            err.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Snackbar.make(recyclerView, "Oops! An error occurred. Please try again later.", 3000).show();
                    }
                }
        ){

            @Override
            public Map<String, String> getHeaders() {
            Map<String, String>  header = new HashMap<String, String>();
            header.put("User-agent",appContext.getString(R.string.window_user_agent));
            return header;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();
                params.put("device", AppUtils.getDeviceId(appContext));
                params.put("version",Integer.toString(AppUtils.getVersionCode(appContext)));
                params.put("action","reportwindow");
                params.put("window_id", String.valueOf(windowId));
                params.put("window_hash",windowHash);
                params.put("report_reason",reason);
                // The user name is sent only when logged in; showReportDialog already requires a
                // login before it gets here.
                if(windowActivity.isLoggedIn())
                    params.put("user", prefs.getSystemValue("USERNAME"));
                return params;
            }
        };

        // 10000 ms, used as the timeout for the single attempt.
        int socketTimeout = 10000;
        // 10 second timeout, no retry count
        stringRequest.setRetryPolicy(new RetryPolicy() {
            // Rethrowing ends the request on its first failure, so a timeout goes straight to the
            // error listener and its snackbar.
            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentTimeout() {
                return socketTimeout;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }
        });
        // Queued asynchronously; Volley delivers the response and error listeners on the main
        // thread, where the snackbars are shown.
        queue.add(stringRequest);
    }

    /**
     * Overridden with an empty body, so detaching from the RecyclerView does nothing extra here.
     */
    @Override
    public  void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    }

}
