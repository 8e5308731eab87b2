/*
 * Shows a full-screen splash with an animated logo and a progress bar while it prepares the
 * settings store. onCreate opens YagiDatabaseHelper, starts the logo animation and calls
 * checkVersion, which compares the stored version with the installed version code and, on a
 * mismatch, fills missing settings through writeDefaultData before starting ConfigFetchTask and
 * the advertising-id lookup. Separately, onStart spawns a thread that sends timed messages to
 * progressHandler, which advances the bar on the main thread, and onStop clears isRunning to end
 * that thread. The prefs field is shared by every method and is assigned in onCreate before any of
 * them use it.
 */
package in.torririx.yagi;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import in.torririx.yagi.utils.ConfigFetchTask;
import in.torririx.yagi.utils.PrefEntry;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.io.IOException;

public class SplashActivity extends AppCompatActivity {

    /**
     * Settings store assigned in onCreate; checkVersion, writeDefaultData and the advertising-id
     * callback all read or write through it, so none of them may run before that assignment.
     */
    private YagiDatabaseHelper prefs;
    private ProgressBar progressBar;

    /**
     * Tick total, reset to 0 by onStart and raised by 5 per tick in progressHandler; it keeps
     * counting past 90 even though the bar stops growing there.
     */
    int progressCount = 0;
    /**
     * Written on the main thread and read by the ticking thread, hence volatile so the thread sees
     * onStop's false without other locking.
     */
    volatile boolean isRunning = false;
    /**
     * Gates both updates in progressHandler; while it is false, ticks still arrive but change
     * nothing.
     */
    boolean isProgressing = true;

