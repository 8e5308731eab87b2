/* Stand-in for the RateThisApp app-rating prompt library: counts launches and asks for a rating once due. */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {

    private static final String PREFS = "rate_prompt";
    private static final String KEY_INSTALL_TIME = "install_time";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_DONE = "done";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static Config config;

    /** When to ask (days since install, number of launches) and what the prompt says. */
    public static class Config {
        final int installDays;
        final int launchTimes;
        int titleRes;
        int messageRes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }

        /** Sets the prompt's title. */
        public void setTitle(int titleRes) {
            this.titleRes = titleRes;
        }

        /** Sets the prompt's message. */
        public void setMessage(int messageRes) {
            this.messageRes = messageRes;
        }
    }

    /** Sets the thresholds and texts. */
    public static void init(Config newConfig) {
        config = newConfig;
    }

    /** Counts one launch; the first launch also records the install time. */
    public static void onCreate(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL_TIME)) {
            editor.putLong(KEY_INSTALL_TIME, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    /** Shows the rating prompt when both thresholds are passed and the user has not answered it for good. */
    public static void showRateDialogIfNeeded(final Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_DONE, false)) {
            return;
        }
        long installTime = prefs.getLong(KEY_INSTALL_TIME, System.currentTimeMillis());
        boolean daysPassed = System.currentTimeMillis() - installTime >= config.installDays * DAY_MILLIS;
        boolean launchesPassed = prefs.getInt(KEY_LAUNCH_TIMES, 0) >= config.launchTimes;
        if (!daysPassed || !launchesPassed) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (config.titleRes != 0) {
            builder.setTitle(config.titleRes);
        }
        if (config.messageRes != 0) {
            builder.setMessage(config.messageRes);
        }
        builder.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs(context).edit().putBoolean(KEY_DONE, true).apply();
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName()));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });
        builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Start counting again, so the prompt comes back once both thresholds pass again.
                prefs(context).edit()
                        .putLong(KEY_INSTALL_TIME, System.currentTimeMillis())
                        .putInt(KEY_LAUNCH_TIMES, 0)
                        .apply();
            }
        });
        builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs(context).edit().putBoolean(KEY_DONE, true).apply();
            }
        });
        builder.show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
