/* Stand-in for a shrunk overlay-permission preference class: stores whether the app may draw overlays. */
package com.trillion.jason.b_2;

import android.content.Context;
import android.content.SharedPreferences;

public class b_3 {

    private SharedPreferences preferences;
    private boolean canDrawOverlays;

    /** Opens the preferences of the given context. */
    public void b(Context context) {
        preferences = context.getSharedPreferences("overlay_permission", Context.MODE_PRIVATE);
    }

    /** Sets the flag to be saved. */
    public void c(boolean canDrawOverlays) {
        this.canDrawOverlays = canDrawOverlays;
    }

    /** Saves the flag. */
    public void a() {
        preferences.edit().putBoolean("can_draw_overlays", canDrawOverlays).apply();
    }
}
