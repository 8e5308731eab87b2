/*
 * Control runs from the login button through validateFields to onLogin, which shows a dialog the
 * user cannot cancel and schedules login. login posts the form with a single 10-second attempt.
 * Its listeners dismiss the dialog on every path; on success storeUser runs before goToWindow, so
 * WindowActivity starts with the profile already stored. Network and parse failures only close the
 * dialog, leaving the user on this screen to try again.
 */
package in.torririx.yagi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.snackbar.Snackbar;

import in.torririx.yagi.h0.NativeSlot;
import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Window login screen: posts the username and password to the "login" endpoint. On success the
 * profile, the PIN and the user's categories are stored, IS_LOGGED_IN becomes "1" and
 * WindowActivity opens; otherwise the server's message is shown. "Forgot password?" leads to
 * PasswordActivity.
 */
public class SignInActivity extends AppCompatActivity {

    /**
     * Bound once in onCreate; validateFields and onLogin read their text, and _loginButton also
     * anchors the refusal Snackbar.
     */
    EditText _usernameText;
    EditText _passwordText;
    Button _loginButton;
    TextView _forgotPasswordLink;

    /**
     * Local database helper holding the system values and the category table that storeUser
     * writes.
     */
    private YagiDatabaseHelper prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        // Created before the listeners are attached, so storeUser always finds it set.
        prefs = new YagiDatabaseHelper(this);

