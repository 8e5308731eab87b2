/*
 * Fills the ButterKnife-annotated view fields of PasswordActivity. The constructor looks up each
 * id in source and assigns the matching field of target, cast to that field's type. The quoted
 * field name only labels the error raised when a view is missing or of another type.
 * ButterKnife.bind in PasswordActivity.onCreate runs this before any click listener is set. unbind
 * leaves the fields as they are.
 */
package in.torririx.yagi;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public class PasswordActivity_ViewBinding implements Unbinder {
    /**
     * The target fields are package-private, so this class has to stay in the same package as
     * PasswordActivity.
     */
    public PasswordActivity_ViewBinding(PasswordActivity target, View source) {
        target._username = Utils.findRequiredViewAsType(source, R.id.input_username, "field '_username'", EditText.class);
        target._passcodeText = Utils.findRequiredViewAsType(source, R.id.input_passcode, "field '_passcodeText'", EditText.class);
        target._passcodeBox = Utils.findRequiredViewAsType(source, R.id.input_passcode_box, "field '_passcodeBox'", TextInputLayout.class);
        target._passwordText = Utils.findRequiredViewAsType(source, R.id.input_password, "field '_passwordText'", EditText.class);
        target._passwordBox = Utils.findRequiredViewAsType(source, R.id.input_password_box, "field '_passwordBox'", TextInputLayout.class);
        target._reEnterPasswordText = Utils.findRequiredViewAsType(source, R.id.input_reEnterPassword, "field '_reEnterPasswordText'", EditText.class);
        target._repasswordBox = Utils.findRequiredViewAsType(source, R.id.input_repassword_box, "field '_repasswordBox'", TextInputLayout.class);
        target._requestPasscodeBtn = Utils.findRequiredViewAsType(source, R.id.btn_requestpasscode, "field '_requestPasscodeBtn'", Button.class);
        target._validatePasscodeBtn = Utils.findRequiredViewAsType(source, R.id.btn_validatepasscode, "field '_validatePasscodeBtn'", Button.class);
        target._resetPasswordBtn = Utils.findRequiredViewAsType(source, R.id.btn_resetpassword, "field '_resetPasswordBtn'", Button.class);
        target._passcodeTimer = Utils.findRequiredViewAsType(source, R.id.passcode_timer, "field '_passcodeTimer'", TextView.class);
        target._passwordMessage = Utils.findRequiredViewAsType(source, R.id.password_message, "field '_passwordMessage'", TextView.class);
        target._windowLink = Utils.findRequiredViewAsType(source, R.id.link_window, "field '_windowLink'", ImageView.class);
        target._loginLink = Utils.findRequiredViewAsType(source, R.id.link_login, "field '_loginLink'", TextView.class);
    }

    @Override
    public void unbind() {

    }
}
