/*
 * Validates the e-mail and password typed on this registration step when the set button is tapped.
 * It then either stores both in Player and opens step 3, or shows the first problem in an error
 * dialog. The limits are read from Player's static getters on each tap, so they must be filled in
 * before this screen is used; while they are still 0, any non-empty address fails. Both the
 * on-screen back arrow and the system back key end in onBackPressed, which closes the step with a
 * slide to the right.
 */
package com.renretia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Second registration step, where the e-mail address and the password are checked for length and
 * kept in Player; ActivityRegistrationStep3 sends them to the API.
 */
public class ActivityRegistrationStep2 extends AppCompatActivity {
    /**
     * Kept so the anonymous listeners below can pass the activity, since this inside them is the
     * listener.
     */
    private ActivityRegistrationStep2 thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_step_2);

        thisActivity = this;

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        backButton.setVisibility(View.VISIBLE);

        Button setEmail = (Button) findViewById(R.id.set_email);
        setEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText mEmail = (EditText) findViewById(R.id.email);
                EditText mPassword = (EditText) findViewById(R.id.password);
                EditText mRepeatPassword = (EditText) findViewById(R.id.repeat_password);

                // The address is trimmed like the name in step 1; the passwords are kept as typed.
                mEmail.setText(mEmail.getText().toString().trim());
                String email = mEmail.getText().toString();
                String password = mPassword.getText().toString();

                // All limits are inclusive; the first failing check gives the message.
                String error = null;
                if (email.length() < Player.getMinEmailLength() || email.length() > Player.getMaxEmailLength())
                    error = "Your e-mail address must be between " + String.valueOf(Player.getMinEmailLength()) + " and " + String.valueOf(Player.getMaxEmailLength()) + " characters long.";
                else if (password.length() < Player.getMinPasswordLength() || password.length() > Player.getMaxPasswordLength())
                    error = "Your password must be between " + String.valueOf(Player.getMinPasswordLength()) + " and " + String.valueOf(Player.getMaxPasswordLength()) + " characters long.";
                else if (!password.equals(mRepeatPassword.getText().toString()))
                    error = Language.get(R.string.settings_passwords_dont_match);

                if (error == null) {
                    // Step 3 sends both with the registration
                    Player.setEmail(email);
                    Player.setPassword(password);
                    // false keeps this step on the back stack, so going back from step 3 lands
                    // here again; 2 slides the new screen in from the right.
                    AppControl.switchToActivity(thisActivity, ActivityRegistrationStep3.class, false, 2, null);
                } else {
                    // The dialog's only button does nothing itself; pressing it or cancelling just
                    // closes the dialog and leaves the fields as typed for another try.
                    new AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme)
                            .setTitle("Error")
                            .setMessage(error)
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int n) {}
                            })
                            .show();
                }
            }
        });
        // The touch listener set here does not consume events, so the click listener above still
        // fires.
        Animation.onClick(setEmail);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Step 1 is still below this step, so closing it returns there with transition type 1.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
