/*
 * Shows saved bookmarks in a RecyclerView list. Each row has an optional decoded icon, a title
 * that may carry the tag, the URL and a menu button. Tapping the title or URL finishes the hosting
 * activity and opens the URL in a new tab of MainActivity.instance. Tapping the menu button first
 * copies the row's url, title, tag, id and position into adapter fields, then shows a popup whose
 * open, edit and delete actions read those fields, so each action works on the row whose menu was
 * opened last.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import in.torririx.yagi.MainActivity;
import in.torririx.yagi.R;
import in.torririx.yagi.h0.ItemDetails;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;

public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<ItemDetails> items;
    /**
     * Shared by all rows and written only when a row's menu button is tapped; the popup actions
     * read them, so they hold meaningful values only after such a tap.
     */
    private String url, title, tag;
    private int bookmarkId, position;
    /**
     * Created anew in every onCreateViewHolder call; the menu actions use whichever helper was
     * made last, which exists as soon as any row has been shown.
     */
    private YagiDatabaseHelper database;

    public BookmarkAdapter(Context context, ArrayList<ItemDetails> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        database = new YagiDatabaseHelper(parent.getContext());
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_listitem, parent, false);
        return new BookmarkHolder(view);
    }

    private ItemDetails getItem(int position) {
        return items.get(position);
    }

    @SuppressLint("RestrictedApi")
    private void showMenu(View view) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.bookmark_menu, popup.getMenu());
        // Show the icons of the popup menu items
        if (popup.getMenu() instanceof MenuBuilder) {
            ((MenuBuilder) popup.getMenu()).setOptionalIconsVisible(true);
        }
        // The listener keeps no state of its own; it dispatches on the item id to actions that use
        // the fields stored by the menu-button tap.
        popup.setOnMenuItemClickListener(new BookmarkMenuListener());
        popup.show();
    }

    class BookmarkMenuListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_bookmark_open:
                    openUrl(url);
                    return true;
                case R.id.action_bookmark_edit:
                    showEditDialog();
                    return true;
                case R.id.action_bookmark_delete:
                    deleteBookmark();
                    return true;
            }
            // Any id not matched above leaves the click unhandled.
            return false;
        }
    }

    /**
     * Removes the bookmark from the database by the stored id and from the list by the stored
     * position. notifyDataSetChanged then rebinds every row, so a later menu tap on a row below
     * stores its shifted index.
     */
    private void deleteBookmark() {
        database.deleteBookmark(bookmarkId);
        items.remove(position);
        notifyDataSetChanged();
        Toast.makeText(context, "Bookmark deleted successfully.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds an edit dialog prefilled with the stored tag, title and URL. The Update button's
     * listener is set in onShowListener because getButton gives the button only after the dialog
     * is shown, and replacing its listener means the dialog closes only when the update code
     * dismisses it.
     */
    private void showEditDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_bookmark_edit, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setCancelable(true);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Update", null);
        EditText bookmarkTag = view.findViewById(R.id.bookmark_tag);
        EditText bookmarkTitle = view.findViewById(R.id.bookmark_title);
        EditText bookmarkUrl = view.findViewById(R.id.bookmark_url);
        bookmarkTag.setText(tag);
        bookmarkTitle.setText(title);
        bookmarkUrl.setText(url);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            Button updateButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
            updateButton.setOnClickListener(v -> {
                // All three edited values are saved under the stored id, whether or not the user
                // changed them.
                database.updateBookmark(bookmarkId, bookmarkTitle.getText().toString(),
                        bookmarkTag.getText().toString(), bookmarkUrl.getText().toString());
                dialog.dismiss();
                // The list is reloaded from the database instead of being patched in place, so
                // from here on the adapter holds the list returned by getBookmarks rather than the
                // one given to the constructor.
                items = database.getBookmarks();
                notifyDataSetChanged();
                Toast.makeText(context, "Bookmark edited successfully.", Toast.LENGTH_SHORT).show();
            });
        });
        dialog.show();
    }

    /**
     * The context is cast to Activity and finished before the URL opens, so the adapter must be
     * built with an Activity context, and MainActivity.instance must be set when this runs.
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
        // position is the index at bind time; the listeners below capture it and the bookmark, so
        // they stay current only because every list change here rebinds all rows.
        final ItemDetails bookmark = getItem(position);

        // The icon is Base64 text. The view is made visible only when the text is non-empty and
        // decodes to a bitmap; otherwise a recycled row hides the icon it showed before.
        ((BookmarkHolder) holder).iconView.setVisibility(View.GONE);
        if(bookmark.getIcon() != null && !bookmark.getIcon().equals("")) {
            byte[] decodedString = Base64.decode(bookmark.getIcon(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if(bitmap!=null && !bitmap.equals("")) {
                ((BookmarkHolder) holder).iconView.setVisibility(View.VISIBLE);
                ((BookmarkHolder) holder).iconView.setImageBitmap(bitmap);
            }
        }

        // With tag "work" and title "Docs" the title view reads "work || Docs". With a null or empty
        // tag only "Docs" is shown.
        if(bookmark.getTag() != null && !bookmark.getTag().equals("")) ((BookmarkHolder) holder).titleView.setText(bookmark.getTag() + " || " + bookmark.getTitle());
        else ((BookmarkHolder) holder).titleView.setText(bookmark.getTitle());

        ((BookmarkHolder) holder).urlView.setText(bookmark.getUrl());
        ((BookmarkHolder) holder).titleView.setOnClickListener(v -> {
            openUrl(bookmark.getUrl());
        });
        ((BookmarkHolder) holder).urlView.setOnClickListener(v -> {
            openUrl(bookmark.getUrl());
        });
        ((BookmarkHolder) holder).menuView.setOnClickListener(v -> {
            // The last menu tap wins: these values overwrite whatever an earlier row stored.
            url = bookmark.getUrl();
            // The id passed to the delete and update calls comes from getBookmarkId.
            bookmarkId = bookmark.getBookmarkId();
            title = bookmark.getTitle();
            tag = bookmark.getTag();
            this.position = position;
            showMenu(((BookmarkHolder) holder).menuView);
        });
    }

    /**
     * Looks up the four row views once per inflated layout, so binding does not search the view
     * tree again.
     */
    public static class BookmarkHolder extends RecyclerView.ViewHolder {

        ImageView iconView, menuView;
        TextView titleView, urlView;

        public BookmarkHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.bookmark_icon);
            titleView = itemView.findViewById(R.id.bookmark_title);
            urlView = itemView.findViewById(R.id.bookmark_url);
            menuView = itemView.findViewById(R.id.bookmark_menu);
        }
    }
}