        _usernameText = findViewById(R.id.input_username);
        _passwordText = findViewById(R.id.input_password);
        _loginButton = findViewById(R.id.btn_login);
        _forgotPasswordLink = findViewById(R.id.link_forgot_password);

        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogin();
            }
        });

        _forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPasswordReset();
            }
        });
    }

    /**
     * The reply must be a JSON array whose first element has "status" and "message"; on "yes" it
     * also has "data" with the profile and the user's categories.
     */
    private void login(String user, String password, ProgressDialog progressDialog) {
        // Volley runs the request off the main thread and calls both listeners back on it, so they
        // can touch views directly.
        RequestQueue queue = AppUtils.getRequestQueue(SignInActivity.this);
        String url = AppUtils.baseUrl + "login";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            // Only the first element is read; an empty array throws JSONException,
                            // handled below.
                            JSONObject obj = (JSONObject) jsonArray.get(0);

                            // Dismissed before branching so both outcomes leave the screen usable.
                            progressDialog.dismiss();
                            if (obj.getString("status").equals("yes")) {
                                // storeUser runs before the toast and navigation; a missing field
                                // in data throws into the catch below, so values already written
                                // stay but IS_LOGGED_IN is not set and the user stays here.
                                storeUser(new JSONObject(obj.getString("data")));
                                Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                                goToWindow();
                            } else {
                                // The server's refusal message, shown for 4000 ms.
                                Snackbar.make(_loginButton, obj.getString("message"), 4000).show();
                            }

                        } catch (JSONException e) {
                            // Malformed reply: logged and the dialog closed, with nothing shown to
                            // the user.
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }


                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeout or HTTP failure: the dialog closes and the fields keep their text for
                // another try.
                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("device", AppUtils.getDeviceId(SignInActivity.this.getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(SignInActivity.this.getApplicationContext())));
                // user and password are the values captured in onLogin, not read again from the
                // fields.
                params.put("user", user);
                params.put("password", password);

                return params;
            }

        };
        // One attempt with a 10 s timeout: retry rethrows the error, so Volley gives up at once
        // and calls the error listener.
        RetryPolicy policy = new RetryPolicy() {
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
            }
        };
        stringRequest.setRetryPolicy(policy);
        queue.add(stringRequest);
    }

    /**
     * The nickname is stored as the server sends it (URL-encoded); readers decode it for display.
     * The category table is replaced by the user's categories, which the feed's chips read.
     * IS_LOGGED_IN is written last, once the profile is in place.
     */
    private void storeUser(JSONObject data) throws JSONException {
        // Each value overwrites its system key; username through avatar must all be in data or
        // getString throws.
        prefs.updateSystemValue("USERNAME", data.getString("username"));
        prefs.updateSystemValue("NICKNAME", data.getString("nickname"));
        prefs.updateSystemValue("EMAIL", data.getString("email"));
        prefs.updateSystemValue("ACCOUNT_TYPE", data.getString("account_type"));
        prefs.updateSystemValue("AVATAR", data.getString("avatar"));
        // PIN is optional; without it any PIN already stored is kept.
        if (data.has("pin"))
            prefs.updateSystemValue("PIN", data.getString("pin"));

        // Every stored category is removed first so the table ends up holding exactly the server's
        // list; getRating supplies the id that deleteWindowCategory takes, and "both" is passed to
        // the helper as it is.
        ArrayList<NativeSlot> storedCategories = prefs.getWindowCategories("both");
        for (int i = 0; i < storedCategories.size(); i++) {
            prefs.deleteWindowCategory(storedCategories.get(i).getRating());
        }
        // categories arrives as a string and is parsed into an array; an empty array leaves the
        // table empty.
        JSONArray categories = new JSONArray(data.getString("categories"));
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = (JSONObject) categories.get(i);
            prefs.insertWindowCategory(category.getInt("id"), category.getString("name"),
                    category.getString("description"), category.getString("avatar"),
                    category.getString("poster"), category.getString("level"),
                    category.getInt("followers"), category.getInt("priority"));
        }

        // Written last so a failure above never leaves the app marked logged in.
        prefs.updateSystemValue("IS_LOGGED_IN", "1");
    }

    private void goToPasswordReset() {
        startActivity(new Intent(getApplicationContext(), PasswordActivity.class));
        // finish drops this screen from the back stack, so Back from the reset screen does not
        // return here.
        finish();
        // Called right after startActivity so this pair of animations applies to the transition
        // just started.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void goToWindow() {
        Intent intent = new Intent(this, WindowActivity.class);
        startActivity(intent);
        // Finished so Back from WindowActivity does not return to the login form.
        finish();
    }

    /**
     * Same pattern as PasswordActivity: validate, show the blocking dialog, capture the field
     * values, then post the request 100 ms later on the main thread.
     */
    public void onLogin() {
        if (!validateFields()) {
            return;
        }

        // Not cancelable, so a second request cannot be started while one is running; only login's
        // listeners close it.
        final ProgressDialog progressDialog = new ProgressDialog(SignInActivity.this,
                R.style.Theme_AppCompat_DayNight_Dialog_MinWidth);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Captured now so login sends what was validated, even if the fields change during the 100
        // ms wait.
        final String user = _usernameText.getText().toString();
        final String password = _passwordText.getText().toString();

        // Handler() binds to the current thread's looper, the main thread here, so login runs
        // there once the dialog has had a chance to show.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        login(user, password, progressDialog);
                    }
                }, 100);
    }

    /**
     * The username must follow AppUtils.isValidUsername and the password must be 4 to 10
     * characters, the rule PasswordActivity sets for a new password. Both fields are checked so
     * each shows its own error.
     */
    public boolean validateFields() {
        boolean valid = true;

        String user = _usernameText.getText().toString();
        String password = _passwordText.getText().toString();

        // Both checks always run so each field gets its own error at once.
        if (!AppUtils.isValidUsername(user)) {
            _usernameText.setError("Enter a valid username");
            valid = false;
        } else {
            // Clearing the error on a passing field removes a message left by an earlier attempt.
            _usernameText.setError(null);
        }
        // isEmpty is already covered by length() < 4. Example: "abc" (3) and an 11-character value
        // fail, "abcd" and a 10-character value pass.
        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            _passwordText.setError("Between 4 and 10 alphanumeric characters");
            valid = false;
        } else {
            _passwordText.setError(null);
        }

        return valid;
    }

}
