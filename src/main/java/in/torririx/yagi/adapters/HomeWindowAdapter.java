/*
 * Binds a list of FeedItem windows into RecyclerView cards and turns a poster tap into opening
 * that window. Items whose extra is "public" show decoded text and a sharp poster. Other items
 * show a restriction warning and a blurred poster, and they need ghost mode plus acceptance in the
 * agreement dialog before openWindow runs. openWindow then checks the first-run flag, login and
 * ghost mode, records the click through YagiDatabaseHelper and starts WindowBrowseActivity. The
 * database helper is created in onCreateViewHolder, so openWindow depends on a view holder having
 * been made first.
 */
package in.torririx.yagi.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.material.snackbar.Snackbar;

import jp.wasabeef.glide.transformations.BlurTransformation;

import in.torririx.yagi.AppUtils;
import in.torririx.yagi.MainActivity;
import in.torririx.yagi.R;
import in.torririx.yagi.WindowBrowseActivity;
import in.torririx.yagi.h0.FeedItem;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.net.URLDecoder;
import java.util.ArrayList;

public class HomeWindowAdapter extends RecyclerView.Adapter<HomeWindowAdapter.WindowViewHolder> {
    private Context context;
    /**
     * Set in onCreateViewHolder for each new holder, replacing the previous helper; it is null
     * until the first holder is created.
     */
    YagiDatabaseHelper preferences;
    private ArrayList<FeedItem> windows;
    private RecyclerView recyclerView;
    /**
     * Holds MainActivity.instance as it was at construction and is used by the login snackbar and
     * the poster-tap ghost-mode check. openWindow reads instance afresh instead.
     */
    private MainActivity activity;

    public HomeWindowAdapter(Context context, ArrayList<FeedItem> list, RecyclerView recyclerView) {
        this.windows = list;
        this.context = context;
        this.recyclerView = recyclerView;
        this.activity = MainActivity.instance;
    }

