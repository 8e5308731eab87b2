/*
 * Settings screen whose switches mirror "1"/"0" system values kept through YagiDatabaseHelper.
 * initSwitches loads each key into its switch before any listener is attached, so loading writes
 * nothing back; each listener then stores the new state under the same key. The two PIN-lock
 * switches only take effect when the shared MainActivity.instance reports a login. Otherwise they
 * show a snackbar whose Login action opens sign-in or the window activity, and they put the switch
 * back to its stored value. onCreate creates the helper before initSwitches and finds the toolbar
 * before the listeners that anchor snackbars to it.
 */
package in.torririx.yagi;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import in.torririx.yagi.utils.YagiDatabaseHelper;

public class SettingsActivity extends AppCompatActivity {

    private Switch ghostHistorySwitch;
    private Switch normalHistorySwitch;
    private Switch ghostTabSwitch;
    private Switch restoreNormalTabSwitch;
    private Switch tabManagerPinSwitch;
    private Switch settingsPinSwitch;
    private TextView accountId;
    private TextView versionInfo;
    /**
     * Taken from the static MainActivity.instance in onCreate; the PIN handlers ask it for the
     * login state and use it to open the login screens.
     */
    private MainActivity mainActivity;
    private YagiDatabaseHelper dbHelper;
    private Toolbar toolbar;

    private void initSwitches() {
        ghostHistorySwitch = findViewById(R.id.ghost_mode_history);
        normalHistorySwitch = findViewById(R.id.normal_mode_history);
        ghostTabSwitch = findViewById(R.id.ghost_mode_tab);
        restoreNormalTabSwitch = findViewById(R.id.normal_mode_tab);
        tabManagerPinSwitch = findViewById(R.id.tabmanager_pin_switch);
        settingsPinSwitch = findViewById(R.id.settings_pin_switch);
        accountId = findViewById(R.id.account_id);
        versionInfo = findViewById(R.id.version_info);

        // Only the exact string "1" turns a switch on; any other stored value leaves it off.
        if (dbHelper.getSystemValue("SAVE_GHOSTMODE_HISTORY").equals("1"))
            ghostHistorySwitch.setChecked(true);
        else
            ghostHistorySwitch.setChecked(false);
        if (dbHelper.getSystemValue("SAVE_NORMALMODE_HISTORY").equals("1"))
            normalHistorySwitch.setChecked(true);
        else
            normalHistorySwitch.setChecked(false);
        if (dbHelper.getSystemValue("RESTORE_GHOSTMODE_TAB").equals("1"))
            ghostTabSwitch.setChecked(true);
        else
            ghostTabSwitch.setChecked(false);
        if (dbHelper.getSystemValue("RESTORE_NORMALMODE_TAB").equals("1"))
            restoreNormalTabSwitch.setChecked(true);
        else
            restoreNormalTabSwitch.setChecked(false);
        if (dbHelper.getSystemValue("TAB_MANAGER_PIN_LOCK").equals("1"))
            tabManagerPinSwitch.setChecked(true);
        else
            tabManagerPinSwitch.setChecked(false);
        if (dbHelper.getSystemValue("SETTINGS_PIN_LOCK").equals("1"))
            settingsPinSwitch.setChecked(true);
        else
            settingsPinSwitch.setChecked(false);
    }

    /**
     * These four handlers serve as Snackbar actions; the tab and settings pairs have identical
     * bodies and differ only in which PIN handler attaches them.
     */
    private void onTabLoginSignIn(View view) {
        mainActivity.openSignIn();
    }

    private void onTabLoginWindow(View view) {
        mainActivity.openWindowActivity();
    }


    private void onSettingsLoginSignIn(View view) {
        mainActivity.openSignIn();
    }

    private void onSettingsLoginWindow(View view) {
        mainActivity.openWindowActivity();
    }

    /**
     * When logged in, the new state b is stored and confirmed. When not logged in, nothing new is
     * stored. The snackbar offers login, going to sign-in when Window_First_RUN is "0" and to the
     * window activity otherwise, and the switch is reset from the stored value.
     */
    private void onTabManagerPinChanged(CompoundButton compoundButton, boolean b) {
        Snackbar snackbar;
        if (mainActivity.isLoggedIn()) {
            if (b) {
                dbHelper.updateSystemValue("TAB_MANAGER_PIN_LOCK", "1");
                snackbar = Snackbar.make(toolbar, "Tab Manager is PIN protected", 2000);

            } else {
                dbHelper.updateSystemValue("TAB_MANAGER_PIN_LOCK", "0");
                snackbar = Snackbar.make(toolbar, "Tab Manager PIN protection is disabled", 2000);
            }
        } else {
            if (dbHelper.getSystemValue("Window_First_RUN").equals("0"))
                snackbar = Snackbar.make(toolbar, "Please login to access PIN protection", 3000)
                        .setAction("Login", this::onTabLoginSignIn);

            else
                snackbar = Snackbar.make(toolbar, "Please login to access PIN protection", 3000)
                        .setAction("Login", this::onTabLoginWindow);
            // Rewrites the stored value unchanged and puts the switch back on it. setChecked fires
            // this handler once more with the restored state; that call finds nothing to change
            // and shows its own snackbar. A stored value other than "0" or "1" leaves the switch
            // as the user set it.
            if (dbHelper.getSystemValue("TAB_MANAGER_PIN_LOCK").equals("0")) {
                dbHelper.updateSystemValue("TAB_MANAGER_PIN_LOCK", "0");
                tabManagerPinSwitch.setChecked(false);
            } else if (dbHelper.getSystemValue("TAB_MANAGER_PIN_LOCK").equals("1")) {
                dbHelper.updateSystemValue("TAB_MANAGER_PIN_LOCK", "1");
                tabManagerPinSwitch.setChecked(true);
            }
        }
        snackbar.show();
    }

