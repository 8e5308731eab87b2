/*
 * Posts to deviceid with only the device and version fields that BackendRequest adds. On a "yes"
 * reply it copies the reply's device_id_hex string into the system table; any other outcome writes
 * nothing.
 */
package in.torririx.yagi.utils;

import android.content.Context;

import java.util.Collections;

/**
 * Fetches the device's hex id from the backend into DEVICE_ID_HEX. Left empty on failure, so
 * MainActivity asks again on its next start.
 */
public class DeviceIdTask {

    private final Context context;
    private final YagiDatabaseHelper prefs;

    public DeviceIdTask(Context context) {
        this.context = context;
        this.prefs = new YagiDatabaseHelper(context);
    }

    public void execute() {
        BackendRequest.post(context, "deviceid", Collections.emptyMap(),
                reply -> prefs.updateSystemValue("DEVICE_ID_HEX", reply.getString("device_id_hex")), null);
    }
}
