/*
 * Runs the first registration step. The user picks a name, which is trimmed, checked against the
 * player's minimum and maximum length, and then checked with the API for availability. While the
 * check runs, a non-cancelable progress dialog is shown and a static background task calls the
 * API. An empty result means the name is free, so the name is stored on Player and the next step
 * opens; any other result is shown as an error. The static progress field is shared by the click
 * handler, the task and onDestroy.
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

import java.lang.ref.WeakReference;

public class ActivityRegistrationStep1 extends AppCompatActivity {
    private ActivityRegistrationStep1 thisActivity;
    /**
     * Static so the static task can reach it; set for each accepted name and cleared in onDestroy.
     */
    private static ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_step_1);

        thisActivity = this;

        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        backButton.setVisibility(View.VISIBLE);

        Button setName = (Button) findViewById(R.id.set_name);
        setName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText mName = (EditText) findViewById(R.id.name);

                // The trimmed text is written back to the field, so the length check and the name
                // stored later both use the trimmed value.
                mName.setText(mName.getText().toString().trim());

                // Both bounds are inclusive: with, say, a minimum of 3 and a maximum of 12, names
                // of 3 or 12 characters pass and names of 2 or 13 fail.
                if (mName.getText().toString().length() >= Player.getMinNameLength() && mName.getText().toString().length() <= Player.getMaxNameLength()) {
                    // name looks okay, next lets check with the api if it's not in use yet
                    progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
                    progress.setCancelable(false);
                    progress.setTitle(Language.get(R.string.checking_name_title));
                    progress.setMessage(Language.get(R.string.checking_name));
                    progress.show();

                    // The trimmed name reaches doInBackground as args[0].
                    new BackgroundNameAvailable(thisActivity).execute(mName.getText().toString());
                } else {
                    // name character count too high or too low
                    new AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme)
                            .setTitle("Error")
                            .setMessage("Your name must be between " + String.valueOf(Player.getMinNameLength()) + " and " + String.valueOf(Player.getMaxNameLength()) + " characters long.")
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int n) {}
                            })
                            .show();
                }
            }
        });
        Animation.onClick(setName);
    }

    @Override
    protected void onDestroy() {
        // A name check still running leaves its progress dialog open; it closes with the screen,
        // and the static field lets go of it.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back goes to the splash screen, and this screen finishes.
        AppControl.switchToActivity(thisActivity, ActivitySplash.class, true, 3, null);
        finish();
    }

    private static class BackgroundNameAvailable extends AsyncTask<String, Void, String> {
        /**
         * Weak so the task does not keep a closed screen in memory; both background methods check
         * it for null.
         */
        private final WeakReference<ActivityRegistrationStep1> activityReference;

        BackgroundNameAvailable(ActivityRegistrationStep1 context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... args) {
            String errorMessage = "";

            try {
                // An empty string from nameAvailable means the name can be used; onPostExecute
                // shows any other text as an error message.
                errorMessage = API.nameAvailable(args[0]);
            } catch (APIException e) {
                errorMessage = e.getMessage();
            } catch (NotLoggedInException e) {
                // This runs on the background thread; a screen that is still there is finished, so
                // onPostExecute, which would treat the empty result as an available name, returns.
                final ActivityRegistrationStep1 activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            final ActivityRegistrationStep1 activity = activityReference.get();
            // onDestroy closes the progress dialog of a screen that is finishing or destroyed.
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;

            // The dialog is dismissed but stays in the field; onDestroy clears the reference.
            progress.dismiss();

            if (errorMessage.isEmpty()) {
                // name is available, we can continue!
                Player.setName(((EditText)activity.findViewById(R.id.name)).getText().toString());
                // Unlike onBackPressed, this path does not call finish, so this screen stays open.
                AppControl.switchToActivity(activity, ActivityRegistrationStep2.class, false, 2, null);
            } else {
                // name not available or there is another error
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