    /**
     * Built while the activity is constructed on the main thread, so this no-argument Handler
     * binds to the main looper and handleMessage may touch progressBar. Trace from onStart: ticks
     * 1 to 18 raise progressCount to 5, 10, ... 90 and each adds 5 to the bar, leaving it at 90;
     * ticks 19 and 20 raise the count to 95 and 100 but fail the 90 check and leave the bar alone.
     */
    @SuppressLint("HandlerLeak")
    Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (isProgressing) progressCount += 5;
            if (isProgressing && progressCount <= 90) progressBar.incrementProgressBy(5);
        }
    };

    /**
     * Looks up the device advertising id and stores it as ADVERTISING_ID. The Play services call
     * blocks and may not run on the main thread, which is why it sits in doInBackground, while the
     * store update happens in onPostExecute back on the main thread. checkVersion calls this after
     * writeDefaultData, so on a version change the ADVERTISING_ID entry already exists when the
     * update runs.
     */
    private void fetchAdvertisingId() {
        AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String adId = null;
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // Any of the three checked failures leaves adInfo null, so the task yields
                    // null instead of failing.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ignored) {
                    // no need to throw an exception
                }
                // getId can itself return null; either way a null result reaches onPostExecute.
                if (adInfo != null) adId = adInfo.getId();
                return adId;
            }

            @Override
            protected void onPostExecute(String result) {
                // Only a non-empty id is written, so a failed lookup keeps whatever id was stored
                // before.
                if (result != null && !result.equals("")) {
                    // Update the global advertising id
                    prefs.updateSystemValue("ADVERTISING_ID", result);
                }
            }
        };
        // Returns at once; onPostExecute is queued on the main thread, so it runs only after the
        // current onCreate has finished.
        async.execute();

    }

    /**
     * Decides whether defaults must be written by comparing the stored CURRENT_VERSION text with
     * the installed version code. The first two blocks create CURRENT_VERSION and
     * VERSION_FIRST_LAUNCH when missing or empty, so the equals call below has an entry to read.
     * When the stored version differs, VERSION_FIRST_LAUNCH is set to true and writeDefaultData
     * runs, which records the current code, so the next launch matches and only logs.
     * ConfigFetchTask and the advertising-id lookup start on every call, whether or not defaults
     * were written.
     */
    private void checkVersion() {
        // Check if current version entry is set
        if (prefs.getSystemValue("CURRENT_VERSION") == null ||
                prefs.getSystemValue("CURRENT_VERSION").length() <= 0) {
            // Add default entry for version
            PrefEntry version = new PrefEntry("CURRENT_VERSION", "", 1);
            prefs.saveSystemSetting(version);
        }
        // Check if version is first launch
        if (prefs.getSystemValue("VERSION_FIRST_LAUNCH") == null ||
                prefs.getSystemValue("VERSION_FIRST_LAUNCH").length() <= 0) {
            // Add default entry for first launch
            PrefEntry launch = new PrefEntry("VERSION_FIRST_LAUNCH", "true", 1);
            prefs.saveSystemSetting(launch);
        }
        // Turned into text with String.valueOf below, because the stored value is a string and is
        // compared with equals.
        int currentVersion = AppUtils.getVersionCode(this);
        if (!prefs.getSystemValue("CURRENT_VERSION").equals(String.valueOf(currentVersion))) {
            // Reset the application version first launch
            prefs.updateSystemValue("VERSION_FIRST_LAUNCH", "true");
            // Runs synchronously, so every default entry is saved before the tasks below are
            // started.
            writeDefaultData();
        } else AppUtils.logDebug("data writing is not required");
        new ConfigFetchTask(this).execute();
        // Fetch the advertising id
        fetchAdvertisingId();
    }

    /**
     * Stores the installed version code as CURRENT_VERSION, then gives each known setting a
     * default only when its stored value is null or empty, so values already present survive a
     * version change. An entry whose default is empty still fails that check on the next version
     * change and is saved again then. Every PrefEntry here is built from the key, the default text
     * and 1. The method ends by setting VERSION_FIRST_LAUNCH to false, so the true written by
     * checkVersion holds only while this method runs.
     */
    private void writeDefaultData() {
        AppUtils.logDebug("m writing default data");
        // Update current version in the preference
        prefs.updateSystemValue("CURRENT_VERSION", String.valueOf(AppUtils.getVersionCode(this)));
        if (prefs.getSystemValue("FB_NATIVE_AD_TOTAL_FETCH") == null ||
                prefs.getSystemValue("FB_NATIVE_AD_TOTAL_FETCH").length() <= 0) {
            PrefEntry fbAd = new PrefEntry("FB_NATIVE_AD_TOTAL_FETCH", "5", 1);
            prefs.saveSystemSetting(fbAd);
        }
        if (prefs.getSystemValue("COUNTRY") == null || prefs.getSystemValue("COUNTRY").length() <= 0) {
            PrefEntry country = new PrefEntry("COUNTRY", "", 1);
            prefs.saveSystemSetting(country);
        }

        if (prefs.getSystemValue("COUNTRY_ISO") == null || prefs.getSystemValue("COUNTRY_ISO").length() <= 0) {
            PrefEntry countryIso = new PrefEntry("COUNTRY_ISO", "", 1);
            prefs.saveSystemSetting(countryIso);
        }
        if (prefs.getSystemValue("ADVERTISING_ID") == null || prefs.getSystemValue("ADVERTISING_ID").length() <= 0) {
            PrefEntry advertisingId = new PrefEntry("ADVERTISING_ID", "", 1);
            prefs.saveSystemSetting(advertisingId);
        }

        if (prefs.getSystemValue("USERNAME") == null || prefs.getSystemValue("USERNAME").length() <= 0) {
            PrefEntry userName = new PrefEntry("USERNAME", "", 1);
            prefs.saveSystemSetting(userName);
        }

        if (prefs.getSystemValue("PASSCODE") == null || prefs.getSystemValue("PASSCODE").length() <= 0) {
            PrefEntry passcode = new PrefEntry("PASSCODE", "", 1);
            prefs.saveSystemSetting(passcode);
        }

        if (prefs.getSystemValue("NICKNAME") == null || prefs.getSystemValue("NICKNAME").length() <= 0) {
            PrefEntry userNick = new PrefEntry("NICKNAME", "", 1);
            prefs.saveSystemSetting(userNick);
        }

        if (prefs.getSystemValue("EMAIL") == null || prefs.getSystemValue("EMAIL").length() <= 0) {
            PrefEntry email = new PrefEntry("EMAIL", "", 1);
            prefs.saveSystemSetting(email);
        }

        if (prefs.getSystemValue("ACCOUNT_TYPE") == null || prefs.getSystemValue("ACCOUNT_TYPE").length() <= 0) {
            PrefEntry accType = new PrefEntry("ACCOUNT_TYPE", "", 1);
            prefs.saveSystemSetting(accType);
        }

        if (prefs.getSystemValue("AVATAR") == null || prefs.getSystemValue("AVATAR").length() <= 0) {
            PrefEntry avatar = new PrefEntry("AVATAR", "", 1);
            prefs.saveSystemSetting(avatar);
        }

        if (prefs.getSystemValue("PIN") == null || prefs.getSystemValue("PIN").length() <= 0) {
            PrefEntry pin = new PrefEntry("PIN", "", 1);
            prefs.saveSystemSetting(pin);
        }

        if (prefs.getSystemValue("IS_LOGGED_IN") == null || prefs.getSystemValue("IS_LOGGED_IN").length() <= 0) {
            PrefEntry isLogin = new PrefEntry("IS_LOGGED_IN", "", 1);
            prefs.saveSystemSetting(isLogin);
        }

        if (prefs.getSystemValue("UNCOVER_PRIVATE_WINDOW") == null || prefs.getSystemValue("UNCOVER_PRIVATE_WINDOW").length() <= 0) {
            PrefEntry uncover = new PrefEntry("UNCOVER_PRIVATE_WINDOW", "", 1);
            prefs.saveSystemSetting(uncover);
        }

        // The first four lock entries default to 1, while TAB_MANAGER_PIN_LOCK and
        // SETTINGS_PIN_LOCK default to 0; TabManagerActivity offers to set a PIN whenever
        // TAB_MANAGER_PIN_LOCK reads 0.
        if (prefs.getSystemValue("PERSONALIZE_PIN_LOCK") == null || prefs.getSystemValue("PERSONALIZE_PIN_LOCK").length() <= 0) {
            // Add default entry for lock
            PrefEntry lock = new PrefEntry("PERSONALIZE_PIN_LOCK", "1", 1);
            prefs.saveSystemSetting(lock);
        }

        if (prefs.getSystemValue("WINDOW_SETTINGS_PIN_LOCK") == null || prefs.getSystemValue("WINDOW_SETTINGS_PIN_LOCK").length() <= 0) {
            // Add default entry for lock
            PrefEntry lock = new PrefEntry("WINDOW_SETTINGS_PIN_LOCK", "1", 1);
            prefs.saveSystemSetting(lock);
        }

        if (prefs.getSystemValue("WINDOW_FAVORITE_PIN_LOCK") == null || prefs.getSystemValue("WINDOW_FAVORITE_PIN_LOCK").length() <= 0) {
            // Add default entry for lock
            PrefEntry lock = new PrefEntry("WINDOW_FAVORITE_PIN_LOCK", "1", 1);
            prefs.saveSystemSetting(lock);
        }

        if (prefs.getSystemValue("WINDOW_MY_PIN_LOCK") == null || prefs.getSystemValue("WINDOW_MY_PIN_LOCK").length() <= 0) {
            // Add default entry for lock
            PrefEntry lock = new PrefEntry("WINDOW_MY_PIN_LOCK", "1", 1);
            prefs.saveSystemSetting(lock);
        }

        if (prefs.getSystemValue("TAB_MANAGER_PIN_LOCK") == null || prefs.getSystemValue("TAB_MANAGER_PIN_LOCK").length() <= 0) {
            // Add default entry for lock
            PrefEntry lock = new PrefEntry("TAB_MANAGER_PIN_LOCK", "0", 1);
            prefs.saveSystemSetting(lock);
        }

        if (prefs.getSystemValue("SETTINGS_PIN_LOCK") == null || prefs.getSystemValue("SETTINGS_PIN_LOCK").length() <= 0) {
            // Add default entry for lock
            PrefEntry lock = new PrefEntry("SETTINGS_PIN_LOCK", "0", 1);
            prefs.saveSystemSetting(lock);
        }

        if (prefs.getSystemValue("WINDOW_CATEGORY_FETCH_ID") == null || prefs.getSystemValue("WINDOW_CATEGORY_FETCH_ID").length() <= 0) {
            PrefEntry categoryId = new PrefEntry("WINDOW_CATEGORY_FETCH_ID", "0", 1);
            prefs.saveSystemSetting(categoryId);
        }

        if (prefs.getSystemValue("USER_AGENT") == null || prefs.getSystemValue("USER_AGENT").length() <= 0) {
            // Add default entry for user agent
            PrefEntry userAgent = new PrefEntry("USER_AGENT", "", 1);
            prefs.saveSystemSetting(userAgent);
        }
        // Key spelled Window_First_RUN, unlike the upper-case keys around it; defaults to 1.
        if (prefs.getSystemValue("Window_First_RUN") == null || prefs.getSystemValue("Window_First_RUN").length() <= 0) {
            PrefEntry userAgent = new PrefEntry("Window_First_RUN", "1", 1);
            prefs.saveSystemSetting(userAgent);
        }
        if (prefs.getSystemValue("WINDOW_CATEGORY_LEVEL") == null || prefs.getSystemValue("WINDOW_CATEGORY_LEVEL").length() <= 0) {
            PrefEntry categoryLevel = new PrefEntry("WINDOW_CATEGORY_LEVEL", "", 1);
            prefs.saveSystemSetting(categoryLevel);
        }

        if (prefs.getSystemValue("LATITUDE") == null || prefs.getSystemValue("LATITUDE").length() <= 0) {
            PrefEntry lat = new PrefEntry("LATITUDE", "", 1);
            prefs.saveSystemSetting(lat);
        }

        if (prefs.getSystemValue("LONGITUDE") == null || prefs.getSystemValue("LONGITUDE").length() <= 0) {
            PrefEntry lon = new PrefEntry("LONGITUDE", "", 1);
            prefs.saveSystemSetting(lon);
        }
        if (prefs.getSystemValue("LOCATION") == null || prefs.getSystemValue("LOCATION").length() <= 0) {
            PrefEntry location = new PrefEntry("LOCATION", "", 1);
            prefs.saveSystemSetting(location);
        }

        if (prefs.getSystemValue("VERSION_CHECK_TIME") == null || prefs.getSystemValue("VERSION_CHECK_TIME").length() <= 0) {
            // Add default entry for version
            PrefEntry verCheckAt = new PrefEntry("VERSION_CHECK_TIME", "", 1);
            prefs.saveSystemSetting(verCheckAt);
        }

        if (prefs.getSystemValue("VERSION_CHECK_NEXT") == null || prefs.getSystemValue("VERSION_CHECK_NEXT").length() <= 0) {
            // Add default entry for version
            PrefEntry verCheckNext = new PrefEntry("VERSION_CHECK_NEXT", "", 1);
            prefs.saveSystemSetting(verCheckNext);
        }

        if (prefs.getSystemValue("VERSION_ACTION") == null || prefs.getSystemValue("VERSION_ACTION").length() <= 0) {
            // Add default entry for version
            PrefEntry verAction = new PrefEntry("VERSION_ACTION", "", 1);
            prefs.saveSystemSetting(verAction);
        }

        if (prefs.getSystemValue("VERSION_LATEST_CODE") == null || prefs.getSystemValue("VERSION_LATEST_CODE").length() <= 0) {
            // Add default entry for version
            PrefEntry verLatest = new PrefEntry("VERSION_LATEST_CODE", "", 1);
            prefs.saveSystemSetting(verLatest);
        }
        if (prefs.getSystemValue("PROMOCODE") == null || prefs.getSystemValue("PROMOCODE").length() <= 0) {
            PrefEntry promoID  = new PrefEntry("PROMOCODE", "", 1);
            prefs.saveSystemSetting(promoID);
        }
        if (prefs.getSystemValue("PROMOCODE_COUNTER") == null || prefs.getSystemValue("PROMOCODE_COUNTER").length() <= 0) {
            PrefEntry promoCounter = new PrefEntry("PROMOCODE_COUNTER", "", 1);
            prefs.saveSystemSetting(promoCounter);
        }
        if (prefs.getSystemValue("PROMOCODE_REQUIRED") == null || prefs.getSystemValue("PROMOCODE_REQUIRED").length() <= 0) {
            PrefEntry promoRequired = new PrefEntry("PROMOCODE_REQUIRED", "", 1);
            prefs.saveSystemSetting(promoRequired);
        }
        if (prefs.getSystemValue("PROMOCODE_HOST") == null || prefs.getSystemValue("PROMOCODE_HOST").length() <= 0) {
            PrefEntry promoHost = new PrefEntry("PROMOCODE_HOST", "", 1);
            prefs.saveSystemSetting(promoHost);
        }
        if (prefs.getSystemValue("BLAZE_URL") == null || prefs.getSystemValue("BLAZE_URL").length() <= 0) {
            PrefEntry blazeUrl = new PrefEntry("BLAZE_URL", "", 1);
            prefs.saveSystemSetting(blazeUrl);
        }
        // Port entries default to 0 while their host and credential entries default to empty.
        if (prefs.getSystemValue("BLAZE_PORT") == null || prefs.getSystemValue("BLAZE_PORT").length() <= 0) {
            PrefEntry blazePort = new PrefEntry("BLAZE_PORT", "0", 1);
            prefs.saveSystemSetting(blazePort);
        }
        if (prefs.getSystemValue("BLAZE_USER") == null || prefs.getSystemValue("BLAZE_USER").length() <= 0) {
            PrefEntry blazeUser = new PrefEntry("BLAZE_USER", "", 1);
            prefs.saveSystemSetting(blazeUser);
        }
        if (prefs.getSystemValue("BLAZE_PASSWORD") == null || prefs.getSystemValue("BLAZE_PASSWORD").length() <= 0) {
            PrefEntry blazePass = new PrefEntry("BLAZE_PASSWORD", "", 1);
            prefs.saveSystemSetting(blazePass);
        }
        if (prefs.getSystemValue("BLAZE_UPDATED_ON") == null || prefs.getSystemValue("BLAZE_UPDATED_ON").length() <= 0) {
            PrefEntry blazeUpdated = new PrefEntry("BLAZE_UPDATED_ON", "", 1);
            prefs.saveSystemSetting(blazeUpdated);
        }
        // Flags here store text such as false or 1, not typed values, so readers compare strings.
        if (prefs.getSystemValue("IS_PAGE_LOADING") == null || prefs.getSystemValue("IS_PAGE_LOADING").length() <= 0) {
            PrefEntry pageLoading = new PrefEntry("IS_PAGE_LOADING", "false", 1);
            prefs.saveSystemSetting(pageLoading);
        }
        if (prefs.getSystemValue("GHOSTMODE_PORT") == null || prefs.getSystemValue("GHOSTMODE_PORT").length() <= 0) {
            PrefEntry ghostModePort = new PrefEntry("GHOSTMODE_PORT", "0", 1);
            prefs.saveSystemSetting(ghostModePort);
        }
        if (prefs.getSystemValue("GHOSTMODE_PIPE") == null || prefs.getSystemValue("GHOSTMODE_PIPE").length() <= 0) {
            PrefEntry ghostModePipe = new PrefEntry("GHOSTMODE_PIPE", "false", 1);
            prefs.saveSystemSetting(ghostModePipe);
        }
        if (prefs.getSystemValue("GHOSTMODE_ENABLED") == null || prefs.getSystemValue("GHOSTMODE_ENABLED").length() <= 0) {
            PrefEntry ghostModeEnabled = new PrefEntry("GHOSTMODE_ENABLED", "false", 1);
            prefs.saveSystemSetting(ghostModeEnabled);
        }
        if (prefs.getSystemValue("GHOSTMODE_TYPE") == null || prefs.getSystemValue("GHOSTMODE_TYPE").length() <= 0) {
            PrefEntry ghostModeType = new PrefEntry("GHOSTMODE_TYPE", "false", 1);
            prefs.saveSystemSetting(ghostModeType);
        }
        if (prefs.getSystemValue("SAVE_GHOSTMODE_HISTORY") == null || prefs.getSystemValue("SAVE_GHOSTMODE_HISTORY").length() <= 0) {
            PrefEntry saveGhost = new PrefEntry("SAVE_GHOSTMODE_HISTORY", "1", 1);
            prefs.saveSystemSetting(saveGhost);
        }
        if (prefs.getSystemValue("SAVE_NORMALMODE_HISTORY") == null || prefs.getSystemValue("SAVE_NORMALMODE_HISTORY").length() <= 0) {
            PrefEntry saveNormal = new PrefEntry("SAVE_NORMALMODE_HISTORY", "1", 1);
            prefs.saveSystemSetting(saveNormal);
        }
        if (prefs.getSystemValue("RESTORE_GHOSTMODE_TAB") == null || prefs.getSystemValue("RESTORE_GHOSTMODE_TAB").length() <= 0) {
            PrefEntry restoreGhostTab = new PrefEntry("RESTORE_GHOSTMODE_TAB", "1", 1);
            prefs.saveSystemSetting(restoreGhostTab);
        }
        if (prefs.getSystemValue("RESTORE_NORMALMODE_TAB") == null || prefs.getSystemValue("RESTORE_NORMALMODE_TAB").length() <= 0) {
            PrefEntry restoreNormalTab = new PrefEntry("RESTORE_NORMALMODE_TAB", "1", 1);
            prefs.saveSystemSetting(restoreNormalTab);
        }
        if (prefs.getSystemValue("TOP_HEADLINES_FETCH") == null || prefs.getSystemValue("TOP_HEADLINES_FETCH").length() <= 0) {
            PrefEntry fetchTime = new PrefEntry("TOP_HEADLINES_FETCH", "", 1);
            prefs.saveSystemSetting(fetchTime);
        }
        if (prefs.getSystemValue("ADVANCE_ACTIVE") == null || prefs.getSystemValue("ADVANCE_ACTIVE").length() <= 0) {
            PrefEntry advanceActive = new PrefEntry("ADVANCE_ACTIVE", "0", 1);
            prefs.saveSystemSetting(advanceActive);
        }
        if (prefs.getSystemValue("ADVANCE_URL") == null || prefs.getSystemValue("ADVANCE_URL").length() <= 0) {
            PrefEntry advanceUrl = new PrefEntry("ADVANCE_URL", "", 1);
            prefs.saveSystemSetting(advanceUrl);
        }
        if (prefs.getSystemValue("ADVANCE_PORT") == null || prefs.getSystemValue("ADVANCE_PORT").length() <= 0) {
            PrefEntry advancePort = new PrefEntry("ADVANCE_PORT", "0", 1);
            prefs.saveSystemSetting(advancePort);
        }
        if (prefs.getSystemValue("ADVANCE_USER") == null || prefs.getSystemValue("ADVANCE_USER").length() <= 0) {
            PrefEntry advanceUser = new PrefEntry("ADVANCE_USER", "", 1);
            prefs.saveSystemSetting(advanceUser);
        }
        if (prefs.getSystemValue("ADVANCE_PASSWORD") == null || prefs.getSystemValue("ADVANCE_PASSWORD").length() <= 0) {
            PrefEntry advancePass = new PrefEntry("ADVANCE_PASSWORD", "", 1);
            prefs.saveSystemSetting(advancePass);
        }
        if (prefs.getSystemValue("ADVANCE_AUTHKEY") == null || prefs.getSystemValue("ADVANCE_AUTHKEY").length() <= 0) {
            PrefEntry advanceAuth = new PrefEntry("ADVANCE_AUTHKEY", "YOUR_ADVANCE_AUTHKEY", 1);
            prefs.saveSystemSetting(advanceAuth);
        }
        if (prefs.getSystemValue("ADVANCE_LOADURL") == null || prefs.getSystemValue("ADVANCE_LOADURL").length() <= 0) {
            PrefEntry advanceLoadUrl = new PrefEntry("ADVANCE_LOADURL", "default", 1);
            prefs.saveSystemSetting(advanceLoadUrl);
        }
        // The three suspension entries all default to 0.
        if (prefs.getSystemValue("SUSPENDED") == null || prefs.getSystemValue("SUSPENDED").length() <= 0) {
            PrefEntry suspend = new PrefEntry("SUSPENDED", "0", 1);
            prefs.saveSystemSetting(suspend);
        }
        if (prefs.getSystemValue("SUSPEND_TILL") == null || prefs.getSystemValue("SUSPEND_TILL").length() <= 0) {
            PrefEntry suspendTill = new PrefEntry("SUSPEND_TILL", "0", 1);
            prefs.saveSystemSetting(suspendTill);
        }
        if (prefs.getSystemValue("SUSPEND_FOR_HOURS") == null || prefs.getSystemValue("SUSPEND_FOR_HOURS").length() <= 0) {
            PrefEntry suspendForHours = new PrefEntry("SUSPEND_FOR_HOURS", "0", 1);
            prefs.saveSystemSetting(suspendForHours);
        }

        // Kept last so the flag turns false only after every default above is in place.
        prefs.updateSystemValue("VERSION_FIRST_LAUNCH", "false");
    }

    /**
     * Sets up a title-less full-screen window, opens the settings store, finds the progress bar
     * that onStart and progressHandler use, animates the logo, then runs checkVersion.
     * requestWindowFeature has to precede setContentView, and prefs has to be assigned before
     * checkVersion, which reads it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        prefs = new YagiDatabaseHelper(this);

        progressBar = findViewById(R.id.progress_bar);
        TextView progressMessage = findViewById(R.id.progress_message);

        // Load animation
        Animation translateLeftAnim = AnimationUtils.loadAnimation(this, R.anim.translate);
        Animation translateTopAnim = AnimationUtils.loadAnimation(this, R.anim.translate_top);
        Animation pulseAnim = AnimationUtils.loadAnimation(this, R.anim.pulse);

        // Header logo image
        ImageView iconLogo = findViewById(R.id.splash_logo);
        ImageView iconGhost = findViewById(R.id.splash_security);
        TextView appSlogan = findViewById(R.id.splash_slogan2);

        // reset rewinds the animation and clearAnimation drops any animation already on the view,
        // so the drop-in always plays from its start.
        translateTopAnim.reset();
        iconLogo.clearAnimation();
        iconLogo.startAnimation(translateTopAnim);

        checkVersion();
    }

    /**
     * Restarts the bar and its count from zero each time the activity becomes visible, and starts
     * a thread that posts one tick every 500 ms.
     */
    @Override
    public void onStart() {
        super.onStart();
        progressBar.setProgress(0);
        progressCount = 0;

        // Each pass sleeps 500 ms before posting, so 20 passes take about 10 seconds; isRunning is
        // checked before every pass, so the loop also stops early once it turns false.
        Thread background = new Thread(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; i < 20 && isRunning; i++) {
                        Thread.sleep(500);
                        // send message to update progress
                        progressHandler.sendMessage(progressHandler.obtainMessage());
                    }
                } catch (Throwable t) {
                    // just end the background thread
                }
            }
        });
        // Set before start so the new thread's first loop check sees true; set after start, the
        // thread could check first and end without a single tick.
        isRunning = true;
        background.start();

    }

    /**
     * Clears isRunning, so the ticking thread ends at its next check; onStart starts a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A pass already sleeping still posts its tick after waking, so one more tick can arrive
        // after onStop.
        isRunning = false;
    }
}
