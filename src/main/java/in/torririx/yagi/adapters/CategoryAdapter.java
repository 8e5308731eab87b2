/*
 * Rows come from the caller's list of Meta items, and each item's code picks the layout, so
 * getItemViewType, onCreateViewHolder and onBindViewHolder must agree on the two codes. The follow
 * button reads its state through followState, where a tap's result stored in followStates
 * overrides the item's original value. Each tap updates the server, the local category table and
 * that map, then relabels the button at once.
 */
package in.torririx.yagi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.torririx.yagi.R;
import in.torririx.yagi.WindowPersonalizeActivity;
import in.torririx.yagi.h0.Meta;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists Window categories on the personalize screen: a header row (Meta code 2) and one row per
 * category (code 1) with a Follow/Unfollow button. A tap tells the server through
 * WindowPersonalizeActivity.updateCategoryFollow and adds or removes the category in the local
 * table, which the feed's category chips read.
 */
public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Any code other than 2 gets the category layout, unknown codes included.
     */
    private static final int TYPE_CATEGORY = 1;
    private static final int TYPE_HEADER = 2;

    /**
     * The caller's list, held by reference; it may be null, which getItemCount reports as zero
     * rows.
     */
    private ArrayList<Meta> items;
    /**
     * Must be a WindowPersonalizeActivity for the follow button, since the click handler casts it.
     */
    private Context context;
    private YagiDatabaseHelper prefs;
    /**
     * Follow state changed on this screen, by category id. Meta has no setter, so a toggled state
     * is kept here and wins over getFollowState when the row is bound again.
     */
    private HashMap<Integer, Integer> followStates = new HashMap<>();

    public CategoryAdapter(Context context, ArrayList<Meta> items) {
        this.items = items;
        this.context = context;
        // Own database helper for the inserts and deletes that taps make.
        this.prefs = new YagiDatabaseHelper(context);
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {

        /**
         * Found in a field initializer, which runs after super(itemView) has set itemView.
         */
        TextView headerText = itemView.findViewById(R.id.category_header_text);

        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    public class CategoryHolder extends RecyclerView.ViewHolder {

        TextView nameText = itemView.findViewById(R.id.category_name);
        TextView descriptionText = itemView.findViewById(R.id.category_description);
        TextView levelText = itemView.findViewById(R.id.category_level);
        TextView agreementText = itemView.findViewById(R.id.category_agreement);
        Button followButton = itemView.findViewById(R.id.category_follow_button);

        public CategoryHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The Meta code is used directly as the view type.
        return items.get(position).code;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER)
            return new HeaderHolder(inflater.inflate(R.layout.type_category_header, parent, false));
        return new CategoryHolder(inflater.inflate(R.layout.type_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Meta item = items.get(position);

        if (getItemViewType(position) == TYPE_HEADER) {
            ((HeaderHolder) holder).headerText.setText(item.getName());
            return;
        }

        final CategoryHolder categoryHolder = (CategoryHolder) holder;
        categoryHolder.nameText.setText(item.getTitle());
        categoryHolder.descriptionText.setText(item.getDescription());
        categoryHolder.levelText.setText(item.getLevel());
        categoryHolder.agreementText.setText(item.getAgreement());
        // Set on every bind because holders are recycled; a reused holder would otherwise keep
        // another category's label.
        showFollowState(categoryHolder.followButton, followState(item));

        // A new listener on each bind, so a recycled holder always acts on the item it now shows.
        categoryHolder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int categoryId = item.getId();
                WindowPersonalizeActivity activity = (WindowPersonalizeActivity) context;
                // Read fresh on each tap, so taps alternate: an item followed at 1 becomes 0 after
                // one tap and 1 again after the next.
                if (followState(item) == 1) {
                    activity.updateCategoryFollow(String.valueOf(categoryId), "unfollow");
                    // The feed's chips stop showing this category once its row is deleted here.
                    prefs.deleteWindowCategory(categoryId);
                    followStates.put(categoryId, 0);
                } else {
                    activity.updateCategoryFollow(String.valueOf(categoryId), "follow");
                    // Meta keeps no avatar, poster or follower count, and the chips read only
                    // the id, name and level.
                    prefs.insertWindowCategory(categoryId, item.getTitle(), item.getDescription(), "", "", item.getLevel(), 0, 0);
                    followStates.put(categoryId, 1);
                }
                // Relabels through followState, the same source the next tap reads, so label and
                // action stay in step.
                showFollowState(categoryHolder.followButton, followState(item));
            }
        });
    }

    private int followState(Meta item) {
        // A category toggled on this screen ignores getFollowState from then on; the map lasts as
        // long as the adapter.
        Integer state = followStates.get(item.getId());
        if (state != null)
            return state;
        return item.getFollowState();
    }

    private void showFollowState(Button button, int state) {
        // Only 1 counts as followed; any other value shows Follow.
        if (state == 1)
            button.setText(context.getString(R.string.category_unfollow));
        else
            button.setText(context.getString(R.string.category_follow));
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty rather than failing.
        if (items != null) return items.size();
        else return 0;
    }
}
