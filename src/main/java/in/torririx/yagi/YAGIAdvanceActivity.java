/*
 * Shows and edits a group of ADVANCE_* values (URL, port, user, password and an active flag) held
 * in YagiDatabaseHelper, plus a load-URL choice. The set, unset and clear actions each first
 * compare the typed auth key with the stored ADVANCE_AUTHKEY and write only on a match; otherwise
 * they show "Invalid Auth". Unset and clear also call MainActivity.instance.reapplyProxy(), so
 * MainActivity must have an instance when they run. onCreate fills the fields from stored values
 * and wires each button to one action method.
 */
package in.torririx.yagi;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import in.torririx.yagi.utils.YagiDatabaseHelper;

public class YAGIAdvanceActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Button setButton;
    private Button unsetButton;
    private Button clearButton;
    private Button loadCustomUrlButton;
    private Button loadDefaultUrlButton;
    private TextView statusText;
    private EditText urlInput;
    private EditText portInput;
    private EditText userInput;
    private EditText passwordInput;
    private EditText authKeyInput;
    private TextView accountIdText;
    private TextView versionInfoText;
    private YagiDatabaseHelper preferences;

    private void initViews(){
        toolbar = findViewById(R.id.download_toolbar);
        statusText = (TextView) findViewById(R.id.advance_status);
        setButton = (Button) findViewById(R.id.advance_set_button);
        unsetButton = (Button) findViewById(R.id.advance_unset_button);
        clearButton = (Button) findViewById(R.id.advance_clear_button);
        loadDefaultUrlButton = (Button) findViewById(R.id.advance_loadurl_default);
        loadCustomUrlButton = (Button) findViewById(R.id.advance_loadurl_custom);
        urlInput = (EditText) findViewById(R.id.advance_url);
        portInput = (EditText) findViewById(R.id.advance_port);
        userInput = (EditText) findViewById(R.id.advance_user);
        passwordInput = (EditText) findViewById(R.id.advance_password);
        authKeyInput = (EditText) findViewById(R.id.advance_authkey);
        accountIdText = findViewById(R.id.account_id);
        versionInfoText = findViewById(R.id.version_info);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The typed key is lowercased and trimmed before an exact match with the stored key, so " AbC
     * " is compared as "abc". On a match the active flag becomes "1", and the four trimmed fields
     * overwrite their stored values.
     */
    private void applyAdvanceSettings(View view){
        if(authKeyInput.getText().toString().toLowerCase().trim().equals(preferences.getSystemValue("ADVANCE_AUTHKEY"))){
            statusText.setText("Active");
            preferences.updateSystemValue("ADVANCE_ACTIVE", "1");
            preferences.updateSystemValue("ADVANCE_URL", urlInput.getText().toString().trim());
            preferences.updateSystemValue("ADVANCE_PORT", portInput.getText().toString().trim());
            preferences.updateSystemValue("ADVANCE_USER", userInput.getText().toString().trim());
            preferences.updateSystemValue("ADVANCE_PASSWORD", passwordInput.getText().toString().trim());
            Toast.makeText(getApplicationContext(), "Set successfully", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Invalid Auth", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only sets the active flag to "0". The stored URL, port, user and password stay, so a later
     * set can reuse them from the still-filled fields.
     */
    private void unsetAdvanceSettings(View view){
        if(authKeyInput.getText().toString().toLowerCase().trim().equals(preferences.getSystemValue("ADVANCE_AUTHKEY"))){
            statusText.setText("Inactive");
            preferences.updateSystemValue("ADVANCE_ACTIVE", "0");
            MainActivity.instance.reapplyProxy();
            Toast.makeText(getApplicationContext(), "Unset successfully", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Invalid Auth", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets the flag and blanks all four stored values and their inputs, including the auth key
     * field, so any further action needs the key typed again.
     */
    private void clearAdvanceSettings(View view){
        if(authKeyInput.getText().toString().toLowerCase().trim().equals(preferences.getSystemValue("ADVANCE_AUTHKEY"))){
            statusText.setText("Inactive");
            preferences.updateSystemValue("ADVANCE_ACTIVE", "0");
            preferences.updateSystemValue("ADVANCE_URL", "");
            preferences.updateSystemValue("ADVANCE_PORT", "");
            preferences.updateSystemValue("ADVANCE_USER", "");
            preferences.updateSystemValue("ADVANCE_PASSWORD", "");
            urlInput.setText("");
            portInput.setText("");
            userInput.setText("");
            passwordInput.setText("");
            authKeyInput.setText("");
            MainActivity.instance.reapplyProxy();
            Toast.makeText(getApplicationContext(), "Cleared successfully", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Invalid Auth", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Records the load URL choice as "default" or "custom". No auth key is needed, and the screen
     * does not show the current choice.
     */
    private void selectDefaultUrl(View view){
        preferences.updateSystemValue("ADVANCE_LOADURL", "default");
    }

    private void selectCustomUrl(View view){
        preferences.updateSystemValue("ADVANCE_LOADURL", "custom");
    }

    /**
     * Only finishes, returning to whatever activity lies beneath this one.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yagi_advance);

        preferences = new YagiDatabaseHelper(this);
        initViews();
        toolbar.setTitle(getString(R.string.advance));
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        // The account line keeps its layout text when PROMOCODE is null or empty.
        if(preferences.getSystemValue("PROMOCODE")!=null && !preferences.getSystemValue("PROMOCODE").equals("")){
            accountIdText.setText("Account ID: "+preferences.getSystemValue("PROMOCODE"));
        }

        versionInfoText.setText("Version: "+ AppUtils.getVersionName(this));

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Only the string "1" shows Active; any other stored value shows Inactive.
        if(preferences.getSystemValue("ADVANCE_ACTIVE").equals("1")){
            statusText.setText("Active");
        } else {
            statusText.setText("Inactive");
        }

        // Fields start from the stored values, so pressing set without edits writes the same
        // values back.
        urlInput.setText(preferences.getSystemValue("ADVANCE_URL"));
        portInput.setText(preferences.getSystemValue("ADVANCE_PORT"));
        userInput.setText(preferences.getSystemValue("ADVANCE_USER"));
        passwordInput.setText(preferences.getSystemValue("ADVANCE_PASSWORD"));

        // The auth key field is not prefilled, so set, unset and clear each need it typed on every
        // visit.
        setButton.setOnClickListener((view)->{applyAdvanceSettings(view);});
        unsetButton.setOnClickListener((view)->{unsetAdvanceSettings(view);});
        clearButton.setOnClickListener((view)->{clearAdvanceSettings(view);});
        loadDefaultUrlButton.setOnClickListener((view)->{selectDefaultUrl(view);});
        loadCustomUrlButton.setOnClickListener((view)->{selectCustomUrl(view);});

    }

}
