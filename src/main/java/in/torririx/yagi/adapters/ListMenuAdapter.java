/*
 * Shows menu rows that pair an icon with a title from two parallel arrays, and forwards title taps
 * to an optional ListClickListener along with the row position and its title. Binding sets both
 * views and attaches a new handler each time. The listener field is read at tap time, so taps
 * before setListClickListener, or after it is given null, are dropped.
 */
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
 * Icon-and-title rows. The count comes from titles, and iconIds is indexed by the same position, so
 * iconIds must be at least as long as titles.
 */
public class ListMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ListClickListener listener;
    private String[] titles;
    private int[] iconIds;

    /**
     * Holds the left icon and title views of one mainmenu_listitem row.
     */
    public static class ListViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;

        public ListViewHolder(View view) {
            super(view);
            this.iconView = (ImageView) view.findViewById(R.id.mainmenu_item_left_icon);
            this.titleView = (TextView) view.findViewById(R.id.mainmenu_item_title);
        }
    }

    public interface ListClickListener {
        void onListItemClick(View view, int position, String title);
    }

    @Override
    public int getItemCount() {
        return this.titles.length;
    }

    public ListMenuAdapter(Context context, String[] titles, int[] iconIds) {
        this.titles = titles;
        this.iconIds = iconIds;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        ListViewHolder listViewHolder = (ListViewHolder) viewHolder;
        listViewHolder.iconView.setImageResource(this.iconIds[position]);
        listViewHolder.titleView.setText(this.titles[position]);
        // Only the title text is clickable; taps on the icon are not reported.
        listViewHolder.titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (ListMenuAdapter.this.listener != null) {
                    // Reads the title from the array at tap time using the bound position; for
                    // example, with titles {"Home","Settings"}, a tap on row 1 reports "Settings".
                    ListMenuAdapter.this.listener.onListItemClick(view, position, ListMenuAdapter.this.titles[position]);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // All rows share one layout regardless of viewType.
        return new ListViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mainmenu_listitem, viewGroup, false));
    }

    public void setListClickListener(ListClickListener listClickListener) {
        this.listener = listClickListener;
    }
}
