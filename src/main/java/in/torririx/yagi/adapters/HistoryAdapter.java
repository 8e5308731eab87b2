/*
 * Shows browsing-history entries, each with an optional decoded favicon, a title, a URL and a
 * time. Tapping the title or URL finishes the hosting activity and opens the URL in a new tab of
 * MainActivity.instance. The row's menu button stores the entry's values and position in adapter
 * fields, then shows a popup whose one handled action, delete, passes the stored id to
 * deactivateHistory and drops the row from the list.
 */
package in.torririx.yagi.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import in.torririx.yagi.AppUtils;
import in.torririx.yagi.MainActivity;
import in.torririx.yagi.R;
import in.torririx.yagi.h0.Creative;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<Creative> items;
    /**
     * Written on each menu-button tap; historyId and position are the values that deleteHistory
     * reads.
     */
    private String url, title;
    private int historyId, position;
    private YagiDatabaseHelper database;

    public HistoryAdapter(Context context, ArrayList<Creative> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The helper is created once per inflated row, so it exists before any menu can be opened.
        database = new YagiDatabaseHelper(parent.getContext());
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_listitem, parent, false);
        return new HistoryHolder(view);
    }

    private Creative getItem(int position) {
        return items.get(position);
    }

    @SuppressLint("RestrictedApi")
    private void showMenu(View view) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.history_item_menu, popup.getMenu());
        // Show the icons of the popup menu items
        if (popup.getMenu() instanceof MenuBuilder) {
            ((MenuBuilder) popup.getMenu()).setOptionalIconsVisible(true);
        }
        popup.setOnMenuItemClickListener(new HistoryMenuListener());
        popup.show();
    }

    class HistoryMenuListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Any id other than delete leaves the switch and returns false.
            switch (item.getItemId()) {
                case R.id.action_history_delete:
                    deleteHistory();
                    return true;
            }
            return false;
        }
    }

    /**
     * The entry is handed to deactivateHistory, and the row leaves the list at the stored
     * position; notifyDataSetChanged then rebinds every row, so each captured position matches the
     * shortened list.
     */
    private void deleteHistory() {
        database.deactivateHistory(historyId);
        items.remove(position);
        notifyDataSetChanged();
        Toast.makeText(context, "History removed successfully.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Requires an Activity context for the cast and a set MainActivity.instance; the history
     * screen closes before the tab opens.
     */
    private void openUrl(String url) {
        ((Activity) context).finish();
        MainActivity.instance.openUrlInNewTab(url);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Creative entry = getItem(position);

        // getImageUrl holds Base64 image data. The icon shows only when it decodes to a bitmap;
        // otherwise a recycled row hides the icon it showed before.
        ((HistoryHolder) holder).iconView.setVisibility(View.GONE);
        if (entry.getFavicon() != null && !entry.getFavicon().equals("")) {
            byte[] decodedString = Base64.decode(entry.getFavicon(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if(bitmap!=null && !bitmap.equals("")) {
                ((HistoryHolder) holder).iconView.setVisibility(View.VISIBLE);
                ((HistoryHolder) holder).iconView.setImageBitmap(bitmap);
            }
        }

        ((HistoryHolder) holder).titleView.setText(entry.getTitle());
        ((HistoryHolder) holder).urlView.setText(entry.getUrl());
        ((HistoryHolder) holder).timeView.setText(AppUtils.formatTimestamp(entry.getTime()));
        ((HistoryHolder) holder).titleView.setOnClickListener(v -> {
            // Both the title and the URL views open the entry's URL.
            openUrl(entry.getUrl());
        });

        ((HistoryHolder) holder).urlView.setOnClickListener(v -> {
            openUrl(entry.getUrl());
        });
        ((HistoryHolder) holder).menuView.setOnClickListener(v -> {
            url = entry.getUrl();
            // The id passed to deactivateHistory comes from getId.
            historyId = entry.getId();
            title = entry.getTitle();
            // The bind-time index stays correct because every removal rebinds all rows.
            this.position = position;
            showMenu(((HistoryHolder) holder).menuView);
        });
    }

    /**
     * Looks up the five row views once per inflated layout.
     */
    public static class HistoryHolder extends RecyclerView.ViewHolder {

        ImageView iconView, menuView;
        TextView titleView, urlView, timeView;

        public HistoryHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.history_icon);
            titleView = itemView.findViewById(R.id.history_title);
            urlView = itemView.findViewById(R.id.history_url);
            menuView = itemView.findViewById(R.id.history_menu);
            timeView = itemView.findViewById(R.id.history_time);
        }
    }
}
