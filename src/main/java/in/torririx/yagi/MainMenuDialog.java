/*
 * Shows the main menu as a dialog docked at the bottom-end corner, with three rows: a vertical
 * list of eight tab options, a horizontal row of four page icons and a horizontal footer of four
 * follow icons. Each row's adapter reports clicks back to this dialog through its listener
 * interface. Each click handler forwards the position and title to the hosting MainActivity and
 * then dismisses the dialog.
 */
package in.torririx.yagi;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.torririx.yagi.adapters.IconGridAdapter;
import in.torririx.yagi.adapters.IconMenuAdapter;
import in.torririx.yagi.adapters.ListMenuAdapter;

/**
 * Implements all three adapters' click interfaces, so this one object is set as the listener of
 * every row.
 */
public class MainMenuDialog extends DialogFragment implements ListMenuAdapter.ListClickListener, IconGridAdapter.IconGridClickListener, IconMenuAdapter.IconClickListener {

    /**
     * These layout managers, adapters and views are kept as fields but are only used while
     * onCreateView builds the view.
     */
    private RecyclerView.LayoutManager listLayoutManager;
    private RecyclerView.LayoutManager iconLayoutManager;
    private RecyclerView.LayoutManager footerLayoutManager;

    private RecyclerView.Adapter listAdapter;
    private RecyclerView.Adapter iconAdapter;
    private RecyclerView.Adapter footerAdapter;

    private RecyclerView listView;
    private RecyclerView iconView;
    private RecyclerView footerView;

    /**
     * An empty public constructor lets the framework recreate the dialog.
     */
    public MainMenuDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_mainmenu, container, false);

        // Window styling is skipped when there is no dialog or window, as when the fragment is not
        // shown as a dialog.
        if (getDialog() != null && getDialog().getWindow() != null) {
            // A transparent background means only the inflated layout is drawn, without the
            // default dialog background.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The window behind the dialog is not dimmed.
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Docks the dialog to the bottom and end edges at full width. With this gravity, x and
            // y are pixel offsets from the end and bottom edges: 20 and 30.
            params.gravity = Gravity.BOTTOM | Gravity.END;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.y = 30;
            params.x = 20;
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);
        }

        listView = v.findViewById(R.id.mainmenu_list_recyleview);
        iconView = v.findViewById(R.id.mainmenu_icon_recyleview);
        footerView = v.findViewById(R.id.mainmenu_footericon_recyleview);

        listView.setHasFixedSize(true);
        iconView.setHasFixedSize(true);
        footerView.setHasFixedSize(true);

        // use a linear layout manager
        listLayoutManager = new LinearLayoutManager(v.getContext());
        listView.setLayoutManager(listLayoutManager);

        iconLayoutManager = new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false);
        iconView.setLayoutManager(iconLayoutManager);

        footerLayoutManager = new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false);
        footerView.setLayoutManager(footerLayoutManager);

        // Titles and icons are parallel arrays. List position i gets titles[i] and the i-th icon,
        // and that position is what onTabOptionSelected receives, so both arrays must keep the
        // same order and length.
        String[] titles = {getContext().getString(R.string.new_tab), getContext().getString(R.string.ghost_mode), getContext().getString(R.string.window), getContext().getString(R.string.bookmarks), getContext().getString(R.string.history), getContext().getString(R.string.downloads), getContext().getString(R.string.settings), getContext().getString(R.string.share)};
        listAdapter = new ListMenuAdapter(getContext(), titles, new int[]{R.drawable.ic_new_tab, R.drawable.ic_ghost, R.drawable.ic_networking, R.drawable.ic_book, R.drawable.ic_clock, R.drawable.ic_download, R.drawable.ic_gears, R.drawable.ic_share});
        ((ListMenuAdapter) listAdapter).setListClickListener(this);
        listView.setAdapter(listAdapter);

        // The icon adapters get only drawables, so the title passed to their click methods comes
        // from those adapters.
        iconAdapter = new IconGridAdapter(getContext(), new int[]{R.drawable.ic_reload, R.drawable.ic_bookmark, R.drawable.ic_share, R.drawable.ic_connection});
        ((IconGridAdapter) iconAdapter).setIconGridClickListener(this);
        iconView.setAdapter(iconAdapter);

        footerAdapter = new IconMenuAdapter(getContext(), new int[]{R.drawable.ic_youtube, R.drawable.ic_facebook, R.drawable.ic_twitter, R.drawable.ic_instagram});
        ((IconMenuAdapter) footerAdapter).setIconClickListener(this);
        footerView.setAdapter(footerAdapter);

        return v;
    }

    /**
     * The host activity is cast to MainActivity, so showing this dialog from any other activity
     * throws ClassCastException on the first click.
     */
    @Override
    public void onListItemClick(View view, int position, String title) {
        ((MainActivity) getActivity()).onTabOptionSelected(position, title);
        getDialog().dismiss();
    }

    /**
     * Page-icon clicks go to onPageOptionSelected with the same cast, and then the dialog closes.
     */
    @Override
    public void onIconGridItemClick(View view, int position, String title) {
        ((MainActivity) getActivity()).onPageOptionSelected(position, title);
        getDialog().dismiss();
    }

    /**
     * Footer-icon clicks go to onFollowSelected, and then the dialog closes.
     */
    @Override
    public void onItemClick(View view, int position, String title) {
        ((MainActivity) getActivity()).onFollowSelected(position, title);
        getDialog().dismiss();
    }
}
