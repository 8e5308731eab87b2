package in.torririx.yagi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.torririx.yagi.R;

/**
 * Icon-and-title rows. The count comes from text, and tag is indexed by the same position, so tag
 * must be at least as long as text.
 */
public class ListMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ListClickListener listener;
    private String[] text;
    private int[] tag;

    public static class ListViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;

        public ListViewHolder(View view) {
            super(view);
            this.iconView = (ImageView) view.findViewById(R.id.mainmenu_item_left_icon);
            this.titleView = (TextView) view.findViewById(R.id.mainmenu_item_title);
        }
    }

    /**
     * Gets the row position and that row's title string.
     */
    public interface ListClickListener {
        void onListItemClick(View view, int position, String title);
    }

    @Override
    public int getItemCount() {
        return this.text.length;
    }

    /**
     * The context is not kept.
     */
    public ListMenuAdapter(Context context, String[] strArr, int[] iArr) {
        this.text = strArr;
        this.tag = iArr;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        ListViewHolder listViewHolder = (ListViewHolder) viewHolder;
        listViewHolder.iconView.setImageResource(this.tag[i]);
        listViewHolder.titleView.setText(this.text[i]);
        // Only the title responds to taps, not the icon.
        listViewHolder.titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The listener is read at tap time, and taps made while it is null are ignored.
                if (ListMenuAdapter.this.listener != null) {
                    ListMenuAdapter.this.listener.onListItemClick(view, i, ListMenuAdapter.this.text[i]);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ListViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mainmenu_listitem, viewGroup, false));
    }

    public void setListClickListener(ListClickListener listClickListener) {
        this.listener = listClickListener;
    }
}
