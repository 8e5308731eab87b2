/*
 * The adapter only reads the list; TabManagerActivity removes or reloads entries and then calls
 * removeAt or refresh to redraw. Clicks are wired once per created card and turned into a position
 * at click time, so recycled cards always report their current row. Swipes reach closeTab, which
 * hands both the position and the tab's key back to the activity.
 */
package in.torririx.yagi.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.torririx.yagi.R;
import in.torririx.yagi.TabManagerActivity;
import in.torririx.yagi.h0.KeyValue;

import java.io.File;
import java.util.ArrayList;

/**
 * The tab manager's cards, one a saved tab: its title (getValue), its address (getNote) and the
 * thumbnail that the tab's page loader keeps as cacheDir/<tag>.png. A tap opens the tab in
 * MainActivity and a swipe (SwipeCallback) closes it, both through TabManagerActivity, which owns
 * the list and changes it before it tells the adapter.
 */
public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabHolder> {

    /**
     * Must be a TabManagerActivity, since closeTab and onCardClicked cast it.
     */
    private final Context context;
    /**
     * Used only to map a clicked card back to its adapter position.
     */
    private final RecyclerView recyclerView;
    /**
     * The same list object the activity edits; each key is the tab tag that names its thumbnail
     * file and is handed back to the activity.
     */
    private final ArrayList<KeyValue> tabs;

    public TabAdapter(Context context, RecyclerView recyclerView, ArrayList<KeyValue> tabs) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.tabs = tabs;
    }

    @NonNull
    @Override
    public TabHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_listitem, parent, false);
        // One listener per created view rather than per bind; the row is looked up when the card
        // is clicked.
        view.setOnClickListener(this::onCardClicked);
        return new TabHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TabHolder holder, int position) {
        KeyValue tab = tabs.get(position);
        holder.title.setText(tab.getValue());
        holder.url.setText(tab.getNote());
        // A tab whose page has not been drawn yet has no thumbnail.
        Bitmap thumbnail = BitmapFactory.decodeFile(new File(context.getCacheDir(), tab.getKey() + ".png").getPath());
        holder.thumbnail.setImageBitmap(thumbnail);
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    /**
     * Shows the list again after it has changed as a whole.
     */
    public void refresh() {
        // Rebinds every row, thumbnails included, with no item animations.
        notifyDataSetChanged();
    }

    /**
     * The caller has already taken the tab out of the list.
     */
    public void removeAt(int position) {
        // Only this row is animated away; the rows after it shift up.
        notifyItemRemoved(position);
    }

    public void closeTab(int position) {
        ((TabManagerActivity) context).closeTab(position, tabs.get(position).getKey());
    }

    private void onCardClicked(View card) {
        // Found at click time, not bind time, so inserts and removals since binding don't send the
        // wrong tab.
        int position = recyclerView.getChildAdapterPosition(card);
        // NO_POSITION happens while the card is being removed or a layout is pending; the click is
        // dropped then.
        if (position != RecyclerView.NO_POSITION) {
            ((TabManagerActivity) context).goHome(tabs.get(position).getKey());
        }
    }

    static class TabHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView url;
        final ImageView thumbnail;

        TabHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tab_title);
            url = itemView.findViewById(R.id.tab_url);
            thumbnail = itemView.findViewById(R.id.tab_thumbnail);
        }
    }
}
