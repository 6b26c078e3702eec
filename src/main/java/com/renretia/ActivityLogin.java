/*
 * Lets the user sign in with an email address and a password. The log-in click shakes whichever
 * field is empty, email first; otherwise it shows a non-cancelable progress dialog and starts a
 * static background task with both values. The task returns an empty string on success or the
 * API's error message. onPostExecute then closes the dialog and either moves to the splash screen
 * and finishes, or shows the error and clears the password field. The static progress field is
 * shared by the click handler, the task and onDestroy, and whichever of them dismisses the dialog
 * also nulls the field.
 */
package com.renretia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.lang.ref.WeakReference;

public class ActivityLogin extends AppCompatActivity {
    /**
     * Context for the listeners, where this would mean the anonymous class.
     */
    private ActivityLogin thisActivity;
    /**
     * Static so the static task can reach it, and nulled after dismissal and when the screen is
     * destroyed.
     */
    private static ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        thisActivity = this;

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button logIn = (Button) findViewById(R.id.log_in);
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText email = (EditText) findViewById(R.id.email);
                // Email is checked before password, so when both are empty only the email field
                // shakes.
                if (email.getText().toString().equals("")) {
                    YoYo.with(Techniques.Shake)
                            .duration(1000)
                            .playOn(email);
                    return;
                }

                EditText password = (EditText) findViewById(R.id.password);
                if (password.getText().toString().equals("")) {
                    YoYo.with(Techniques.Shake)
                            .duration(1000)
                            .playOn(password);
                    return;
                }

                // Non-cancelable, so it blocks further taps until onPostExecute or onDestroy
                // dismisses it.
                progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
                progress.setCancelable(false);
                progress.setTitle(Language.get(R.string.log_in_wait_title));
                progress.setIndeterminate(true);
                progress.setMessage(Language.get(R.string.log_in_wait));
                progress.show();

                // Reaches doInBackground as args[0] for the email and args[1] for the password.
                new BackgroundLogIn(thisActivity).execute(email.getText().toString(), password.getText().toString());
            }
        });
        Animation.onClick(logIn);

        TextView forgotPassword = (TextView) findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppControl.switchToActivity(thisActivity, ActivityForgotPassword.class, false, 2, null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A login still running leaves its progress dialog open; it closes with the screen.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back goes to the splash screen rather than the previous screen, and this screen is
        // finished.
        AppControl.switchToActivity(thisActivity, ActivitySplash.class, true, 1, null);
        thisActivity.finish();
    }

    private static class BackgroundLogIn extends AsyncTask<String, Void, String> {
        /**
         * Weak so an unfinished login does not hold a closed screen in memory.
         */
        private final WeakReference<ActivityLogin> activityReference;

        BackgroundLogIn(ActivityLogin context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... args) {
            // Stays empty when API.logIn returns normally; that empty string is the success
            // signal.
            String errorMessage = "";

            try {
                API.logIn(args[0], args[1]);
            } catch (APIException e) {
                errorMessage = e.getMessage();
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            final ActivityLogin activity = activityReference.get();
            // Returns without touching the UI when the screen is gone, finishing or destroyed.
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;

            // Already null when onDestroy cleared it first.
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }

            // Success opens the splash screen and finishes this one, so back does not return to
            // the login form.
            if (errorMessage.isEmpty()) {
                AppControl.switchToActivity(activity, ActivitySplash.class, true, 3, null);
                activity.finish();
            } else {
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("Error")
                        .setMessage(errorMessage)
                        .setIcon(android.R.drawable.ic_delete)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int n) {}
                        })
                        .show();

                // After a failed attempt only the password is cleared; the email stays for a
                // retry.
                EditText password = (EditText) activity.findViewById(R.id.password);
                password.setText("");
            }
        }
    }
}
