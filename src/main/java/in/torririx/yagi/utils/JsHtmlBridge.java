/*
 * Writes the string given to sourceHTML, encoded as UTF-8, to a file in the cache directory named
 * from the constructor's name. The file name depends only on that name, so two bridges built with
 * the same name write to the same file.
 */
package in.torririx.yagi.utils;

import android.content.Context;

import in.torririx.yagi.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Receives a page's HTML, which the web clients read from the page once it has finished (the page
 * itself is given no object to call), and keeps it as cacheDir/<name>.html. A browser tab uses its
 * tab tag as the name, so TabManagerActivity removes the file when the tab closes; Window browsing
 * uses "window". Each page overwrites the file of the one before.
 */
public class JsHtmlBridge {

    private final Context context;
    private final String name;

    public JsHtmlBridge(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public void sourceHTML(String html) {
        // A failed write only loses this copy.
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), name + ".html"))) {
            out.write(html.getBytes("UTF-8"));
        } catch (IOException e) {
            AppUtils.logDebug("page html not saved " + e);
        }
    }
}
