/*
 * Drives a three-step password reset screen over one endpoint: the user asks for a passcode,
 * confirms it, then sets a new password. Each step button checks its fields locally, shows a
 * progress dialog that cannot be cancelled, and posts a form to AppUtils.baseUrl +
 * "passwordreset", where the action parameter selects the step. The server replies with a JSON
 * array whose first object carries status and message. That reply either shows and hides views to
 * move to the next step, or shows a snackbar with the refusal. A countdown started after the
 * passcode request sends the screen back to the first step if it runs out.
 */
package in.torririx.yagi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import in.torririx.yagi.utils.YagiDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends AppCompatActivity {


    /**
     * Views are injected by PasswordActivity_ViewBinding when ButterKnife.bind runs in onCreate.
     * They are package-private so that class, in the same package, can assign them, and they stay
     * null until binding.
     */
    @BindView(R.id.input_username)
    EditText _username;
    @BindView(R.id.input_passcode)
    EditText _passcodeText;
    @BindView(R.id.input_passcode_box)
    TextInputLayout _passcodeBox;
    @BindView(R.id.input_password)
    EditText _passwordText;
    @BindView(R.id.input_password_box)
    TextInputLayout _passwordBox;
    @BindView(R.id.input_reEnterPassword)
    EditText _reEnterPasswordText;
    @BindView(R.id.input_repassword_box)
    TextInputLayout _repasswordBox;
    @BindView(R.id.btn_requestpasscode)
    Button _requestPasscodeBtn;
    @BindView(R.id.btn_validatepasscode)
    Button _validatePasscodeBtn;
    @BindView(R.id.btn_resetpassword)
    Button _resetPasswordBtn;
    @BindView(R.id.passcode_timer)
    TextView _passcodeTimer;
    @BindView(R.id.password_message)
    TextView _passwordMessage;
    @BindView(R.id.link_window)
    ImageView _windowLink;
    @BindView(R.id.link_login)
    TextView _loginLink;

    /**
     * Countdown for the pending passcode. It is null until the first successful passcode request
     * and replaced by each later startCountdown call. It is stopped through cancelTimer once the
     * passcode is accepted or before leaving the screen by the back key or either link.
     */
    private CountDownTimer countDownTimer = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops the countdown before leaving, then opens WindowActivity and finishes.
        cancelTimer();
        goToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        ButterKnife.bind(this);
        // The helper instance is not kept; only the work done by its constructor has any effect.
        new YagiDatabaseHelper(this);

        // Both links stop the countdown first, so its onFinish cannot later run against the views
        // of a finished screen.
        _windowLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTimer();
                goToWindow();
            }
        });

        _loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTimer();
                goToSignIn();
            }
        });

        _requestPasscodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRequestPasscode();
            }
        });
        _validatePasscodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidatePasscode();
            }
        });

        _resetPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetPassword();
            }
        });

    }

    /**
     * Does nothing while no countdown has been started. Cancelling a timer that already finished
     * or was already cancelled has no further effect.
     */
    private void cancelTimer() {
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * Step one: posts action request_passcode for the given user. On status yes it locks the
     * username, reveals the passcode box, timer and message, swaps the request button for the
     * validate button, and starts a countdown of PASSCODE_MILLIS milliseconds. Otherwise the
     * server message goes to a snackbar and the form stays as it was. The caller must already have
     * shown progressDialog, which these callbacks dismiss.
     */
    private void requestPasscode(String user, ProgressDialog progressDialog) {
        RequestQueue queue = AppUtils.getRequestQueue(PasswordActivity.this);
        String url = AppUtils.baseUrl + "passwordreset";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The reply must be a JSON array; only its first object is read.
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject obj = (JSONObject) jsonArray.get(0);
                            // This is read before the status check, so a reply lacking
                            // PASSCODE_MILLIS goes to the catch block whatever its status.
                            Long counter = obj.getLong("PASSCODE_MILLIS");

                            progressDialog.dismiss();
                            // Only the literal status "yes" advances; any other string takes the
                            // else branch.
                            if (obj.getString("status").equals("yes")) {
                                // The username cannot be edited while this passcode is pending;
                                // onFinish in startCountdown reverses these three calls.
                                _username.setEnabled(false);
                                _username.setFocusable(false);
                                _username.setFocusableInTouchMode(true);

                                _passcodeBox.setVisibility(View.VISIBLE);
                                _passcodeText.setFocusable(true);
                                _passcodeText.setFocusableInTouchMode(true);
                                _passcodeTimer.setVisibility(View.VISIBLE);
                                // The counter comes from the server in milliseconds; for example,
                                // 120000 gives a two-minute countdown redrawn each second.
                                startCountdown(_passcodeTimer, counter);
                                _passwordMessage.setVisibility(View.VISIBLE);
                                _passwordMessage.setText(obj.getString("message"));

                                _requestPasscodeBtn.setVisibility(View.GONE);
                                _validatePasscodeBtn.setVisibility(View.VISIBLE);

                            } else {
                                // Snackbar.make takes 4000 as a custom duration in milliseconds,
                                // anchored to the window link view.
                                Snackbar.make(_windowLink, obj.getString("message"), 4000).show();
                                validatePasscodeFields();
                            }

                        } catch (JSONException e) {
                            // A malformed reply is only logged, but the dialog is still dismissed
                            // because nothing else can close it.
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }


                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and timeouts end here, with no message beyond closing the
                // dialog.
                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("device", AppUtils.getDeviceId(PasswordActivity.this.getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(PasswordActivity.this.getApplicationContext())));
                params.put("action", "request_passcode");
                params.put("user", user);

                return params;
            }

        };
        // Fixed 10-second timeout with no retries: retry rethrows the error, so Volley gives up
        // after the first failure and calls the error listener.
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
     * Step three: posts action reset_password with the user, the passcode accepted in step two,
     * and the new password. On status yes it shows the server message as a toast and goes to
     * sign-in, finishing this activity. Otherwise it shows a snackbar and leaves every field in
     * place.
     */
    private void resetPassword(String user, String passcode, String newPassword, ProgressDialog progressDialog) {
        RequestQueue queue = AppUtils.getRequestQueue(PasswordActivity.this);
        String url = AppUtils.baseUrl + "passwordreset";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject obj = (JSONObject) jsonArray.get(0);


                            progressDialog.dismiss();
                            if (obj.getString("status").equals("yes")) {
                                Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                                goToSignIn();
                            } else {
                                Snackbar.make(_windowLink, obj.getString("message"), 4000).show();
                                validatePasscodeFields();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }


                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("device", AppUtils.getDeviceId(PasswordActivity.this.getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(PasswordActivity.this.getApplicationContext())));
                params.put("action", "reset_password");
                params.put("user", user);
                params.put("passcode", passcode);
                params.put("password", newPassword);

                return params;
            }

        };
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
     * Step two: posts action validate_passcode. On status yes it stops the countdown, hides the
     * passcode box and timer, shows both password boxes and the reset button, and hides the other
     * two buttons.
     */
    private void validatePasscode(String user, String passcode, ProgressDialog progressDialog) {

        RequestQueue queue = AppUtils.getRequestQueue(PasswordActivity.this);
        String url = AppUtils.baseUrl + "passwordreset";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject obj = (JSONObject) jsonArray.get(0);


                            progressDialog.dismiss();
                            if (obj.getString("status").equals("yes")) {
                                // This must happen before moving on. A timer left running would
                                // fire onFinish later, clearing the passcode text that
                                // onResetPassword still reads and showing the request button
                                // again.
                                cancelTimer();
                                // The passcode box is only hidden; its text stays in _passcodeText
                                // for the reset request.
                                _passcodeBox.setVisibility(View.GONE);
                                _passcodeTimer.setVisibility(View.GONE);
                                _passwordBox.setVisibility(View.VISIBLE);
                                _passwordText.setFocusable(true);
                                _passwordText.setFocusableInTouchMode(true);
                                _repasswordBox.setVisibility(View.VISIBLE);
                                _passwordMessage.setVisibility(View.VISIBLE);
                                _passwordMessage.setText(obj.getString("message"));

                                _requestPasscodeBtn.setVisibility(View.GONE);
                                _validatePasscodeBtn.setVisibility(View.GONE);
                                _resetPasswordBtn.setVisibility(View.VISIBLE);

                            } else {
                                Snackbar.make(_windowLink, obj.getString("message"), 4000).show();
                                validatePasscodeFields();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }


                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("device", AppUtils.getDeviceId(PasswordActivity.this.getApplicationContext()));
                params.put("version", Integer.toString(AppUtils.getVersionCode(PasswordActivity.this.getApplicationContext())));
                params.put("action", "validate_passcode");
                params.put("user", user);
                params.put("passcode", passcode);

                return params;
            }

        };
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
     * Starts sign-in, finishes this screen and plays the push-left transition. It is used after a
     * successful reset and by the login link.
     */
    private void goToSignIn() {
        startActivity(new Intent(getApplicationContext(), SignInActivity.class));
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Opens WindowActivity without a custom transition and finishes; used by the back key and the
     * window link.
     */
    private void goToWindow() {
        Intent intent = new Intent(this, WindowActivity.class);
        startActivity(intent);
        finish();
    }


    public void validatePasscodeFields() {
    }

    /**
     * Checks only the username, then shows the progress dialog and hands off to requestPasscode.
     * The text is captured here, so the request sends what the field held at click time.
     */
    public void onRequestPasscode() {
        if (!validateUsername()) {
            validatePasscodeFields();
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(PasswordActivity.this,
                R.style.Theme_AppCompat_DayNight_Dialog_MinWidth);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please wait...");
        // Not cancelable: only the request callbacks close this dialog.
        progressDialog.setCancelable(false);
        progressDialog.show();

        final String email = _username.getText().toString();

        // The request is queued 100 ms later through a Handler on the main thread's looper, after
        // the dialog is already showing.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        requestPasscode(email, progressDialog);

                    }
                }, 100);
    }

    /**
     * Validates all four reset fields, then sends user, passcode and new password. The passcode
     * comes from the field hidden since step two, which still holds its text.
     */
    public void onResetPassword() {
        if (!validateResetFields()) {
            validatePasscodeFields();
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(PasswordActivity.this,
                R.style.Theme_AppCompat_DayNight_Dialog_MinWidth);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        final String user = _username.getText().toString();
        final String passcode = _passcodeText.getText().toString();
        final String password = _passwordText.getText().toString();

        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        resetPassword(user, passcode, password, progressDialog);

                    }
                }, 100);
    }

    /**
     * Checks username and passcode for step two; each needs at least 4 characters. Both checks
     * always run, so every failing field gets its own error marker; for example, "abc" and "12"
     * mark both fields and return false.
     */
    public boolean validatePasscodeFieldsValid() {
        boolean valid = true;

        String email = _username.getText().toString();
        String passcode = _passcodeText.getText().toString();

        if (email.isEmpty() || email.length() < 4) {
            _username.setError("Username is required. At least 4 characters");
            valid = false;
        } else {
            _username.setError(null);
        }
        if (passcode.isEmpty() || passcode.length() < 4) {
            _passcodeText.setError("At least 4 characters");
            valid = false;
        } else {
            _passcodeText.setError(null);
        }

        return valid;
    }

    /**
     * Step two handler: same dialog and 100 ms hand-off as onRequestPasscode, then
     * validatePasscode with the values captured at click time.
     */
    public void onValidatePasscode() {
        if (!validatePasscodeFieldsValid()) {
            validatePasscodeFields();
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(PasswordActivity.this,
                R.style.Theme_AppCompat_DayNight_Dialog_MinWidth);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        final String user = _username.getText().toString();
        final String passcode = _passcodeText.getText().toString();


        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        validatePasscode(user, passcode, progressDialog);
                    }
                }, 100);

    }

    /**
     * The username needs at least 4 characters: "abc" puts an error on the field, while "abcd"
     * clears any earlier error.
     */
    public boolean validateUsername() {
        boolean valid = true;

        String email = _username.getText().toString();

        if (email.isEmpty() || email.length() < 4) {
            _username.setError("Username is required. At least 4 characters");
            valid = false;
        } else {
            _username.setError(null);
        }

        return valid;
    }

    /**
     * Checks every value the reset request sends. All four checks run, so each field shows or
     * clears its own error.
     */
    public boolean validateResetFields() {
        boolean valid = true;

        String email = _username.getText().toString();
        String passcode = _passcodeText.getText().toString();
        String password = _passwordText.getText().toString();
        String repassword = _reEnterPasswordText.getText().toString();


        if (email.isEmpty() || email.length() < 4) {
            _username.setError("Username is required. At least 4 characters");
            valid = false;
        } else {
            _username.setError(null);
        }
        if (passcode.isEmpty() || passcode.length() < 4) {
            _passcodeText.setError("At least 4 characters");
            valid = false;
        } else {
            _passcodeText.setError(null);
        }
        // New password length must lie in 4..10 inclusive, so 11 characters fails. Only the length
        // is tested; the characters themselves are not checked.
        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            _passwordText.setError("Between 4 and 10 alphanumeric characters");
            valid = false;
        } else {
            _passwordText.setError(null);
        }
        // The mismatch message also appears when the re-entry is too short or too long. If both
        // fields hold "abc", both are marked even though they are equal.
        if (repassword.isEmpty() || repassword.length() < 4 || repassword.length() > 10
                || !(repassword.equals(password))) {
            _reEnterPasswordText.setError("Passwords do not match");
            valid = false;
        } else {
            _reEnterPasswordText.setError(null);
        }

        return valid;
    }

    /**
     * Starts a countdown of counter milliseconds that ticks every second and stores it in
     * countDownTimer so cancelTimer can stop it. When it runs out, onFinish undoes step two: the
     * username becomes editable, the passcode is cleared and hidden, a timed-out message shows and
     * the request button returns.
     */
    private void startCountdown(TextView timerText, Long counter) {

        countDownTimer = new CountDownTimer(counter, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59500 ms left shows "Seconds: 59".
                timerText.setText("Seconds: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                _username.setEnabled(true);
                _username.setFocusable(true);
                _username.setFocusableInTouchMode(true);

                _passcodeBox.setVisibility(View.GONE);
                _passcodeText.setText("");
                _passcodeTimer.setVisibility(View.GONE);
                _passwordMessage.setVisibility(View.VISIBLE);
                _passwordMessage.setText(getString(R.string.timed_out));

                _requestPasscodeBtn.setVisibility(View.VISIBLE);
                _validatePasscodeBtn.setVisibility(View.GONE);
            }
        }.start();
    }

}
