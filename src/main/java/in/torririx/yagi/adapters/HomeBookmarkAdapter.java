/*
 * Shows bookmarks as cards, each with an optional decoded favicon, the URL, and a title that
 * carries the tag when one is set. Tapping a card opens its URL in a new tab of
 * MainActivity.instance. Unlike the bookmark list adapter, it keeps no per-row state and finishes
 * no activity.
 */
package in.torririx.yagi.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import in.torririx.yagi.MainActivity;
import in.torririx.yagi.R;
import in.torririx.yagi.h0.ItemDetails;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;

public class HomeBookmarkAdapter extends RecyclerView.Adapter<HomeBookmarkAdapter.HomeBookmarkHolder> {

    /**
     * May be null; getItemCount then reports zero, so no card is ever bound.
     */
    private ArrayList<ItemDetails> items;

    public HomeBookmarkAdapter(Context context, ArrayList<ItemDetails> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public HomeBookmarkHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_bookmark, parent, false);
        YagiDatabaseHelper database = new YagiDatabaseHelper(parent.getContext());
        return new HomeBookmarkHolder(view);
    }

    /**
     * Needs MainActivity.instance to be set; the current screen stays as it is.
     */
    private void openUrl(String url) {
        MainActivity.instance.openUrlInNewTab(url);
    }

    /**
     * An inner, non-static class, so each holder refers to its adapter; the views are found by
     * field initializers rather than in the constructor.
     */
    public class HomeBookmarkHolder extends RecyclerView.ViewHolder {

        // Field initializers run after super(itemView), so itemView is already set here
        CardView cardView = itemView.findViewById(R.id.home_bookmark_card);
        TextView titleView = itemView.findViewById(R.id.bookmark_title);
        TextView urlView = itemView.findViewById(R.id.bookmark_url);
        ImageView faviconView = itemView.findViewById(R.id.bookmark_favicon);

        public HomeBookmarkHolder(View itemView) {
            super(itemView);
        }

    }

    @Override
    public int getItemCount() {
        if(items != null) return items.size();
        else return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull HomeBookmarkHolder holder, int position) {
        // No null check here: binding only happens for positions below getItemCount, which is zero
        // while the list is null.
        final ItemDetails bookmarkItem = items.get(position);

        // The favicon is Base64 text and becomes visible only when it decodes to a bitmap;
        // otherwise a recycled card hides the favicon it showed before.
        holder.faviconView.setVisibility(View.GONE);
        if(bookmarkItem.getIcon() != null && !bookmarkItem.getIcon().equals("")) {
            byte[] decodedString = Base64.decode(bookmarkItem.getIcon(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if(bitmap!=null && !bitmap.equals("")) {
                holder.faviconView.setVisibility(View.VISIBLE);
                holder.faviconView.setImageBitmap(bitmap);
            }
        }

        // With tag "work" and title "Docs" the title view reads "work || Docs". Otherwise only the
        // title is shown.
        if(bookmarkItem.getTag() != null && !bookmarkItem.getTag().equals("")) holder.titleView.setText(bookmarkItem.getTag() + " || " + bookmarkItem.getTitle());
        else holder.titleView.setText(bookmarkItem.getTitle());

        holder.urlView.setText(bookmarkItem.getUrl());
        // The whole card is the click target and opens the URL shown in it.
        holder.cardView.setOnClickListener(v -> {
            openUrl(bookmarkItem.getUrl());
        });
    }
}
