package in.torririx.yagi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import in.torririx.yagi.R;

/**
 * One icon per entry of tag. The count is tag.length, so tag must not be null.
 */
public class IconMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private IconClickListener listener;
    private int[] tag;

    public static class IconViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;

        public IconViewHolder(View view) {
            super(view);
            this.iconView = (ImageView) view.findViewById(R.id.mainmenu_item_icon);
        }
    }

    /**
     * Receives the bound position and always an empty string.
     */
    public interface IconClickListener {
        void onItemClick(View view, int position, String title);
    }

    @Override
    public int getItemCount() {
        return this.tag.length;
    }

    /**
     * The context is not kept.
     */
    public IconMenuAdapter(Context context, int[] iArr) {
        this.tag = iArr;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        IconViewHolder iconViewHolder = (IconViewHolder) viewHolder;
        iconViewHolder.iconView.setImageResource(this.tag[i]);
        iconViewHolder.iconView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The listener is read at tap time, so one set after binding still works. Taps
                // before any listener is set are dropped.
                if (IconMenuAdapter.this.listener != null) {
                    IconMenuAdapter.this.listener.onItemClick(view, i, "");
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new IconViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mainmenu_iconitem, viewGroup, false));
    }

    public void setIconClickListener(IconClickListener iconClickListener) {
        this.listener = iconClickListener;
    }
}
