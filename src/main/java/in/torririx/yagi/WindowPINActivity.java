/*
 * Shows a four-digit PIN keypad that runs in one of three modes, chosen by the pin_action extra.
 * In authenticate mode the entry is checked against the locally stored PIN, and then the activity
 * named by post_activity is opened. In configure mode a new PIN is asked for twice; in reset mode
 * the current PIN is asked for first, then the new one twice. Each mode attaches its own listener
 * to the keypad, and that listener steps through the entries by filling firstPin, secondPin and
 * thirdPin in turn. A confirmed new PIN is posted to the server and stored locally only on a "yes"
 * reply, while reset and email recovery restart this activity with a different pin_action.
 */
package in.torririx.yagi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.google.android.material.snackbar.Snackbar;

import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every way forward starts another activity and then finishes this one, so the PIN screen is not
 * left on the back stack behind its target.
 */
public class WindowPINActivity extends AppCompatActivity {

    static {
        // Enables AppCompat's support for vector drawables referenced by resource id,
        // process-wide, before any instance exists, so drawables set by id such as the pencil
        // icons in onCreate may be vectors on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private PinLockView pinLockView;
    private IndicatorDots indicatorDots;
    /**
     * One listener per mode; onCreate attaches at most one of them, and with no matching
     * pin_action none is attached at all.
     */
    private PinLockListener resetListener;
    private PinLockListener configureListener;
    private PinLockListener authListener;

    /**
     * Simple class name of the screen to open after a correct PIN, read from the post_activity
     * extra; null or a name not listed in authListener leaves this screen in place after a match.
     */
    private String postActivity;

    private TextView messageView;
    private TextView resetPinView;
    private TextView recoverPinEmailView;

    /**
     * Entry slots filled in order: in reset mode firstPin is the current PIN, secondPin the new
     * one and thirdPin its confirmation, while configure mode uses only secondPin and thirdPin. An
     * empty string marks a slot as open, so onCreate must set the slots a mode reads to "" first,
     * since calling equals on a null slot throws.
     */
    private String firstPin;
    private String secondPin;
    private String thirdPin;
    /**
     * Store for system values such as PIN, USERNAME, SUSPENDED and FB_INTERSTITIAL_STOP_TILL; it
     * is created in onCreate, so every listener depends on that having run.
     */
    private YagiDatabaseHelper prefs;
    private WindowActivity parentWindow;


    /**
     * Builds all three listeners up front; they only touch prefs, pinLockView and messageView when
     * an entry completes, which happens after onCreate has assigned those fields.
     */
    public WindowPINActivity() {
        List<String> pinArray = new ArrayList<>();
        authListener = new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                // The stored PIN is compared as a string with the four digits entered; on a match
                // the next screen is chosen by comparing postActivity with each known class name.
                if(prefs.getSystemValue("PIN").equals(pin)){
                    if(postActivity != null){
                        if(postActivity.equals("WindowPersonalizeActivity")){
                            openPersonalize();
                        }else if(postActivity.equals("WindowActivity")){
                            // WindowActivity is the only target that also changes stored state:
                            // UNCOVER_PRIVATE_WINDOW is set to "1" before the toast and the
                            // switch.
                            prefs.updateSystemValue("UNCOVER_PRIVATE_WINDOW",1+"");
                            Toast.makeText(getApplicationContext(),getString(R.string.private_window_uncover_message),Toast.LENGTH_LONG).show();
                            openWindow();
                        }else if(postActivity.equals("WindowSettingsActivity")){
                            openWindowSettings();
                        }else if(postActivity.equals("WindowFavoriteActivity")){
                            openFavorites();
                        }else if(postActivity.equals("WindowMyActivity"))
                        {
                            openMyWindow();
                        }else if(postActivity.equals("TabManagerActivity"))
                        {
                            openTabManager();
                        }else if(postActivity.equals("SettingsActivity"))
                        {
                            openSettings();
                        }
                    }
                }else{
                    // A wrong PIN clears the dots and keeps the same listener, so the user simply
                    // tries again; no attempt count is kept.
                    pinLockView.resetPinLockView();
                    messageView.setText(getString(R.string.enter_pin));
                    Snackbar.make(pinLockView, "PIN didn't match. Please try again.", 4000).show();
                }
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
            }

            @Override
            public void onEmpty() {
            }
        };
        configureListener = new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                // The first completed entry becomes the new PIN and the second its confirmation;
                // the keypad is cleared in between so the same view takes both.
                if(secondPin.equals("")){
                    secondPin = pin;
                    pinLockView.resetPinLockView();
                    messageView.setText(getString(R.string.confirm_new_pin));
                }else{
                    // Once thirdPin is filled, further completions are ignored until
                    // confirmPinChange or savePinOnServer reopens the slots.
                    if(thirdPin.equals("")) {
                        thirdPin = pin;
                        confirmPinChange(secondPin,thirdPin);
                    }
                }
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
            }

            @Override
            public void onEmpty() {
            }
        };
        resetListener = new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                // Three entries arrive in sequence: current PIN, new PIN, confirmation. The
                // current PIN is checked only after all three are in, so a wrong current PIN is
                // reported only after the new PIN has been typed twice.
                if(firstPin.equals("")){
                    firstPin = pin;
                    pinLockView.resetPinLockView();
                    messageView.setText(getString(R.string.enter_new_pin));
                }else{
                    if(secondPin.equals("")){
                        secondPin = pin;
                        pinLockView.resetPinLockView();
                        messageView.setText(getString(R.string.confirm_new_pin));
                    }else{
                        if(thirdPin.equals("")){
                            thirdPin = pin;
                            // Example: with stored PIN 1234 and entries 1111, 5678, 5678, the
                            // mismatch on 1111 clears all three slots and the flow starts over at
                            // the current PIN.
                            if(!prefs.getSystemValue("PIN").equals(firstPin)){
                                firstPin = "";
                                secondPin = "";
                                thirdPin = "";
                                pinLockView.resetPinLockView();
                                messageView.setText(getString(R.string.enter_current_pin));
                                Snackbar.make(pinLockView, "Your current PIN didn't match. Please try again", 4000).show();
                            }else{
                                confirmCurrentPinChange(secondPin,thirdPin,firstPin);
                            }
                            AppUtils.logDebug(" PIN");
                        }
                    }
                }
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
            }

            @Override
            public void onEmpty() {
            }
        };
    }


    /**
     * Like the other open helpers, it finishes this activity after starting the target, so Back
     * from the target does not return to the PIN screen.
     */
    private void openFavorites() {
        Intent intent = new Intent(this,WindowFavoriteActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Used by configure mode. When both entries match, a non-cancelable progress dialog blocks
     * input until the save reply or error dismisses it; on a mismatch every slot is cleared and
     * entry restarts at the new-PIN step.
     */
    private void confirmPinChange(String newPin, String confirmPin){
        if(newPin.equals(confirmPin)){
            AppUtils.logDebug("pin upate");
            pinLockView.resetPinLockView();
            messageView.setText(getString(R.string.pin_updating));
            final ProgressDialog progressDialog = new ProgressDialog(this,
                    R.style.Theme_AppCompat_DayNight_Dialog_MinWidth);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Updating PIN...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            //now update pin on server
            savePinOnServer(newPin,progressDialog);
        }else{
            secondPin = "";
            thirdPin = "";
            firstPin = "";
            pinLockView.resetPinLockView();
            messageView.setText(getString(R.string.enter_new_pin));
            Snackbar.make(pinLockView, "PIN didn't match. Please try again.", 4000).show();
        }
    }

    /**
     * Reset-mode counterpart of confirmPinChange, reached only after the current PIN has matched.
     * A mismatch between the new PIN and its confirmation sends the user all the way back to
     * entering the current PIN.
     */
    private void confirmCurrentPinChange(String newPin,String confirmPin,String currentPin){
        if(newPin.equals(confirmPin)){
            AppUtils.logDebug("pin upate");
            pinLockView.resetPinLockView();
            messageView.setText(getString(R.string.pin_updating));
            final ProgressDialog progressDialog = new ProgressDialog(this,
                    R.style.Theme_AppCompat_DayNight_Dialog_MinWidth);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Updating PIN...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            //now update pin on server
            savePinOnServer(newPin,progressDialog);
        }else{
            firstPin = "";
            secondPin = "";
            thirdPin = "";
            pinLockView.resetPinLockView();
            messageView.setText(getString(R.string.enter_current_pin));
            Snackbar.make(pinLockView, "PIN didn't match. Please try again.", 4000).show();
        }
    }
    private void openMyWindow(){
        Intent intent = new Intent(this,WindowMyActivity.class);
        startActivity(intent);
        finish();
    }

    private void openPersonalize(){
        Intent intent = new Intent(this,WindowPersonalizeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Posts a recoverpinbyemail request and expects a JSON array whose first object holds status
     * and data. On "yes" the data text is shown and the activity restarts in authenticate mode
     * targeting WindowActivity. Any other status, a parse failure or a network error only
     * dismisses the dialog and shows an error.
     */
    private void recoverPinByEmail(ProgressDialog progressDialog){
        RequestQueue requestQueue = AppUtils.getRequestQueue(this);
        String URL = AppUtils.baseUrl+"personalizewindow";
        Request<String> stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject = (JSONObject)jsonArray.get(0);
                            progressDialog.dismiss();
                            if(jsonObject.getString("status").equals("yes")){
                                Toast.makeText(getApplicationContext(),jsonObject.getString("data"),Toast.LENGTH_LONG).show();
                                Snackbar.make(pinLockView, jsonObject.getString("data"), 4000).show();
                                // Reuses this activity's own intent with replaced extras; finish
                                // followed by startActivity creates a fresh instance whose
                                // onCreate reads the new pin_action.
                                Intent intent= getIntent();
                                intent.putExtra("pin_action","authenticate");
                                intent.putExtra("post_activity","WindowActivity");
                                finish();
                                startActivity(intent);
                            }else{
                                Snackbar.make(pinLockView, "Oops! An error occurred", 4000).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Snackbar.make(pinLockView, "Oops! An error occurred", 4000).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Snackbar.make(pinLockView, "Oops! An error occurred. Please try again later.", 3000).show();
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("action","recoverpinbyemail");

                // The user name is added only when MainActivity reports a login; otherwise the
                // request carries just device, version and action.
                if(MainActivity.instance.isLoggedIn())
                    params.put("user", prefs.getSystemValue("USERNAME"));
                return params;
            }
        };
        //for timeout exception
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            } });
        requestQueue.add(stringRequest);
    }

    /**
     * Restarts this activity with pin_action set to reset; post_activity stays in the intent, but
     * the reset flow never reads it and always ends in WindowActivity.
     */
    private void resetPin(){
        Intent intent = getIntent();
        intent.putExtra("pin_action","reset");
        finish();
        startActivity(intent);
    }

    /**
     * Posts the new PIN with action setpin. Only a "yes" reply writes it to prefs under PIN and
     * opens WindowActivity, so the local PIN is unchanged whenever the server refuses or cannot be
     * reached.
     */
    private void savePinOnServer(String pin,ProgressDialog progressDialog){
        // The PINs entered are handed over in pin; after a failed save the keypad takes new ones.
        secondPin = "";
        // firstPin is kept, so in reset mode a retry after a failed save starts at the new PIN,
        // and the kept current PIN is checked against the stored one again on the third entry.
        thirdPin = "";
        RequestQueue requestQueue = AppUtils.getRequestQueue(this);
        String URL = AppUtils.baseUrl+"personalizewindow";
        Request<String> stringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject = (JSONObject)jsonArray.get(0);
                            progressDialog.dismiss();
                            if(jsonObject.getString("status").equals("yes")){
                                //pin update successful
                                prefs.updateSystemValue("PIN",pin);
                                openWindow();
                            }else{
                                // The prompt returns to the new-PIN step, matching the slots
                                // cleared before the request was sent.
                                messageView.setText(getString(R.string.enter_new_pin));
                                Snackbar.make(pinLockView, "Oops! An error occurred", 4000).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            messageView.setText(getString(R.string.enter_new_pin));
                            Snackbar.make(pinLockView, "Oops! An error occurred", 4000).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        messageView.setText(getString(R.string.enter_new_pin));
                        Snackbar.make(pinLockView, "Oops! An error occurred. Please try again later.", 3000).show();
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("action","setpin");
                params.put("pin",pin);

                if(MainActivity.instance.isLoggedIn())
                    params.put("user", prefs.getSystemValue("USERNAME"));
                return params;
            }
        };
        //for timeout exception
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            } });
        requestQueue.add(stringRequest);
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        finish();
    }

    private void openWindowSettings() {
        Intent intent = new Intent(this, WindowSettingsActivity.class);
        startActivity(intent);
        finish();
    }

    private void openTabManager() {
        Intent intent = new Intent(this, TabManagerActivity.class);
        startActivity(intent);
        finish();
    }

    private void openWindow() {
        Intent intent = new Intent(this, WindowActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Back always opens WindowActivity and finishes, rather than returning to whatever started
     * this screen.
     */
    @Override
    public void onBackPressed() {
        openWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title must be removed before setContentView; the fullscreen flag hides the status
        // bar while the keypad is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_window_pin);
        prefs = new YagiDatabaseHelper(this);
        //show keypad
        messageView = findViewById(R.id.window_pin_msg);
        resetPinView = findViewById(R.id.window_reset_pin);
        recoverPinEmailView = findViewById(R.id.window_recover_pin_email);

        pinLockView = findViewById(R.id.pin_lock_view);
        indicatorDots = findViewById(R.id.indicator_dots);
        // The dots follow each digit typed; with the length set to 4 below, a listener's
        // onComplete fires after the fourth digit.
        pinLockView.attachIndicatorDots(indicatorDots);

        resetPinView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_pencil, 0, 0, 0);
        recoverPinEmailView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_pencil, 0, 0, 0);


        pinLockView.setPinLength(4);
        pinLockView.setTextColor(ContextCompat.getColor(this, R.color.white));
        indicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FILL_WITH_ANIMATION);

        // pin_action selects the mode and post_activity the authenticate target; either extra may
        // be missing and arrive as null.
        final Intent intent = getIntent();
        String pinAction = intent.getStringExtra("pin_action");
        postActivity = intent.getStringExtra("post_activity");

        final MainActivity mainActivity = MainActivity.instance;
        parentWindow = WindowActivity.instance;

        resetPinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPin();
            }
        });

        recoverPinEmailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ProgressDialog progressDialog = new ProgressDialog(WindowPINActivity.this,
                        R.style.Theme_AppCompat_DayNight_Dialog_MinWidth);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                recoverPinByEmail(progressDialog);
            }
        });

        // With no pin_action, or an unrecognised one, no listener is attached and both links keep
        // their layout visibility.
        if(pinAction != null){
            if(pinAction.equals("authenticate")) {
                pinLockView.setPinLockListener(authListener);
                resetPinView.setVisibility(View.VISIBLE);
                recoverPinEmailView.setVisibility(View.GONE);

                // Times here are in seconds. If SUSPENDED is "0" and the stored stop time has
                // passed, the value is reset to 0; a stored 500 at current time 900 becomes 0,
                // while 1200 would be kept.
                long currentTime = System.currentTimeMillis() / 1000;
                long stopInterstitialTill = Long.parseLong(
                        prefs.getSystemValue("FB_INTERSTITIAL_STOP_TILL"));
                if (prefs.getSystemValue("SUSPENDED").equals("0") &&
                        currentTime > stopInterstitialTill) {
                    //show ads again
                    prefs.updateSystemValue("FB_INTERSTITIAL_STOP_TILL", 0 + "");
                }
            }else if(pinAction.equals("configure")){
                // Only secondPin and thirdPin are prepared here; firstPin stays null, and
                // configureListener never reads it.
                secondPin = "";
                thirdPin = "";
                resetPinView.setVisibility(View.GONE);
                recoverPinEmailView.setVisibility(View.GONE);
                messageView.setText(getString(R.string.enter_new_pin));
                pinLockView.setPinLockListener(configureListener);
            }else if(pinAction.equals("reset")){
                // All three slots are opened because resetListener reads firstPin first; the email
                // recovery link is offered only in this mode.
                firstPin = "";
                secondPin = "";
                thirdPin = "";
                resetPinView.setVisibility(View.GONE);
                recoverPinEmailView.setVisibility(View.VISIBLE);
                messageView.setText(getString(R.string.enter_current_pin));

                pinLockView.setPinLockListener(resetListener);
            }
        }
    }

    //initiate and configure menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means the inflated window_menu is not displayed on this screen.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.window_menu, menu);

        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only forwards to super without calling setIntent, so getIntent keeps the intent that
        // created this instance; mode changes go through a restart instead.
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        invalidateOptionsMenu();
        return super.onPrepareOptionsMenu(menu);
    }
}
