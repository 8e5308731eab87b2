/*
 * Shows the signed-in user's profile (avatar, nickname, username, email, account type) and four
 * pin-lock switches, all read from YagiDatabaseHelper system values. onCreate binds the views,
 * fills them from stored values and wires the listeners. Nickname edits are sent to the server
 * through requestProfileUpdate, and the stored NICKNAME is replaced only when the server reports
 * success. Each pin switch writes its "1" or "0" flag straight back to the store. Leaving the
 * screen by the back key or the toolbar icon always starts WindowActivity again.
 */
package in.torririx.yagi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;

import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindowSettingsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ImageView avatarImage;
    private ImageView avatarEditIcon;
    private ImageView nicknameEditButton;
    private ImageView nicknameDoneButton;
    private TextView accountTypeText;
    private TextView nicknameText;
    private TextView emailText;
    private TextView usernameText;
    private EditText nicknameInput;
    private RelativeLayout avatarBox;
    /**
     * Taken from WindowActivity.instance in onCreate and read only when request parameters are
     * built, to decide whether the stored USERNAME is sent.
     */
    private WindowActivity windowActivity;
    private YagiDatabaseHelper preferences;
    private Switch personalizePinSwitch;
    private Switch myPinSwitch;
    private Switch settingsPinSwitch;
    private Switch favoritePinSwitch;

    /**
     * Only the exact string "1" turns a switch on; "0", an empty string or any other value leaves
     * it off. Listeners are attached later in onCreate, so these setChecked calls write nothing
     * back to the store.
     */
    private void initViews(){
        toolbar = findViewById(R.id.toolbar);
        avatarBox = findViewById(R.id.window_avatar_box);
        RelativeLayout nicknameBox = findViewById(R.id.window_nickname_box);
        avatarImage = findViewById(R.id.window_avatar);
        avatarEditIcon = findViewById(R.id.window_avatar_edit);
        nicknameText = findViewById(R.id.window_nickname);
        emailText =  findViewById(R.id.window_email);
        accountTypeText = findViewById(R.id.window_account_type);
        usernameText =  findViewById(R.id.window_username);
        nicknameInput =  findViewById(R.id.window_nickname_input);
        nicknameEditButton = findViewById(R.id.window_nickname_edit);
        nicknameDoneButton =  findViewById(R.id.window_nickname_edit_done);
        personalizePinSwitch  =  findViewById(R.id.window_personalize_pin_switch);
        myPinSwitch  =  findViewById(R.id.window_my_pin_switch);
        settingsPinSwitch  =  findViewById(R.id.window_settings_pin_switch);
        favoritePinSwitch  =  findViewById(R.id.window_favorite_pin_switch);

        if(preferences.getSystemValue("PERSONALIZE_PIN_LOCK").equals("1")){
            personalizePinSwitch.setChecked(true);
        } else {
            personalizePinSwitch.setChecked(false);
        }

        if(preferences.getSystemValue("WINDOW_MY_PIN_LOCK").equals("1")){
            myPinSwitch.setChecked(true);
        } else {
            myPinSwitch.setChecked(false);
        }

        if(preferences.getSystemValue("WINDOW_FAVORITE_PIN_LOCK").equals("1")){
            favoritePinSwitch.setChecked(true);
        } else {
            favoritePinSwitch.setChecked(false);
        }

        if(preferences.getSystemValue("WINDOW_SETTINGS_PIN_LOCK").equals("1")){
            settingsPinSwitch.setChecked(true);
        } else {
            settingsPinSwitch.setChecked(false);
        }

    }

    /**
     * Returning false keeps the toolbar from showing an options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts a form request to the profile endpoint. action selects the operation, and nickname is
     * sent only for "setnickname"; the caller has already URL-encoded it.
     */
    private void requestProfileUpdate(final String nickname, final String action){
        RequestQueue requestQueue = AppUtils.getRequestQueue(this);
        String api_url = AppUtils.baseUrl + "profile";
        StringRequest stringRequest =  new StringRequest(Request.Method.POST, api_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The body must be a JSON array whose first object holds status and data. A
                    // malformed body, an empty array or a missing key ends in the catch with no
                    // message to the user.
                    JSONArray responsesarray = new JSONArray(response);
                    JSONObject c = (JSONObject) responsesarray.get(0);
                    AppUtils.logDebug(responsesarray.toString());
                    if(c.getString("status").equals("yes")){
                        if(action.equals("setnickname")){
                            // The server's data value becomes the stored NICKNAME, not the locally
                            // typed text; later reads URL-decode it before showing it.
                            preferences.updateSystemValue("NICKNAME",c.getString("data"));
                            Snackbar.make(toolbar, "Your nickname updated successfully", 3000).show();
                        }
                    } else {
                        Snackbar.make(toolbar, "Oops! An error occurred", 3000).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Snackbar.make(toolbar, "Oops! An error occurred", 3000).show();
            }
        }){
            // Volley calls this when the request is sent, so the login check and USERNAME are read
            // at send time, not when the request is built.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("device", AppUtils.getDeviceId(getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(getApplicationContext())));
                params.put("action", action);
                if(action.equals("setnickname")) {
                    params.put("nickname", nickname);
                }
                if(windowActivity.isLoggedIn()) {
                    params.put("user", preferences.getSystemValue("USERNAME"));
                }
                return params;
            }
        };

        // Ten-second timeout and zero retries. retry rethrows the error at once, so a timeout or
        // failure reaches the error listener after a single attempt.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error)
                    throws VolleyError {
                throw error;
            }

        });
        requestQueue.add(stringRequest);
    }

    /**
     * Starts WindowActivity and finishes this one, so the back key and the toolbar navigation icon
     * both leave through a new WindowActivity instead of just popping the stack.
     */
    private void returnToWindow(){
        Intent intent = new Intent(WindowSettingsActivity.this, WindowActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        returnToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_window_settings);

        preferences = new YagiDatabaseHelper(this);

        // Must follow the preferences assignment, because initViews reads the stored pin flags.
        initViews();

        toolbar.setTitle(getString(R.string.settings));
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        // Must be set before any nickname request is sent, since getParams calls isLoggedIn on it.
        windowActivity = WindowActivity.instance;

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToWindow();
            }
        });

        avatarBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        avatarEditIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(toolbar, "Feature currently not available for your account.", 3000).show();
            }
        });

        try{
            // The stored nickname passes through AppUtils.escapeStrayPercentAndPlus, then
            // URLDecoder, then Html.fromHtml; toString drops any styling. On any exception the
            // label keeps its layout text.
            nicknameText.setText(Html.fromHtml(URLDecoder.decode(AppUtils.escapeStrayPercentAndPlus(preferences.getSystemValue("NICKNAME")), "utf-8")).toString());
        } catch (Exception ig){

        }

        usernameText.setText(preferences.getSystemValue("USERNAME"));
        emailText.setText(preferences.getSystemValue("EMAIL"));

        String accountTypeString = preferences.getSystemValue("ACCOUNT_TYPE");
        // The empty check protects substring(0, 1), which would throw on an empty string;
        // "premium" becomes "Premium".
        if(!accountTypeString.equals("")){
            String capitalized = accountTypeString.substring(0, 1).toUpperCase() + accountTypeString.substring(1);
            accountTypeText.setText(capitalized);
        }

        // Swaps the label for the input and refills the input from the stored value, not from the
        // label. It then puts the cursor after the last character and asks for the soft keyboard.
        // SHOW_IMPLICIT is only a hint, so the keyboard may not appear.
        nicknameEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nicknameEditButton.setVisibility(View.GONE);
                nicknameText.setVisibility(View.GONE);

                try{
                    nicknameInput.setText(Html.fromHtml(URLDecoder.decode(AppUtils.escapeStrayPercentAndPlus(preferences.getSystemValue("NICKNAME")), "utf-8")).toString());
                } catch (Exception ig){

                }

                nicknameInput.setVisibility(View.VISIBLE);
                int pos = nicknameInput.getText().length();

                if(pos>0){
                    nicknameInput.setSelection(pos);
                }

                nicknameInput.requestFocus();

                nicknameDoneButton.setVisibility(View.VISIBLE);

                InputMethodManager imgr = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(nicknameInput, InputMethodManager.SHOW_IMPLICIT);

                AppUtils.logDebug("rename");
            }
        });

        nicknameDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String nickname = nicknameInput.getText().toString().trim();

                // Length is checked after trimming, so "  ab " is rejected as two characters; the
                // length test already covers the empty case.
                if(nickname.isEmpty() || nickname.length()<3){
                    Snackbar.make(toolbar, "Nickname should be at least 3 characters long", 3000).show();
                    return;
                }

                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nicknameInput.getWindowToken(), 0);
                nicknameDoneButton.setVisibility(View.GONE);
                nicknameInput.setVisibility(View.GONE);
                // The label changes before the server answers and is not rolled back if the
                // request fails.
                nicknameText.setText(nicknameInput.getText().toString());
                nicknameText.setVisibility(View.VISIBLE);
                nicknameEditButton.setVisibility(View.VISIBLE);

                String encodedname = "";
                try{
                    // URLEncoder turns spaces into plus signs; replacing them gives "Ann%20Lee"
                    // for "Ann Lee". If encoding throws, an empty string is sent.
                    encodedname = URLEncoder.encode(nickname, "utf-8").replace("+", "%20");
                } catch (Exception ig){

                }
                requestProfileUpdate(encodedname, "setnickname");
            }
        });

        try{
            // A new ObjectKey from the current time makes each load's cache key unique, so Glide
            // fetches the avatar again instead of reusing a cached bitmap.
            Glide.with(this).asBitmap().load(preferences.getSystemValue("AVATAR")).signature(new ObjectKey(System.currentTimeMillis())).centerCrop().into(new BitmapImageViewTarget(avatarImage) {
                @Override
                protected void setResource(Bitmap resource) {
                    // Replaces Glide's usual bitmap assignment with a circular drawable, so the
                    // centre-cropped image is clipped to a circle.
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    avatarImage.setImageDrawable(circularBitmapDrawable);
                }
            });
        } catch (Exception ig){

        }

        // Each switch writes "1" or "0" to its own key the moment it changes, with no
        // confirmation; initViews reads the same keys on the next visit.
        personalizePinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    preferences.updateSystemValue("PERSONALIZE_PIN_LOCK", "1");
                } else {
                    preferences.updateSystemValue("PERSONALIZE_PIN_LOCK", "0");
                }
            }
        });

        settingsPinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    preferences.updateSystemValue("WINDOW_SETTINGS_PIN_LOCK", "1");
                } else {
                    preferences.updateSystemValue("WINDOW_SETTINGS_PIN_LOCK", "0");
                }
            }
        });

        favoritePinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    preferences.updateSystemValue("WINDOW_FAVORITE_PIN_LOCK", "1");
                } else {
                    preferences.updateSystemValue("WINDOW_FAVORITE_PIN_LOCK", "0");
                }
            }
        });

        myPinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    preferences.updateSystemValue("WINDOW_MY_PIN_LOCK", "1");
                } else {
                    preferences.updateSystemValue("WINDOW_MY_PIN_LOCK", "0");
                }
            }
        });
    }

}
