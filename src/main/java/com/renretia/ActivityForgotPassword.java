/*
 * Sends a password reset request for the entered email address and reports the result. A click
 * with an empty field only shakes the field. Otherwise it shows a non-cancelable progress dialog
 * and starts a static background task that calls the API off the main thread. The task returns an
 * empty string on success or the API's error message, and onPostExecute, back on the main thread,
 * closes the dialog and shows a success or error alert. The static progress field is the shared
 * state: the click handler sets it, and either the task or onDestroy dismisses and clears it,
 * whichever runs first.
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

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.lang.ref.WeakReference;

public class ActivityForgotPassword extends AppCompatActivity {
    /**
     * Context for the listeners and dialogs, where this would mean the anonymous class.
     */
    private ActivityForgotPassword thisActivity;
    /**
     * Static so the static background task can dismiss it; it is cleared after use, and when the
     * screen is destroyed, so a finished screen is not held on to.
     */
    private static ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        thisActivity = this;

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button forgotPassword = (Button) findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText email = (EditText) findViewById(R.id.email);
                // Only an empty field is rejected here; whitespace or the address format is not
                // checked before the request.
                if (email.getText().toString().equals("")) {
                    YoYo.with(Techniques.Shake)
                            .duration(1000)
                            .playOn(email);
                    return;
                }

                // Non-cancelable, so it also blocks further taps until onPostExecute or onDestroy
                // dismisses it.
                progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
                progress.setCancelable(false);
                progress.setTitle(Language.get(R.string.forgot_password_wait_title));
                progress.setIndeterminate(true);
                progress.setMessage(Language.get(R.string.forgot_password_wait));
                progress.show();

                // The text is read again here and reaches doInBackground as its only argument,
                // args[0].
                new BackgroundForgotPassword(thisActivity).execute(email.getText().toString());
            }
        });
        Animation.onClick(forgotPassword);
    }

    @Override
    protected void onDestroy() {
        // A request still running leaves its progress dialog open; it closes with the screen.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back always leads to the login screen, and this screen is finished rather than kept
        // underneath it.
        AppControl.switchToActivity(thisActivity, ActivityLogin.class, false, 1, null);
        thisActivity.finish();
    }

    private static class BackgroundForgotPassword extends AsyncTask<String, Void, String> {
        /**
         * Weak so a pending request does not keep a closed screen in memory; onPostExecute checks
         * it for null before using it.
         */
        private final WeakReference<ActivityForgotPassword> activityReference;

        BackgroundForgotPassword(ActivityForgotPassword context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... args) {
            // An empty string is the success signal that onPostExecute tests with isEmpty.
            String errorMessage = "";

            try {
                API.forgotPassword(args[0]);
            } catch (APIException e) {
                errorMessage = e.getMessage();
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            final ActivityForgotPassword activity = activityReference.get();
            // A screen that was closed, is closing or was destroyed (recreated after a configuration
            // change) gets no dialog; onDestroy closes its progress dialog.
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;

            // May already be null when onDestroy cleared it first.
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }

            if (errorMessage.isEmpty()) {
                // On success, OK goes to the login screen and finishes this one; the alert is
                // cancelable, so dismissing it any other way leaves the user on this screen.
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("Success")
                        .setMessage(Language.get(R.string.forgot_password_success))
                        .setIcon(R.drawable.check)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int n) {
                                AppControl.switchToActivity(activity, ActivityLogin.class, false, 1, null);
                                activity.finish();
                            }
                        })
                        .show();
            } else {
                // The error alert's button only closes it, so the email stays in the field for
                // another try.
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("Error")
                        .setMessage(errorMessage)
                        .setIcon(android.R.drawable.ic_delete)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int n) {}
                        })
                        .show();
            }
        }
    }
}