    /**
     * Passes the url, window hash and ghost mode to WindowBrowseActivity under the extras keys
     * "url", "windowhash" and "ghostmode".
     */
    public void openBrowseActivity(String url, String windowHash, int ghostMode) {
        Intent intent = new Intent(this.context, WindowBrowseActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("windowhash", windowHash);
        intent.putExtra("ghostmode", ghostMode);
        this.context.startActivity(intent);
    }

    /**
     * The buttons get null listeners here so AgreementDialogListener can install its own once the
     * dialog shows. The dialog-level setCancelable(false) overrides the builder's true, so back
     * and outside taps do not close the dialog and only Accept or Decline do.
     */
    private void showAgreementDialog(final FeedItem window) {
        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.dialog_window_agreement, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setView(dialogView);
        builder.setCancelable(true);
        builder.setNegativeButton("Decline", null);
        builder.setPositiveButton("Accept", null);
        ((TextView) dialogView.findViewById(R.id.window_agreement)).setText(this.context.getString(R.string.age_restricted_warning));
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setOnShowListener(new AgreementDialogListener(this, dialog, window));
        dialog.show();
    }

    private void showGhostModeSnackbar() {
        final MainActivity mainActivity = MainActivity.instance;
        // Shown for 3000 ms; Enable asks MainActivity, as read when the snackbar was built, to
        // show its ghost-mode dialog.
        Snackbar snackbar = Snackbar.make(this.recyclerView, "Please enable Ghost Mode to access this Window", 3000);
        snackbar.setAction("Enable", new View.OnClickListener() {
            public void onClick(View view) {
                mainActivity.showGhostModeDialog(HomeWindowAdapter.this.context);
            }
        });
        snackbar.show();
    }

    private void showLoginSnackbar() {
        // Login calls openSignIn on the activity captured at construction.
        Snackbar snackbar = Snackbar.make(this.recyclerView, "You are not logged in", 3000);
        snackbar.setAction("Login", new View.OnClickListener() {
            public void onClick(View view) {
                HomeWindowAdapter.this.activity.openSignIn();
            }
        });
        snackbar.show();
    }

    /**
     * The checks run in this order: first-run flag, then login, then ghost mode. Callers here
     * always pass isSponsored false and ghostMode 1. When isSponsored is true, a logged-in user
     * gets no result at all.
     */
    final void openWindow(int windowId, int categoryId, String categoryLevel, String url, String windowHash, boolean isSponsored, int ghostMode) {
        // Worked case: not first run, logged in, ghost mode on and windowId 5. The click is stored
        // under the saved USERNAME with the passed ghostMode, then the browse activity opens with
        // url and hash.
        MainActivity mainActivity = MainActivity.instance;
        // A first-run value of "1" takes precedence over everything else: no login or ghost check
        // is made and no click is recorded.
        if (this.preferences.getSystemValue("Window_First_RUN").equals("1")) {
            mainActivity.openWindowActivity();
        } else if (mainActivity.isLoggedIn()) {
            if (!isSponsored) {
                if (mainActivity.isGhostModeEnabled()) {
                    this.preferences.insertWindowClick(this.preferences.getSystemValue("USERNAME"), windowId, categoryId, categoryLevel, ghostMode);
                    openBrowseActivity(url, windowHash, ghostMode);
                } else {
                    showGhostModeSnackbar();
                }
            }
        } else {
            showLoginSnackbar();
        }
    }

    @Override
    public WindowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_home_window, parent, false);
        this.preferences = new YagiDatabaseHelper(parent.getContext());
        return new WindowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final WindowViewHolder viewHolder, int position) {
        // isPublic is computed once for the text and the poster, but the click handler re-reads
        // getExtra at tap time.
        final FeedItem window = this.windows.get(position);
        boolean isPublic = window.getExtra().equals("public");
        try {
            // The caption goes through escapeStrayPercentAndPlus, UTF-8 URL decoding and HTML
            // parsing to plain text. If any step throws, setText is skipped and a recycled holder
            // keeps its old text.
            viewHolder.nicknameView.setText(Html.fromHtml(URLDecoder.decode(AppUtils.escapeStrayPercentAndPlus(window.getCaption()), "UTF-8")).toString());
        } catch (Exception ignored) {
        }
        // An empty CTA hides its row entirely; a non-empty one shows the row, with decoded text
        // only for public items.
        if (!window.getCta().equals("")) {
            viewHolder.titleUserView.setVisibility(View.VISIBLE);
            // For restricted items the CTA row stays visible, but empty.
            if (isPublic) {
                try {
                    viewHolder.titleUserView.setText(Html.fromHtml(URLDecoder.decode(AppUtils.escapeStrayPercentAndPlus(window.getCta()), "UTF-8")).toString());
                } catch (Exception ignored) {
                }
            } else {
                viewHolder.titleUserView.setText("");
            }
        } else {
            viewHolder.titleUserView.setVisibility(View.GONE);
        }
        // Subtitle row: hidden when empty, decoded for public items, and replaced by the
        // restricted warning string otherwise.
        if (!window.getSubtitle().equals("")) {
            viewHolder.titleView.setVisibility(View.VISIBLE);
            if (isPublic) {
                try {
                    viewHolder.titleView.setText(Html.fromHtml(URLDecoder.decode(AppUtils.escapeStrayPercentAndPlus(window.getSubtitle()), "UTF-8")).toString());
                } catch (Exception ignored) {
                }
            } else {
                viewHolder.titleView.setText(this.context.getString(R.string.showcase_restricted_warning));
            }
        } else {
            viewHolder.titleView.setVisibility(View.GONE);
        }
        try {
            // Loads the body URL as a center-cropped bitmap; overriding setResource swaps Glide's
            // plain bitmap for a circular RoundedBitmapDrawable.
            Glide.with(this.context).asBitmap().load(window.getBody()).centerCrop().into(new BitmapImageViewTarget(viewHolder.profileImageView) {
                @Override
                protected void setResource(Bitmap bitmap) {
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(HomeWindowAdapter.this.context.getResources(), bitmap);
                    drawable.setCircular(true);
                    viewHolder.profileImageView.setImageDrawable(drawable);
                }
            });
        } catch (Exception ignored) {
        }
        // Restricted posters are loaded blurred
        RequestBuilder posterRequest = isPublic ? Glide.with(this.context).load(window.getIcon()) : Glide.with(this.context).load(window.getIcon()).apply(new RequestOptions().transform(new BlurTransformation(65)));
        posterRequest.into(viewHolder.posterView);
        // Tap routing: public items open directly. Restricted items need ghost mode and then
        // Accept in the agreement dialog, which calls openWindow with the same arguments; without
        // ghost mode the ghost-mode snackbar shows instead.
        viewHolder.posterView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (window.getExtra().equals("public")) {
                    // Argument mapping: count is the window id, type the category id, extra the
                    // category level, link the url and footer the window hash.
                    HomeWindowAdapter.this.openWindow(window.getCount(), window.getType(), window.getExtra(), window.getLink(), window.getFooter(), false, 1);
                } else if (HomeWindowAdapter.this.activity.isGhostModeEnabled()) {
                    HomeWindowAdapter.this.showAgreementDialog(window);
                } else {
                    HomeWindowAdapter.this.showGhostModeSnackbar();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no bind happens.
        if (this.windows != null) {
            return this.windows.size();
        }
        return 0;
    }

    public class WindowViewHolder extends RecyclerView.ViewHolder {
        private TextView nicknameView;
        private ImageView posterView;
        private ImageView profileImageView;
        private TextView titleView;
        private TextView titleUserView;

        WindowViewHolder(View view) {
            super(view);
            ImageView optionsView = view.findViewById(R.id.window_options);
            this.nicknameView = view.findViewById(R.id.window_nickname);
            TextView timeView = view.findViewById(R.id.window_time);
            this.posterView = view.findViewById(R.id.window_poster);
            this.profileImageView = view.findViewById(R.id.window_profile_image);
            this.titleView = view.findViewById(R.id.window_title);
            this.titleUserView = view.findViewById(R.id.window_title_user);
            TextView likeCountView = view.findViewById(R.id.window_like_count);
        }
    }
}
