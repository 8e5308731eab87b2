/*
 * Same shape as the icon grid adapter: one icon per resource id, laid out with mainmenu_iconitem,
 * with taps forwarded to an optional IconClickListener. The handler is rebuilt on every bind and
 * reads the listener at tap time, so a null listener silently drops taps.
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
 * One icon per entry of iconIds. The count is iconIds.length, so iconIds must not be null.
 */
public class IconMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private IconClickListener listener;
    private int[] iconIds;

    public static class IconViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;

        public IconViewHolder(View view) {
            super(view);
            this.iconView = (ImageView) view.findViewById(R.id.mainmenu_item_icon);
        }
    }

    /**
     * onItemClick receives the position captured when the row was bound and always an empty title.
     */
    public interface IconClickListener {
        void onItemClick(View view, int position, String title);
    }

    @Override
    public int getItemCount() {
        return this.iconIds.length;
    }

    public IconMenuAdapter(Context context, int[] iconIds) {
        this.iconIds = iconIds;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        IconViewHolder iconViewHolder = (IconViewHolder) viewHolder;
        // The icon ImageView is the click target; its resource comes straight from iconIds at that
        // position.
        iconViewHolder.iconView.setImageResource(this.iconIds[position]);
        iconViewHolder.iconView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (IconMenuAdapter.this.listener != null) {
                    IconMenuAdapter.this.listener.onItemClick(view, position, "");
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType is ignored; every holder inflates the same layout.
        return new IconViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mainmenu_iconitem, viewGroup, false));
    }

    /**
     * null stops forwarding taps.
     */
    public void setIconClickListener(IconClickListener iconClickListener) {
        this.listener = iconClickListener;
    }
}
