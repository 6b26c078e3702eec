/*
 * Runs the last registration screen, where the user accepts or declines the terms before an
 * account is saved. Decline goes back to the splash screen. Accept shows a blocking progress
 * dialog and starts a background task that sends the stored player name, email and password
 * through API.updateSettings. The dialog sits in a static field shared by the activity and its
 * static nested task, so whichever finishes first can close it. If the task returns an empty
 * message, the introduction is marked complete and the app moves on; otherwise the message is
 * shown in an alert.
 */
package com.renretia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class ActivityRegistrationStep3 extends AppCompatActivity {
    /**
     * Static because BackgroundUpdateSettings is a static class with no direct access to the
     * activity's fields; onPostExecute dismisses it on a live activity, and onDestroy dismisses
     * and clears it otherwise.
     */
    private static ProgressDialog progress;

    /**
     * Held so the anonymous listeners below can pass the activity itself, because inside them
     * "this" is the listener.
     */
    private ActivityRegistrationStep3 thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_step_3);

        thisActivity = this;

        // Back button
        final ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        backButton.setVisibility(View.VISIBLE);

        // Decline button
        final Button declineButton = findViewById(R.id.decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the splash screen; finish then removes this screen from the back
                // stack.
                AppControl.switchToActivity(thisActivity, ActivitySplash.class, true,
                        1, null);
                finish();
            }
        });
        Animation.onClick(declineButton);

        // Accept button
        final Button acceptButton = findViewById(R.id.accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Show progress dialog
                progress = new ProgressDialog(thisActivity,
                        R.style.ProgressDialogTheme);
                progress.setCancelable(false);
                progress.setTitle(Language.get(R.string.registration_pending_title));
                progress.setIndeterminate(true);
                progress.setMessage(Language.get(R.string.registration_pending));
                progress.show();

                // Save player data to the server
                new BackgroundUpdateSettings(thisActivity).execute
                (
                        null,
                        null,
                        null,
                        null,
                        Player.getName(),
                        Player.getEmail(),
                        Player.getPassword()
                );
            }
        });
        Animation.onClick(acceptButton);

        // TOS
        TextView tos = findViewById(R.id.tos);
        // Html.fromHtml turns the entity into a bullet and the u tags into underlined link-style
        // text.
        tos.setText(Html.fromHtml("&#8226; <u>Terms of Service</u>"));
        tos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish is not called, so the terms screen opens above this one and going back
                // returns here.
                AppControl.switchToActivity(
                        thisActivity,
                        ActivityTermsOfService.class,
                        false,
                        4,
                        null);
            }
        });

        // Privacy Policy
        TextView privacy = findViewById(R.id.privacy);
        privacy.setText(Html.fromHtml("&#8226; <u>Privacy Policy</u>"));
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppControl.switchToActivity(
                        thisActivity,
                        ActivityPrivacyPolicy.class,
                        false,
                        4,
                        null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A registration still running leaves its progress dialog open; it closes with the
        // screen, and the static field lets go of it.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Set after finish so the closing uses the slide animations instead of the default
        // transition.
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    /************WEB REQUESTS************/

    private static class BackgroundUpdateSettings extends AsyncTask<String, Void, String> {

        /**
         * Weak so a slow request doesn't keep a closed activity in memory; get() can return null
         * once the activity is collected.
         */
        private final WeakReference<ActivityRegistrationStep3> activityReference;

        BackgroundUpdateSettings(ActivityRegistrationStep3 context) {
            activityReference = new WeakReference<>(context);
        }

        protected String doInBackground(String... settings) {
            // An empty string is the success signal for onPostExecute; only an APIException
            // replaces it.
            String errorMessage = "";
            try {
                // The last two arguments are fixed at null and true for every registration.
                API.updateSettings(
                        settings[0],
                        settings[1],
                        settings[2],
                        settings[3],
                        settings[4], // Name
                        settings[5], // Email
                        settings[6],
                        null,
                        true
                );
            } catch (APIException e) {
                // The exception text becomes the body of the error alert.
                errorMessage = e.getMessage();
            } catch (NotLoggedInException e) {
                // Runs on the background thread, so the login switch starts from there; the empty
                // error message returned afterwards still leads onPostExecute down the success
                // branch if the activity is alive and not finishing.
                final ActivityRegistrationStep3 activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }
            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            final ActivityRegistrationStep3 activity = activityReference.get();
            // Skips all UI work when the activity was collected, is finishing or was destroyed;
            // onDestroy then closes the progress dialog.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()){

                // Dismiss progress dialog
                progress.dismiss();

                // Success: the stored flag is set before moving on, so the registration steps are
                // marked complete.
                if(errorMessage.isEmpty()) {
                    Settings.setIntroductionCompleted("true");
                    Settings.save();
                    // Goes to the splash screen and then closes this screen, so back can't return
                    // to the finished registration.
                    AppControl.switchToActivity(
                            activity,
                            ActivitySplash.class,
                            true,
                            3,
                            null);
                    activity.finish();
                }
                else
                {
                    // The button's handler is empty because an AlertDialog button dismisses the
                    // dialog anyway; the user then stays on this screen and can press Accept to
                    // try again.
                    new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                            .setTitle("Error")
                            .setMessage(errorMessage)
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                }
            }
        }
    }
}
