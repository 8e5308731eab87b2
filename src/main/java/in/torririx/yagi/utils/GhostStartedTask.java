/*
 * Posts to ghoststarted with no extra fields and no callbacks, so a failure of the request goes
 * unnoticed.
 */
package in.torririx.yagi.utils;

import android.content.Context;

import java.util.Collections;

/**
 * Reports to the backend that Ghost Mode has started. The reply is not used.
 */
public class GhostStartedTask {

    private final Context context;

    public GhostStartedTask(Context context) {
        this.context = context;
    }

    public void execute() {
        BackendRequest.post(context, "ghoststarted", Collections.emptyMap(), null, null);
    }
}
