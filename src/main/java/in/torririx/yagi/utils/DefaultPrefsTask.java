/*
 * Posts to register with the stored first-boot time. When the backend replies "yes", the returned
 * promo code and device id are stored in the system table. No done callback is given, so a failure
 * changes nothing beyond FIRSTBOOT_TIME.
 */
package in.torririx.yagi.utils;

import android.content.Context;

import java.util.Collections;

/**
 * Registers the device on its first run. FIRSTBOOT_TIME is set once, before the call; DEVICE_ID and
 * PROMOCODE are written only from a successful reply, so MainActivity registers again on its next
 * start until one arrives.
 */
public class DefaultPrefsTask {

    private final Context context;
    private final YagiDatabaseHelper prefs;

    public DefaultPrefsTask(Context context) {
        this.context = context;
        this.prefs = new YagiDatabaseHelper(context);
    }

    public void execute() {
        // Epoch seconds of the first run; a retried registration keeps the first value.
        if (prefs.getSystemValue("FIRSTBOOT_TIME").equals("")) {
            // Integer division of milliseconds by 1000 gives whole seconds; for example, 5123 ms
            // becomes 5.
            prefs.updateSystemValue("FIRSTBOOT_TIME", Long.toString(System.currentTimeMillis() / 1000));
        }
        String firstBootTime = prefs.getSystemValue("FIRSTBOOT_TIME");
        BackendRequest.post(context, "register", Collections.singletonMap("firstboot_time", firstBootTime), reply -> {
            prefs.updateSystemValue("PROMOCODE", reply.getString("promocode"));
            prefs.updateSystemValue("DEVICE_ID", reply.getString("device_id"));
        }, null);
    }
}
