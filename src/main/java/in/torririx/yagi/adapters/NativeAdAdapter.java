/*
 * Renders a list of native ad rows in a RecyclerView, choosing a text, image or video layout from
 * each Article's id field and filling its label, title, description, action text, button and icon.
 * Every tappable part funnels into handleAdAction, which branches on the Article's region value to
 * open a link, a store page, an in-app activity, a share sheet or a view intent, and then reports
 * the click. Video rows share one player field and two adapter-wide flags, so at most one video
 * runs at a time. Binding or tapping a video row calls initVideoPlayer, which borrows a player
 * from MainActivity, mutes it and calls playVideo. Player state callbacks attach the surface when
 * ready and tear it down on end, and the owner must call releaseFromParent to free the player.
 */
package in.torririx.yagi.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;

import in.torririx.yagi.AppUtils;
import in.torririx.yagi.MainActivity;
import in.torririx.yagi.R;
import in.torririx.yagi.h0.Article;
import in.torririx.yagi.utils.AdClickTask;
import in.torririx.yagi.utils.VideoCache;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;

public class NativeAdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Backing list whose positions index straight into it; each Article's id selects both the row
     * layout and the holder cast in onBindViewHolder.
     */
    private ArrayList<Article> items;
    /**
     * Read from the static MainActivity.instance at construction, so that activity must exist
     * before the adapter is built; it is used to open tabs, share text and create the video
     * player.
     */
    private MainActivity activity;
    // For Video Player
    private boolean isVideoViewAttached = false;
    /**
     * Set as soon as playback is requested or buffering begins, and cleared on end or release. A
     * video row starts a new player only when both this flag and isVideoViewAttached are false,
     * and both are shared across every row.
     */
    private boolean isVideoPlaying = false;

    /**
     * The only live player reference. Each initVideoPlayer call replaces it and releasePlayer sets
     * it to null, so code that runs after a release must check for null, as toggleVolume does.
     */
    private SimpleExoPlayer player;
    /**
     * Last volume chosen through setVolume; it stays null until the first video starts, and the
     * icon and toggle code only read it once a player exists.
     */
    private VolumeState volumeState;
    private enum VolumeState {
        ON, OFF
    }
    /**
     * One listener shared by every volume icon; playVideo attaches it and removeVideoView detaches
     * it.
     */
    private View.OnClickListener clickListener = view -> onVolumeClick(view);

    //This Adapter Constructor
    public NativeAdAdapter(Context context, ArrayList<Article> items)
    {
        this.items = items;
        this.context = context;
        activity=MainActivity.instance;
    }

    //Handle the clicks
    private void handleAdAction(int id,String category,String cta,String ctaurl,String summarytext)
    {
        // An empty target URL makes this a no-op, with no click report either, and a null URL
        // throws. Any other URL is handled by cta, and an unrecognised cta value still reaches the
        // click report, which sends the id as a string, so 42 becomes "42".
        if(!ctaurl.equals(""))
        {
            if(cta.equals("click"))
            {
                activity.openUrlInNewTab(ctaurl);
            }
            else if(cta.equals("install"))
            {
                // Opens the URL with ACTION_VIEW restricted to one fixed store package. Any
                // failure, such as no app holding that package, is swallowed, so the click is
                // still reported.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(ctaurl));
                    intent.setPackage("com.android.vending");
                    context.startActivity(intent);
                }
                catch (Exception e)
                {
                }
            }
            else if(cta.equals("activity"))
            {
                Intent intent=null;
                try
                {
                    // The URL field holds a fully qualified class name here, for example
                    // in.torririx.yagi.MainActivity. If that class cannot be loaded, intent stays
                    // null and nothing starts, but the click is still reported.
                    intent=new Intent(context, Class.forName(ctaurl));
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
                if(intent!=null)
                {
                    context.startActivity(intent);
                }
            }
            else if(cta.equals("share"))
            {
                String strAppLink="";
                // The shared text is the tag text, a blank line, then the URL, so "Try it" and "u"
                // become "Try it", an empty line, "u"; an empty tag shares only the URL.
                if(!summarytext.equals(""))
                {
                    strAppLink=summarytext+"\n\n"+ctaurl;
                }
                else
                {
                    strAppLink=ctaurl;
                }
                activity.shareText(strAppLink);
            }
            else if(cta.equals("youtube"))
            {
                // Hands the URL to whichever app handles ACTION_VIEW for it, with no package
                // restriction.
                Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(ctaurl));
                context.startActivity(i);
            }
            //call add campaign click
            new AdClickTask(context).execute(Integer.toString(id));
        }
    }

    //Show the video view and hide the thumbnail
    private void showVideoView(FrameLayout mediaContainer, PlayerView videoSurfaceView, ImageView thumbnail, ImageView volumeControl) {
        // Called only from the READY callback while the surface is not yet attached, so the
        // thumbnail stays in place through buffering and is hidden just as frames are ready.
        mediaContainer.addView(videoSurfaceView);
        isVideoViewAttached = true;
        videoSurfaceView.requestFocus();
        videoSurfaceView.setVisibility(View.VISIBLE);
        videoSurfaceView.setAlpha(1);
        thumbnail.setVisibility(View.GONE);
        volumeControl.setVisibility(View.VISIBLE);
        // Raised above the newly added surface so the volume icon stays tappable over the video.
        volumeControl.bringToFront();
        volumeControl.setAlpha(1);
    }

    //Toggle the video mute icon
    private void updateVolumeIcon(View view) {
        // A null view is skipped. Otherwise the drawable matching volumeState is loaded through
        // Glide into the view, which must be an ImageView; volumeState must already be set, as
        // setVolume does just before it calls here.
        if (view != null) {
            if (volumeState.equals(VolumeState.OFF)) {
                Glide.with(context)
                        .asBitmap()
                        .load(R.drawable.ic_volume_off_white)
                        .centerCrop()
                        .into(new BitmapImageViewTarget( (ImageView) view) {
                        });
            } else if (volumeState.equals(VolumeState.ON)) {
                Glide.with(context)
                        .asBitmap()
                        .load(R.drawable.ic_volume_on_white)
                        .centerCrop()
                        .into(new BitmapImageViewTarget( (ImageView) view) {
                        });
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    // Get Specific Ad Item From the list
    private Article getAd(int position) {
        // Direct index into items, so a position outside the list throws.
        return items.get(position);
    }

    /**
     * Initiating the video player
     */
    private void initVideoPlayer(FrameLayout mediaContainer, ProgressBar progressBar, ImageView thumbnail, ImageView volumeControl, String adsURL) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // A fresh surface is built on every start, so the callers check both shared flags first to
        // make sure no earlier surface is still attached.
        PlayerView videoSurfaceView = new PlayerView(this.context);
        // zoom resize mode
        videoSurfaceView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        // use the player provided by the main activity
        player = activity.createAdManager();
        //set player to view
        videoSurfaceView.setUseController(false);
        // The player comes from MainActivity.createAdManager and replaces any previous reference
        // in the field. Controls are hidden, which leaves the volume icon as the only on-screen
        // control.
        videoSurfaceView.setPlayer(player);
        //set volume off
        setVolume(VolumeState.OFF, volumeControl);
        //start the player and play video
        if (!isVideoPlaying) {
            // Muting, just above, must come after the player is assigned because setVolume
            // dereferences it. playVideo is skipped if a video is already flagged as playing, so
            // the surface and listener are set up but no media is prepared.
            playVideo(progressBar, videoSurfaceView,player,thumbnail,volumeControl,adsURL);
        }
        //set Event listener to Exo player
        final SimpleExoPlayer currentPlayer = player;
        // The listener captures this row's views and its own player as currentPlayer, so it keeps
        // acting on them even after the player field is replaced or set to null.
        currentPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // BUFFERING and READY both set the playing flag. READY also attaches the surface
                // once, and ENDED stops the player and returns the row to its thumbnail, which
                // releases the player as well.
                switch (playbackState) {
                    // buffering
                    case Player.STATE_BUFFERING:
                        isVideoPlaying = true;
                        AppUtils.logDebug("onPlayerStateChanged: Buffering video.");
                        if (progressBar != null) {
                            // Brought to front so the spinner shows above the thumbnail while the
                            // first frames load.
                            progressBar.bringToFront();
                            progressBar.setAlpha(1);
                            progressBar.setVisibility(ProgressBar.VISIBLE);
                        }
                        break;
                    // ended
                    case Player.STATE_ENDED:
                        AppUtils.logDebug("onPlayerStateChanged: Video ended.");
                        currentPlayer.stop();
                        isVideoPlaying = false;
                        // By now the surface is attached, so removeVideoView clears the attached
                        // flag and resetAdViews releases the player. Both flags are then false,
                        // and the next bind or tap can start a video again.
                        removeVideoView(videoSurfaceView, progressBar, thumbnail, volumeControl);
                        break;
                    // ready
                    case Player.STATE_READY:
                        AppUtils.logDebug("onPlayerStateChanged: Ready to play.");
                        isVideoPlaying = true;
                        if (progressBar != null) {
                            progressBar.setVisibility(ProgressBar.GONE);
                        }
                        // Stops the same surface from being added twice when the player returns to
                        // READY after a later rebuffer; adding a view that already has a parent
                        // throws.
                        if (!isVideoViewAttached) {
                           showVideoView(mediaContainer, videoSurfaceView, thumbnail, volumeControl);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    // Click Actions of every view
    private void onVolumeClick(View view) {
        toggleVolume(view);
    }
    private void onTextAdLabelClick(View view) {
        // The label opens a fixed information page in a new tab instead of running the ad's own
        // action.
        activity.openUrlInNewTab("https://adinfo.example/ads");
    }
    private void onTextAdDescriptionClick(Article item, View view) {
        // Every ad-part click passes the same Article fields in the same order: rank as id, author
        // as category, region as cta, url as the target and tag as the share text.
        handleAdAction(item.getRank(),item.getAuthor(),item.getRegion(),item.getUrl(),item.getTag());
    }
    private void onVideoAdDescriptionClick(Article item, View view) {
        handleAdAction(item.getRank(),item.getAuthor(),item.getRegion(),item.getUrl(),item.getTag());
    }
    private void onVideoAdBodyClick(Article item, View view) {
        handleAdAction(item.getRank(),item.getAuthor(),item.getRegion(),item.getUrl(),item.getTag());
    }
    private void onVideoAdButtonClick(Article item, View view) {
        handleAdAction(item.getRank(),item.getAuthor(),item.getRegion(),item.getUrl(),item.getTag());
    }
    private void onTextAdBodyClick(Article item, View view) {
        handleAdAction(item.getRank(),item.getAuthor(),item.getRegion(),item.getUrl(),item.getTag());
    }
    private void onTextAdBlankClick(Article item, View view) {
        handleAdAction(item.getRank(),item.getAuthor(),item.getRegion(),item.getUrl(),item.getTag());
    }
    private void onTextAdButtonClick(Article item, View view) {
        handleAdAction(item.getRank(),item.getAuthor(),item.getRegion(),item.getUrl(),item.getTag());
    }
    private void onImageAdLabelClick(View view) {
        activity.openUrlInNewTab("https://adinfo.example/ads");
    }
    private void onImageAdDescriptionClick(Article item, View view) {
        handleAdAction(item.getRank(),item.getAuthor(),item.getRegion(),item.getUrl(),item.getTag());
    }
    private void onImageAdBodyClick(Article item, View view) {
        handleAdAction(item.getRank(),item.getAuthor(),item.getRegion(),item.getUrl(),item.getTag());
    }
    private void onImageAdButtonClick(Article item, View view) {
        handleAdAction(item.getRank(),item.getAuthor(),item.getRegion(),item.getUrl(),item.getTag());
    }
    private void onVideoAdLabelClick(View view) {
        activity.openUrlInNewTab("https://adinfo.example/ads");
    }

    //Release the Exo player
    private void releasePlayer() {
        AppUtils.logDebug("m releasing player ");
        // A repeat call finds player null and does nothing, so the playing flag is cleared only
        // when a player was actually held. The attached flag is left to removeVideoView.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            isVideoPlaying = false;
        }
    }

    //Remove the Exo player and image/button view
    private void removeVideoView(PlayerView videoSurfaceView, ProgressBar progressBar, ImageView thumbnail, ImageView volumeControl) {
        AppUtils.logDebug("m removing video view");
        // A surface that was never added, as on the first pass from playVideo, has no parent, so
        // this returns without resetting the row or releasing the player.
        ViewGroup parent = (ViewGroup) videoSurfaceView.getParent();
        if (parent == null) {
            return;
        }
        int index = parent.indexOfChild(videoSurfaceView);
        // Only a surface actually found in its parent is detached; the attached flag is cleared,
        // the row is reset and the volume listener is dropped. resetAdViews releases the player,
        // so nothing may use it after this point.
        if (index >= 0) {
            parent.removeViewAt(index);
            isVideoViewAttached = false;
            resetAdViews(progressBar, thumbnail, volumeControl);
            volumeControl.setOnClickListener(null);
        }
    }

    // Enable the image and button view
    private void resetAdViews(ProgressBar progressBar, ImageView thumbnail, ImageView volumeControl) {
        // Releasing first means every path that hides the video also frees the player. The volume
        // icon is hidden and made fully transparent so it cannot sit over the thumbnail.
        releasePlayer();
        progressBar.setVisibility(View.GONE);
        volumeControl.setVisibility(View.GONE);
        volumeControl.setAlpha(0.f);
        thumbnail.setVisibility(View.VISIBLE);
    }

    //Set the Exo player Volume
    private void setVolume(VolumeState volume, View view) {
        // The state is stored before the icon is updated because updateVolumeIcon reads the field.
        // player must be non-null here; a gain of 0 mutes and 1 is full volume.
        volumeState = volume;
        if (volume.equals(VolumeState.OFF)) {
            player.setVolume(0f);
            updateVolumeIcon(view);
        } else if (volume.equals(VolumeState.ON)) {
            player.setVolume(1f);
            updateVolumeIcon(view);
        }
    }

    //Toggle the exo player volume
    private void toggleVolume(View view) {
        // A tap after release finds no player and does nothing, which leaves the icon as it was.
        if (player != null) {
            if (volumeState.equals(VolumeState.OFF)) {
                AppUtils.logDebug("togglePlaybackState: enabling volume.");
                setVolume(VolumeState.ON, view);
            } else if (volumeState.equals(VolumeState.ON)) {
                AppUtils.logDebug("togglePlaybackState: disabling volume.");
                setVolume(VolumeState.OFF, view);
            }
        }
    }

    //Get the Ad Item Count
    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return items != null ? items.size() : 0;
    }

    //Get View type of the Ad Item
    @Override
    public int getItemViewType(int position) {
        // Article ids 0 to 4 pass through unchanged as view types, and any other id becomes -1.
        // onCreateViewHolder builds holders only for types 0, 1 and 2.
        switch (items.get(position).id) {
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
            default:
                return -1;
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The scroll listener is registered only for a linear layout with at least one item, and
        // its callbacks only delegate to the base class.
        if (layoutManager instanceof LinearLayoutManager && getItemCount() > 0) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

            });
        }
    }

    /**
     * Nothing is freed on detach, so the player is released only through releaseFromParent or at
     * the end of playback.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {

    }

    //Add data to the view
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // item and theAd are the same Article; the anonymous media click listener in the image
        // case reads theAd.
        final Article item = getAd(position);
        //store the ad item in this final variable so that onclick works.
        final Article theAd = getAd(position);
        // A non-recyclable holder is never handed to another position, so this row's views,
        // listeners and any attached video surface stay with this position.
        holder.setIsRecyclable(false);
        if (item != null) {
            // The casts below rely on getItemViewType having chosen the holder from this same id.
            // Ids other than 0, 1 and 2 bind nothing.
            switch (item.id) {
                case 0: {
                    AppUtils.logDebug("m text ad");
                    final TextAdViewHolder AdHolder = (TextAdViewHolder) holder;
                    //check and add label
                    AdHolder.adLabel.setText(item.getSummary());
                    // The summary becomes the label text, and an empty summary hides the label and
                    // gives it no listener. equals is called on these getters, so none of them may
                    // return null.
                    if (item.getSummary().equals("")) {
                        AdHolder.adLabel.setVisibility(View.GONE);
                    } else {
                        AdHolder.adLabel.setOnClickListener(view -> onTextAdLabelClick(view));
                    }
                    // A non-empty source is parsed as a colour string such as #FF5722 and drawn
                    // behind the label as a rectangle with 10-pixel rounded corners. A string
                    // Color.parseColor cannot read throws.
                    if (!item.getSource().equals("")) {
                        GradientDrawable bgShape = new GradientDrawable();
                        bgShape.setShape(GradientDrawable.RECTANGLE);
                        bgShape.setColor(Color.parseColor(item.getSource()));
                        bgShape.setCornerRadius(10);
                        AdHolder.adLabel.setBackground(bgShape);
                    }
                    //Above android n
                    AdHolder.adTitle.setMovementMethod(LinkMovementMethod.getInstance());
                    // Link movement makes anchor tags inside the HTML title and description
                    // clickable.
                    AdHolder.adDescription.setMovementMethod(LinkMovementMethod.getInstance());
                    // API 24 and later take the legacy-mode flag, while older releases use the
                    // one-argument fromHtml. The title comes from the slug, the description from
                    // the image URL and the action text from the tag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        AdHolder.adTitle.setText(Html.fromHtml(item.getSlug(), Html.FROM_HTML_MODE_LEGACY));
                        AdHolder.adDescription.setText(Html.fromHtml(item.getImageUrl(), Html.FROM_HTML_MODE_LEGACY));
                        AdHolder.adActionText.setText(Html.fromHtml(item.getTag(), Html.FROM_HTML_MODE_LEGACY));
                    } else {//lower android n
                        AdHolder.adTitle.setText(Html.fromHtml(item.getSlug()));
                        AdHolder.adDescription.setText(Html.fromHtml(item.getImageUrl()));
                        AdHolder.adActionText.setText(Html.fromHtml(item.getTag()));
                    }
                    //ad  summary
                    if (item.getImageUrl().equals("")) {
                        // The description shows the image URL value as HTML. When that value is
                        // empty the description is hidden; otherwise tapping it runs the ad
                        // action.
                        AdHolder.adDescription.setVisibility(View.GONE);
                    } else {
                        AdHolder.adDescription.setOnClickListener(view -> onTextAdDescriptionClick(item, view));
                    }
                    //ad  platform
                    if (!item.getTag().equals("")) {
                        AdHolder.adActionText.setVisibility(View.VISIBLE);
                        AdHolder.adActionText.setOnClickListener(view -> onTextAdBodyClick(item, view));
                    } else {
                        // With no tag, the action text becomes a single space and stays visible
                        // and clickable, so the text ad keeps a tap area there; the image and
                        // video rows leave it alone instead.
                        AdHolder.adActionText.setText(" ");
                        AdHolder.adActionText.setVisibility(View.VISIBLE);
                        AdHolder.adActionText.setOnClickListener(view -> onTextAdBlankClick(item, view));
                    }
                    //ad button
                    if (!item.getHeadline().equals("")) {
                        // The button gets text, visibility and a listener only when the headline
                        // is non-empty; otherwise its visibility comes from the layout.
                        AdHolder.adActionButton.setText(item.getHeadline());
                        AdHolder.adActionButton.setVisibility(View.VISIBLE);
                        AdHolder.adActionButton.setOnClickListener(view -> onTextAdButtonClick(item, view));
                    }
                    // The icon loads from the category value and is cropped into a circle when the
                    // bitmap arrives; the callback writes into the holder it was bound for.
                    Glide.with(this.context)
                            .asBitmap()
                            .load(item.getCategory())
                            .centerCrop()
                            .into(new BitmapImageViewTarget(AdHolder.adIcon) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
                                            .create(context.getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    ((TextAdViewHolder) holder).adIcon.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                    break;
                }
                case 1: {
                    // Follows the same label, text, icon and button steps as the text row, except
                    // that an empty tag leaves the action text with no listener.
                    final ImageAdViewHolder AdHolder = (ImageAdViewHolder) holder;
                    //check and handle label
                    AdHolder.adLabel.setText(item.getSummary());
                    if (item.getSummary().equals("")) {
                        AdHolder.adLabel.setVisibility(View.GONE);
                    } else {
                        AdHolder.adLabel.setOnClickListener(view -> onImageAdLabelClick(view));
                    }
                    if (!item.getSource().equals("")) {
                        GradientDrawable bgShape = new GradientDrawable();
                        bgShape.setShape(GradientDrawable.RECTANGLE);
                        bgShape.setColor(Color.parseColor(item.getSource()));
                        bgShape.setCornerRadius(10);
                        AdHolder.adLabel.setBackground(bgShape);
                    }
                    //Above android n
                    AdHolder.adTitle.setMovementMethod(LinkMovementMethod.getInstance());
                    AdHolder.adDescription.setMovementMethod(LinkMovementMethod.getInstance());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        AdHolder.adTitle.setText(Html.fromHtml(item.getSlug(), Html.FROM_HTML_MODE_LEGACY));
                        AdHolder.adDescription.setText(Html.fromHtml(item.getImageUrl(), Html.FROM_HTML_MODE_LEGACY));
                        AdHolder.adActionText.setText(Html.fromHtml(item.getTag(), Html.FROM_HTML_MODE_LEGACY));
                    } else {//lower android n
                        AdHolder.adTitle.setText(Html.fromHtml(item.getSlug()));
                        AdHolder.adDescription.setText(Html.fromHtml(item.getImageUrl()));
                        AdHolder.adActionText.setText(Html.fromHtml(item.getTag()));
                    }
                    //ad summary
                    if (item.getImageUrl().equals("")) {
                        AdHolder.adDescription.setVisibility(View.GONE);
                    } else {
                        AdHolder.adDescription.setOnClickListener(view -> onImageAdDescriptionClick(item, view));
                    }
                    //ad  platform
                    if (!item.getTag().equals("")) {
                        AdHolder.adActionText.setVisibility(View.VISIBLE);
                        AdHolder.adActionText.setOnClickListener(view -> onImageAdBodyClick(item, view));
                    }
                    //ad button
                    if (!item.getHeadline().equals("")) {
                        AdHolder.adActionButton.setText(item.getHeadline());
                        AdHolder.adActionButton.setVisibility(View.VISIBLE);
                        AdHolder.adActionButton.setOnClickListener(view -> onImageAdButtonClick(item, view));
                    }
                    Glide.with(this.context)
                            .asBitmap()
                            .load(item.getCategory())
                            .centerCrop()
                            .into(new BitmapImageViewTarget(AdHolder.adIcon) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
                                            .create(context.getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    ((ImageAdViewHolder) holder).adIcon.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                    // The large media image loads from the language value without cropping.
                    Glide.with(this.context)
                            .asBitmap()
                            .load(item.getLanguage())
                            .into(new BitmapImageViewTarget(AdHolder.adMedia) {
                            });
                    //open the link
                    AdHolder.adMedia.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Tapping the media runs the same action as every other part of this
                            // ad.
                            handleAdAction(theAd.getRank(),theAd.getAuthor(),theAd.getRegion(),theAd.getUrl(),theAd.getTag());

                        }
                    });
                    break;
                }
                case 2: {
                    // Follows the same steps as the image row, but here adMedia is the thumbnail,
                    // and the video starts on bind and again on a thumbnail tap.
                    AppUtils.logDebug("m video ad");
                    final VideoAdViewHolder AdHolder = (VideoAdViewHolder) holder;
                    //check and handle label
                    AdHolder.adLabel.setText(item.getSummary());
                    if (item.getSummary().equals("")) {
                        AdHolder.adLabel.setVisibility(View.GONE);
                    } else {
                        AdHolder.adLabel.setOnClickListener(view -> onVideoAdLabelClick(view));
                    }
                    if (!item.getSource().equals("")) {
                        GradientDrawable bgShape = new GradientDrawable();
                        bgShape.setShape(GradientDrawable.RECTANGLE);
                        bgShape.setColor(Color.parseColor(item.getSource()));
                        bgShape.setCornerRadius(10);
                        AdHolder.adLabel.setBackground(bgShape);
                    }
                    //Above android n
                    AdHolder.adTitle.setMovementMethod(LinkMovementMethod.getInstance());
                    AdHolder.adDescription.setMovementMethod(LinkMovementMethod.getInstance());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        AdHolder.adTitle.setText(Html.fromHtml(item.getSlug(), Html.FROM_HTML_MODE_LEGACY));
                        AdHolder.adDescription.setText(Html.fromHtml(item.getImageUrl(), Html.FROM_HTML_MODE_LEGACY));
                        AdHolder.adActionText.setText(Html.fromHtml(item.getTag(), Html.FROM_HTML_MODE_LEGACY));
                    } else {//lower android n
                        AdHolder.adTitle.setText(Html.fromHtml(item.getSlug()));
                        AdHolder.adDescription.setText(Html.fromHtml(item.getImageUrl()));
                        AdHolder.adActionText.setText(Html.fromHtml(item.getTag()));
                    }
                    //ad summary
                    if (item.getImageUrl().equals("")) {
                        AdHolder.adDescription.setVisibility(View.GONE);
                    } else {
                        AdHolder.adDescription.setOnClickListener(view -> onVideoAdDescriptionClick(item, view));
                    }
                    //ad  platform
                    if (!item.getTag().equals("")) {
                        AdHolder.adActionText.setVisibility(View.VISIBLE);
                        AdHolder.adActionText.setOnClickListener(view -> onVideoAdBodyClick(item, view));
                    }
                    //ad button
                    if (!item.getHeadline().equals("")) {
                        AdHolder.adActionButton.setText(item.getHeadline());
                        AdHolder.adActionButton.setVisibility(View.VISIBLE);
                        AdHolder.adActionButton.setOnClickListener(view -> onVideoAdButtonClick(item, view));
                    }
                    Glide.with(this.context)
                            .asBitmap()
                            .load(item.getCategory())
                            .centerCrop()
                            .into(new BitmapImageViewTarget(AdHolder.adIcon) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
                                            .create(context.getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    ((VideoAdViewHolder) holder).adIcon.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                    // The thumbnail loads from the language value; showVideoView hides it once
                    // playback is ready, and resetAdViews shows it again.
                    Glide.with(this.context)
                            .asBitmap()
                            .load(item.getLanguage())
                            .into(new BitmapImageViewTarget(AdHolder.adMedia) {
                            });
                    //start the video on thumbnail click
                    AdHolder.adMedia.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap starts a video only when no video row is playing or attached.
                            // The video URL comes from the Article's thumbnail getter.
                            if (!isVideoPlaying && !isVideoViewAttached) {
                                AppUtils.logDebug("both false then call init");
                                initVideoPlayer(AdHolder.mediaContainer, AdHolder.progressBar, AdHolder.adMedia, AdHolder.volumeControl,item.getThumbnail());
                            } else {
                                AppUtils.logDebug("it must suspicious");
                            }
                            AppUtils.logDebug(String.valueOf(isVideoPlaying) + " " + String.valueOf(isVideoViewAttached));
                        }
                    });
                    //check if video need to be played or not
                    if (!isVideoPlaying && !isVideoViewAttached) {
                        // Binding also starts the video, so the first video row bound while
                        // nothing runs autoplays muted, and later video rows wait until it ends or
                        // is released.
                        AppUtils.logDebug("m initing player");
                        initVideoPlayer(AdHolder.mediaContainer, AdHolder.progressBar, AdHolder.adMedia, AdHolder.volumeControl,item.getThumbnail());
                    } else {
                        AppUtils.logDebug("I hv no Idea");
                    }
                    break;
                }
            }
        }
    }

    //Play Video Ad
    public void playVideo(ProgressBar progressBar, PlayerView videoSurfaceView, SimpleExoPlayer player, ImageView thumbnail, ImageView volumeControl,String adsURL) {
        // The flag is set first so that a row bound in the meantime sees a video as playing even
        // before buffering begins.
        isVideoPlaying = true;
        AppUtils.logDebug("playVideo: target position: ");
        videoSurfaceView.setVisibility(View.INVISIBLE);
        // On a fresh surface this returns early because the surface has no parent, so the newly
        // assigned player is left untouched.
        removeVideoView(videoSurfaceView, progressBar, thumbnail, volumeControl);
        videoSurfaceView.setPlayer(player);
        // Ties the shared volume toggle to this row's icon.
        volumeControl.setOnClickListener(clickListener);
        // A null URL leaves the player unprepared while the playing flag stays true, so no other
        // video row starts until a release.
        if (adsURL != null) {
            // Produces DataSource instances through which media data is loaded.
            DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(context.getPackageName());
            CacheDataSourceFactory dataSourceFactory = new CacheDataSourceFactory(VideoCache.get(context), httpDataSourceFactory, 0);

            // Builds the MediaSource representing the media to be played.
            ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);

            // Default extractors let the progressive source detect the container format from the
            // downloaded bytes.
            mediaSourceFactory.setExtractorsFactory(new DefaultExtractorsFactory());

            // Prepare the MediaSource.
            player.prepare(mediaSourceFactory.createMediaSource(Uri.parse(adsURL)));
            // Play-when-ready starts playback once enough data is buffered, which produces the
            // BUFFERING and READY callbacks handled in initVideoPlayer.
            player.setPlayWhenReady(true);
        }
    }

    //Release the player on request from the parent
    public void releaseFromParent(){
        // Lets the owner free the shared player. It does not detach the surface or clear
        // isVideoViewAttached.
        AppUtils.logDebug("m called in parent adapter");
        releasePlayer();
    }

    // Create View Holder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        YagiDatabaseHelper dbHelper=new YagiDatabaseHelper(parent.getContext());
        Handler handler=new Handler();
        View view;
        // View types 0, 1 and 2 inflate the text, image and video layouts; any other type returns
        // null.
        switch (viewType) {
            // Assign view holder with different view
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_native_text_ad, parent, false);
                return new TextAdViewHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_native_image_ad, parent, false);
                return new ImageAdViewHolder(view);
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_native_video_ad, parent, false);
                return new VideoAdViewHolder(view);
            default:
                return null;
        }
    }

    /**
     * ViewHolder for the adview
     * Holds the references to the view
     */
    public class TextAdViewHolder extends RecyclerView.ViewHolder {

        /**
         * Views are looked up once from the text ad layout; the card view is found but held only
         * in a local.
         */
        TextView adLabel, adTitle, adDescription, adActionText;
        ImageView adIcon;
        Button adActionButton;

        TextAdViewHolder(@NonNull View itemView) {
            super(itemView);
            adLabel = itemView.findViewById(R.id.ad_label);
            adTitle = itemView.findViewById(R.id.ad_title);
            adDescription = itemView.findViewById(R.id.ad_description);
            adIcon = itemView.findViewById(R.id.ad_icon);
            adActionText = itemView.findViewById(R.id.ad_action_text);
            adActionButton = itemView.findViewById(R.id.ad_action_button);
            CardView cardView = itemView.findViewById(R.id.card_view);

        }
    }

    /**
     * ViewHolder for the adview
     * Holds the references to the view
     */
    public class ImageAdViewHolder extends RecyclerView.ViewHolder {

        /**
         * Same as the text holder, plus adMedia, the large image that also acts as a click target.
         */
        TextView adLabel, adTitle, adDescription, adActionText;
        ImageView adIcon, adMedia;
        Button adActionButton;

        ImageAdViewHolder(@NonNull View itemView) {
            super(itemView);
            adLabel = itemView.findViewById(R.id.ad_label);
            adTitle = itemView.findViewById(R.id.ad_title);
            adDescription = itemView.findViewById(R.id.ad_description);
            adMedia = itemView.findViewById(R.id.ad_media);
            adIcon = itemView.findViewById(R.id.ad_icon);
            adActionText = itemView.findViewById(R.id.ad_action_text);
            adActionButton = itemView.findViewById(R.id.ad_action_button);
            CardView cardView = itemView.findViewById(R.id.card_view);
        }
    }

    /**
     * ViewHolder for the adview
     * Holds the references to the view
     */
    public class VideoAdViewHolder extends RecyclerView.ViewHolder {

        /**
         * Adds the media container that receives the player surface, the buffering progress bar
         * and the volume icon; all three are passed to initVideoPlayer on every start.
         */
        TextView adLabel, adTitle, adDescription, adActionText;
        ImageView adIcon, adMedia, volumeControl;
        Button adActionButton;
        FrameLayout mediaContainer;
        ProgressBar progressBar;

        VideoAdViewHolder(@NonNull View itemView) {
            super(itemView);
            adLabel = itemView.findViewById(R.id.ad_label);
            adTitle = itemView.findViewById(R.id.ad_title);
            adDescription = itemView.findViewById(R.id.ad_description);
            adMedia = itemView.findViewById(R.id.ad_media);
            adIcon = itemView.findViewById(R.id.ad_icon);
            adActionText = itemView.findViewById(R.id.ad_action_text);
            adActionButton = itemView.findViewById(R.id.ad_action_button);
            CardView cardView = itemView.findViewById(R.id.card_view);
            mediaContainer = itemView.findViewById(R.id.media_container);
            progressBar = itemView.findViewById(R.id.progressBar);
            volumeControl = itemView.findViewById(R.id.volume_control);


        }
    }


}
