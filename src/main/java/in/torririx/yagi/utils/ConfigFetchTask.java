/*
 * Posts to config and hands openMain to BackendRequest as its done callback. MainActivity
 * therefore opens after the settings are written, or straight after a failure or a non-"yes"
 * reply. The context must be the splash Activity itself, because openMain casts it in order to
 * finish it.
 */
package in.torririx.yagi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import in.torririx.yagi.MainActivity;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;

/**
 * Fetches the remote config on every splash and stores each returned setting in the system table,
 * then moves the splash on to MainActivity. A failed fetch keeps the stored values and still opens
 * MainActivity.
 */
public class ConfigFetchTask {

    private final Context context;
    private final YagiDatabaseHelper prefs;

    public ConfigFetchTask(Context context) {
        this.context = context;
        this.prefs = new YagiDatabaseHelper(context);
    }

    public void execute() {
        BackendRequest.post(context, "config", Collections.emptyMap(), reply -> {
            // data holds setting code -> value. updateSystemValue changes only codes the splash
            // has seeded, so unknown codes are left out.
            JSONObject data = new JSONObject(reply.getString("data"));
            Iterator<String> codes = data.keys();
            while (codes.hasNext()) {
                String code = codes.next();
                prefs.updateSystemValue(code, data.getString(code));
            }
        }, this::openMain);
    }

    /**
     * Starts MainActivity and closes the splash that started this task.
     */
    private void openMain() {
        // This runs once per request, after either the reply or the error, so one execute starts
        // MainActivity only once.
        context.startActivity(new Intent(context, MainActivity.class));
        ((Activity) context).finish();
    }
}
