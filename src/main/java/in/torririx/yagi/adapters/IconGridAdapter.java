/*
 * Fills a RecyclerView with one icon per resource id, using the mainmenu_iconitem layout, and
 * reports taps to an optional IconGridClickListener. Each bind sets the image and a fresh click
 * handler that captures that position. The listener field is read only at tap time, so it can be
 * set before or after binding, and taps while it is null do nothing.
 */
package in.torririx.yagi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import in.torririx.yagi.R;

/**
 * Grid of icons, one per entry of iconIds. The count is iconIds.length, so iconIds must be non-null.
 */
public class IconGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private IconGridClickListener listener;
    private int[] iconIds;

    /**
     * Caches the icon view so binding does not search the layout again.
     */
    public static class IconGridViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;

        public IconGridViewHolder(View view) {
            super(view);
            this.iconView = (ImageView) view.findViewById(R.id.mainmenu_item_icon);
        }
    }

    /**
     * Called with the position captured at bind time and an empty string as title.
     */
    public interface IconGridClickListener {
        void onIconGridItemClick(View view, int position, String title);
    }

    @Override
    public int getItemCount() {
        return this.iconIds.length;
    }

    public IconGridAdapter(Context context, int[] iconIds) {
        this.iconIds = iconIds;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        IconGridViewHolder iconGridViewHolder = (IconGridViewHolder) viewHolder;
        // position indexes iconIds directly; the icon itself is the tap target, not the whole row.
        iconGridViewHolder.iconView.setImageResource(this.iconIds[position]);
        iconGridViewHolder.iconView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (IconGridAdapter.this.listener != null) {
                    IconGridAdapter.this.listener.onIconGridItemClick(view, position, "");
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every row uses the same layout; viewType is not consulted.
        return new IconGridViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mainmenu_iconitem, viewGroup, false));
    }

    /**
     * Passing null turns tap reporting off.
     */
    public void setIconGridClickListener(IconGridClickListener iconGridClickListener) {
        this.listener = iconGridClickListener;
    }
}
