/*
 * Shows top sites as cards with an icon and title taken from Tag objects. A tap both starts a
 * UrlTask with one Tag value and opens another Tag value in a new tab of MainActivity.instance.
 * The context given to the constructor is kept for Glide and for UrlTask.
 */
package in.torririx.yagi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.torririx.yagi.MainActivity;
import in.torririx.yagi.R;
import in.torririx.yagi.h0.Tag;
import in.torririx.yagi.utils.UrlTask;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;

public class TopsiteAdapter extends RecyclerView.Adapter<TopsiteAdapter.TopsiteHolder> {

    /**
     * May be null, in which case getItemCount reports zero and no card is bound.
     */
    private ArrayList<Tag> items;
    private Context context;

    public TopsiteAdapter(Context context, ArrayList<Tag> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public TopsiteHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_topsite, parent, false);
        YagiDatabaseHelper database = new YagiDatabaseHelper(parent.getContext());
        return new TopsiteHolder(view);
    }

    private void openUrl(String url) {
        MainActivity.instance.openUrlInNewTab(url);
    }

    /**
     * Non-static inner class; its views are found by field initializers that run after
     * super(itemView).
     */
    public class TopsiteHolder extends RecyclerView.ViewHolder {

        // Field initializers run after super(itemView), so itemView is already set here
        CardView cardView = itemView.findViewById(R.id.home_topsite_card);
        TextView titleView = itemView.findViewById(R.id.topsite_title);
        ImageView iconView = itemView.findViewById(R.id.topsite_icon);

        public TopsiteHolder(View itemView) {
            super(itemView);
        }

    }

    @Override
    public int getItemCount() {
        if(items != null) return items.size();
        else return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull TopsiteHolder holder, int position) {
        final Tag topSite = items.get(position);

        // getWeight is used as a drawable resource id, with 0 meaning none is set; Glide then
        // loads getUrl into the same view.
        if(topSite.getWeight() != 0)
            holder.iconView.setImageResource(topSite.getWeight());
        Glide.with(context).load(topSite.getUrl()).into(holder.iconView);

        holder.titleView.setText(topSite.getColor());
        // A tap uses two different Tag values: getText is passed to UrlTask.execute, and getIcon
        // is the URL that is opened.
        holder.cardView.setOnClickListener(v -> {
            new UrlTask(context).execute(topSite.getText());
            openUrl(topSite.getIcon());
        });
    }
}