    /**
     * Same rules as onTabManagerPinChanged, applied to the SETTINGS_PIN_LOCK key with its own
     * messages and login handlers.
     */
    private void onSettingsPinChanged(CompoundButton compoundButton, boolean b) {
        Snackbar snackbar;
        if (mainActivity.isLoggedIn()) {
            if (b) {
                dbHelper.updateSystemValue("SETTINGS_PIN_LOCK", "1");
                snackbar = Snackbar.make(toolbar, "Settings is PIN protected", 2000);

            } else {
                dbHelper.updateSystemValue("SETTINGS_PIN_LOCK", "0");
                snackbar = Snackbar.make(toolbar, "Settings PIN protection is disabled", 2000);
            }
        } else {
            if (dbHelper.getSystemValue("Window_First_RUN").equals("0"))
                snackbar = Snackbar.make(toolbar, "Please login to access PIN protection", 3000)
                        .setAction("Login", this::onSettingsLoginSignIn);

            else
                snackbar = Snackbar.make(toolbar, "Please login to access PIN protection", 3000)
                        .setAction("Login", this::onSettingsLoginWindow);
            if (dbHelper.getSystemValue("SETTINGS_PIN_LOCK").equals("0")) {
                dbHelper.updateSystemValue("SETTINGS_PIN_LOCK", "0");
                settingsPinSwitch.setChecked(false);
            } else if (dbHelper.getSystemValue("SETTINGS_PIN_LOCK").equals("1")) {
                dbHelper.updateSystemValue("SETTINGS_PIN_LOCK", "1");
                settingsPinSwitch.setChecked(true);
            }
        }
        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        // Only finishes; the superclass back handling is not called.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // The PIN handlers dereference this, so it must be set by the time a PIN switch is
        // toggled.
        mainActivity = MainActivity.instance;

        // Created before initSwitches, which reads every stored switch value through it.
        dbHelper = new YagiDatabaseHelper(this);

        initSwitches();
        // Assigned after initSwitches but before the listeners, because the PIN handlers anchor
        // their snackbars to it.
        toolbar = findViewById(R.id.download_toolbar);
        toolbar.setTitle(getString(R.string.settings)); // title
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        // The account line keeps its layout text unless PROMOCODE holds a non-empty value.
        if (dbHelper.getSystemValue("PROMOCODE") != null && !dbHelper.getSystemValue("PROMOCODE").equals("")) {
            accountId.setText("Account ID: " + dbHelper.getSystemValue("PROMOCODE"));
        }
        versionInfo.setText("Version: " + AppUtils.getVersionName(this));
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            // Navigation icon click listener
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The history and tab-restore switches store their state directly with no login check, and
        // log the new state.
        ghostHistorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    dbHelper.updateSystemValue("SAVE_GHOSTMODE_HISTORY", "1");
                } else {
                    dbHelper.updateSystemValue("SAVE_GHOSTMODE_HISTORY", "0");
                }
                AppUtils.logDebug(Boolean.toString(b));
            }
        });
        normalHistorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    dbHelper.updateSystemValue("SAVE_NORMALMODE_HISTORY", "1");
                } else {
                    dbHelper.updateSystemValue("SAVE_NORMALMODE_HISTORY", "0");
                }
                AppUtils.logDebug(Boolean.toString(b));
            }
        });

        ghostTabSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    dbHelper.updateSystemValue("RESTORE_GHOSTMODE_TAB", "1");
                } else {
                    dbHelper.updateSystemValue("RESTORE_GHOSTMODE_TAB", "0");
                }
                AppUtils.logDebug(Boolean.toString(b));
            }
        });
        restoreNormalTabSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    dbHelper.updateSystemValue("RESTORE_NORMALMODE_TAB", "1");
                } else {
                    dbHelper.updateSystemValue("RESTORE_NORMALMODE_TAB", "0");
                }
                AppUtils.logDebug(Boolean.toString(b));
            }
        });
        tabManagerPinSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            onTabManagerPinChanged(compoundButton, b);

        });
        settingsPinSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            onSettingsPinChanged(compoundButton, b);

        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
