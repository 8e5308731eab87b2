/*
 * Lists downloaded files with an icon chosen by MIME type, the file name, the size and source
 * domain, and the time, and lets the user open, share or delete each file. Files are found by name
 * in the public Downloads directory. On API 24 and later they reach other apps through a
 * FileProvider URI whose authority is the package name plus ".provider", with read and write
 * access granted to each matching package; below that a file URI is used. Tapping a row's menu
 * button stores the row's position, file name, id and MIME type in fields that the popup's share
 * and delete actions then read.
 */
package in.torririx.yagi.adapters;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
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
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import in.torririx.yagi.AppUtils;
import in.torririx.yagi.R;
import in.torririx.yagi.h0.ProductInfo;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<ProductInfo> items;
    /**
     * Written by the last menu-button tap and read by deleteFile and shareFile; together with
     * position and downloadId they describe a single row at a time.
     */
    private String fileName, mimeType;
    private int position, downloadId;
    private YagiDatabaseHelper database;

    public DownloadAdapter(Context context, ArrayList<ProductInfo> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The helper used by deleteFile is created here, once per inflated row, so it exists
        // before any menu can be opened.
        database = new YagiDatabaseHelper(parent.getContext());
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_listitem, parent, false);
        return new DownloadHolder(view);
    }

    private ProductInfo getItem(int position) {
        return items.get(position);
    }

    @SuppressLint("RestrictedApi")
    private void showMenu(View view) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.download_item_menu, popup.getMenu());
        // Show the icons of the popup menu items
        if (popup.getMenu() instanceof MenuBuilder) {
            ((MenuBuilder) popup.getMenu()).setOptionalIconsVisible(true);
        }
        popup.setOnMenuItemClickListener(new DownloadMenuListener());
        popup.show();
    }

    /**
     * Only delete and share are handled here; opening a file is bound straight to the name and
     * source views.
     */
    class DownloadMenuListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_download_delete:
                    deleteFile();
                    return true;
                case R.id.action_download_share:
                    shareFile();
                    return true;
            }
            return false;
        }
    }

    /**
     * Deletes through the content resolver using the FileProvider URI of the file in the Downloads
     * directory; for fileName "report.pdf" that is the URI of Downloads/report.pdf.
     */
    private void deleteFile() {
        File file;
        Uri uri;
        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName);
        uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        ContentResolver resolver = context.getContentResolver();
        // The returned count decides the outcome: 1 removes the database record and the row and
        // shows a toast; 0 also removes the record and the row, but with no toast; any other count
        // leaves both in place.
        int deletedFiles = resolver.delete(uri, null, null);
        AppUtils.logDebug(Integer.toString(deletedFiles));
        if(deletedFiles == 1) {
            database.deleteDownload(downloadId);
            items.remove(position);
            notifyDataSetChanged();
            Toast.makeText(context, "File removed successfully.", Toast.LENGTH_SHORT).show();
        } else if( deletedFiles == 0 ) {
            database.deleteDownload(downloadId);
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    private void shareFile() {
        Uri uri = null;
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File newFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName);
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(String.valueOf(newFile)));
            // Each package that takes the file's type is granted read and write access to the URI
            // before the chooser opens.
            intent.setType(mimeType);
            // This lookup intent carries only the MIME type, not the URI, so every app that
            // accepts the type gets the grant.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            uri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName));
        }
        // A second intent is the one actually sent; the intent above served only to look up the
        // receiving packages.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The URI is turned into a string and parsed back, which gives an equal Uri to put in the
        // stream extra.
        Uri fileUri = Uri.parse(String.valueOf(uri));
        shareIntent.setType(mimeType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The chooser asks the user each time which app receives the file.
        context.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Opens the file in a viewer app. From API 24 the file is found by name in Downloads, as in
     * shareFile; below that the stored location is used instead of the name.
     */
    private void openFile(ProductInfo download) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File newFile = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + download.getFileName());

            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider",
                    new File(String.valueOf(newFile)));
            // The viewers are looked up by the file's URI and type, as the intent below is sent.
            List<ResolveInfo> resInfoList = context.getPackageManager()
                    .queryIntentActivities(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, download.getMimeType()), PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                AppUtils.logDebug(packageName);
            }
        } else {
            uri = Uri.fromFile(new File(download.getLocation()));
        }
        intent.setDataAndType(uri, download.getMimeType());
        // Read access goes to whichever activity handles the intent, and FLAG_ACTIVITY_NEW_TASK
        // lets the start come from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final ProductInfo download = getItem(position);

        // Icons are chosen by exact MIME match: "image/jpeg" gets the photo icon, while a type
        // with no listed match, such as "text/plain", gets the unknown-file icon.
        if (download.getMimeType().equals("image/png") || download.getMimeType().equals("image/jpeg")
                || download.getMimeType().equals("image/gif")) {
            ((DownloadHolder) holder).iconView.setImageResource(R.drawable.ic_photo);
        } else if (download.getMimeType().equals("application/pdf")) {
            ((DownloadHolder) holder).iconView.setImageResource(R.drawable.ic_pdf);
        } else if (download.getMimeType().equals("application/vnd.android.package-archive")) {
            ((DownloadHolder) holder).iconView.setImageResource(R.drawable.ic_android);
        } else if (download.getMimeType().equals("application/vnd.ms-excel")) {
            ((DownloadHolder) holder).iconView.setImageResource(R.drawable.ic_excel);
        } else {
            ((DownloadHolder) holder).iconView.setImageResource(R.drawable.ic_unknown_file);
        }

        // After the type is logged, the source line is built from the size formatted by
        // AppUtils.formatBytes with 2 as its second argument, then two spaces, then the domain
        // taken from the download URL.
        AppUtils.logDebug(download.getMimeType());

        ((DownloadHolder) holder).titleView.setText(download.getFileName());
        ((DownloadHolder) holder).sourceView.setText(AppUtils.formatBytes(download.getFileSize(), 2) + "  " +
                AppUtils.getDomain(download.getUrl()));

        ((DownloadHolder) holder).timeView.setText(AppUtils.formatTimestamp(download.getUpdated()));

        ((DownloadHolder) holder).titleView.setOnClickListener(v -> {
            // Tapping either the name or the source line opens the file.
            openFile(download);
        });
        ((DownloadHolder) holder).sourceView.setOnClickListener(v -> {
            openFile(download);
        });

        ((DownloadHolder) holder).menuView.setOnClickListener(v -> {
            // The database id used for deletion comes from getDownloadId.
            this.position = position;
            // These values are shared by all rows; the last menu tap wins.
            fileName = download.getFileName();
            downloadId = download.getDownloadId();
            mimeType = download.getMimeType();
            showMenu(((DownloadHolder) holder).menuView);
        });
    }

    /**
     * Looks up the five row views once per inflated layout.
     */
    public static class DownloadHolder extends RecyclerView.ViewHolder {

        ImageView iconView, menuView;
        TextView titleView, sourceView, timeView;

        public DownloadHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.download_icon);
            titleView = itemView.findViewById(R.id.download_filename);
            sourceView = itemView.findViewById(R.id.source_website);
            menuView = itemView.findViewById(R.id.download_menu);
            timeView = itemView.findViewById(R.id.download_time);
        }
    }
}
