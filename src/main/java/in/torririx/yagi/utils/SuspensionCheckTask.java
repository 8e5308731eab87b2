/*
 * Posts to suspension and, on a "yes" reply, copies three reply strings into the system table. No
 * done callback is given, so a failed post leaves the stored suspension unchanged.
 */
package in.torririx.yagi.utils;

import android.content.Context;

import java.util.Collections;

/**
 * Reports a device that hit the ad-click limit and stores the suspension the backend sets:
 * SUSPENDED ("1" time-based, "9" permanent), SUSPEND_TILL (epoch seconds) and SUSPEND_FOR_HOURS,
 * which MainActivity.checkSuspension and showSuspensionDialog read.
 */
public class SuspensionCheckTask {

    private final Context context;
    private final YagiDatabaseHelper prefs;

    public SuspensionCheckTask(Context context) {
        this.context = context;
        this.prefs = new YagiDatabaseHelper(context);
    }

    public void execute() {
        BackendRequest.post(context, "suspension", Collections.emptyMap(), reply -> {
            String suspended = reply.getString("suspended");
            String suspendTill = reply.getString("suspend_till");
            String suspendForHours = reply.getString("suspend_for_hours");
            // All three fields are read before the first write, so a reply missing any of them
            // throws and nothing is stored. The three values are therefore written together or not
            // at all.
            prefs.updateSystemValue("SUSPEND_TILL", suspendTill);
            prefs.updateSystemValue("SUSPEND_FOR_HOURS", suspendForHours);
            prefs.updateSystemValue("SUSPENDED", suspended);
        }, null);
    }
}
