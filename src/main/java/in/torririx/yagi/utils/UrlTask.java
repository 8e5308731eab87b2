/*
 * Sends the given site code to the backend's urlclick endpoint and returns at once. It passes no
 * callbacks, so the caller never learns the result.
 */
package in.torririx.yagi.utils;

import android.content.Context;

import java.util.Collections;

/**
 * Reports a tap on a top site by its site code. It does not open the site; the caller does.
 */
public class UrlTask {

    private final Context context;

    public UrlTask(Context context) {
        this.context = context;
    }

    public void execute(final String siteCode) {
        BackendRequest.post(context, "urlclick", Collections.singletonMap("site_code", siteCode), null, null);
    }
}
