/*
 * Shows the player's account settings and lets them change them: the distance unit, the e-mail and
 * app notification switches, name, e-mail and password, plus log-out, account deletion and links
 * to three info screens. Each action first opens a non-cancelable progress dialog held in the
 * static field progress, then starts one of three AsyncTasks that call API on a background thread.
 * Each task's onPostExecute closes that dialog on the main thread and then refreshes the controls,
 * moves to another screen, or shows an error dialog. The tasks reach the activity only through a
 * WeakReference. refreshSettings repaints the controls from Player; it runs in onCreate and after
 * each successful settings update.
 */
package com.renretia;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class ActivitySettings extends AppCompatActivity {

    /**
     * Set in onCreate before any listener is registered, so anonymous listeners can pass the
     * activity as a Context where their own this would be the listener object.
     */
    private ActivitySettings thisActivity;

    /**
     * One dialog slot shared by every action and every task. Each click handler overwrites it just
     * before starting its task, and onPostExecute dismisses whatever it holds at that moment.
     * Because it is static it outlives this instance, which is why onDestroy clears it.
     */
    private static ProgressDialog progress;

    /**
     * Sends an eight-entry settings array to API.updateSettings and returns an empty string on
     * success or the APIException message on failure. Callers fill only the entries they change
     * and leave the rest null.
     */
    private static class BackgroundUpdateSettings extends AsyncTask<String,Void,String> {

        /**
         * Weak so that a task still running does not keep a closed activity in memory. get() can
         * therefore return null in both callbacks, and both check for that.
         */
        private final WeakReference<ActivitySettings> activityReference;

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
         * thread's writes visible to the main-thread callback.
         */
        private boolean profileChanged;

        BackgroundUpdateSettings(ActivitySettings context) {
            this.activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... settings) {
            // The empty string is the success signal that onPostExecute tests with isEmpty().
            String errorMessage = "";
            // Entries 4, 5 and 6 carry name, e-mail and password from the save-profile button, so
            // any non-null one marks a profile save. For example, the unit toggle sends null in
            // all three, so a success only refreshes the switches and shows no dialog.
            profileChanged = (settings[4] != null) || (settings[5] != null) || (settings[6] != null);
            try {
                // All eight entries go through by position, so a new setting needs a slot here and
                // in every caller's array.
                API.updateSettings(settings[0], settings[1], settings[2], settings[3], settings[4], settings[5], settings[6], settings[7], false);
            } catch (APIException e) {
                // The exception's message becomes the text of the error dialog.
                errorMessage = e.getMessage();
            } catch (NotLoggedInException e) {
                // On a lost session the message stays empty and the activity, if it is still
                // there, is finished here. onPostExecute then sees isFinishing() or no activity and
                // returns before refreshing or showing any dialog.
                ActivitySettings activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }
            return errorMessage;
        }

        /**
         * Runs on the main thread after doInBackground returns, with its return value as the
         * argument.
         */
        protected void onPostExecute(String errorMessage) {
            ActivitySettings activity = activityReference.get();
            // Building a dialog on a finishing, destroyed or collected activity would fail, so
            // nothing more is done for it; onDestroy closes the progress dialog.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

            // Dismissed only after the activity check, because a finishing activity's dialog is
            // closed by onDestroy instead.
            progress.dismiss();

            if (errorMessage.isEmpty()) {
                // Repaints all switches and the name and e-mail fields. This also resets the
                // baseline that the save handler compares edits against.
                activity.refreshSettings();
                if (profileChanged) {
                    // A confirmation dialog is shown only when profileChanged was set. The toggles
                    // rely on the repainted switches as their feedback.
                    new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                            .setTitle("Success")
                            .setMessage(Language.get(R.string.settings_save_profile_success))
                            .setIcon(R.drawable.check)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // The empty listener still gives the dialog a button, and a click
                                // on it closes the dialog.
                                public void onClick(DialogInterface dialog, int which) {}
                            })
                            .show();
                }
            } else {
                // Every failure of an update, profile or not, ends here with the server's message.
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("Error")
                        .setMessage((errorMessage))
                        .setIcon(android.R.drawable.ic_delete)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();
            }
        }
    }

    /**
     * Deletes the account with the password in args[0], which is empty when the player has none.
     * The string API.deleteAccount returns is itself treated as the error, so an empty return
     * means success.
     */
    private static class BackgroundDeleteAccount extends AsyncTask<String,Void,String> {

        /**
         * Weak for the same reason as in BackgroundUpdateSettings.
         */
        private final WeakReference<ActivitySettings> activityReference;

        BackgroundDeleteAccount(ActivitySettings context) {
            this.activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... args) {
            String errorMessage = "";
            try {
                // Unlike the update task, this task takes the API's return value as the message
                // instead of assuming success.
                errorMessage = API.deleteAccount(args[0]);
            } catch (APIException e) {
                errorMessage = e.getMessage();
            } catch (NotLoggedInException e) {
                ActivitySettings activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }
            return errorMessage;
        }

        protected void onPostExecute(String errorMessage) {
            ActivitySettings activity = activityReference.get();
            // The same guard as in the update task: no dialog and no navigation for a gone or
            // finishing activity.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

            progress.dismiss();

            if (errorMessage.isEmpty()) {
                // The stored session is dropped before moving on, so the splash screen does not
                // start with the deleted account's session.
                AppControl.removeCurrentSession();
                AppControl.switchToActivity(activity, ActivitySplash.class, true, 3, null);
                // This activity is finished so that back does not return to the settings of a
                // deleted account.
                activity.finish();
            } else {
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("Error")
                        .setMessage((errorMessage))
                        .setIcon(android.R.drawable.ic_delete)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();
            }
        }
    }

    /**
     * Logs out with no arguments. As with deletion, the string API.logOut returns is used as the
     * error, and empty means success.
     */
    private static class BackgroundLogOut extends AsyncTask<Void,Void,String> {

        private final WeakReference<ActivitySettings> activityReference;

        BackgroundLogOut(ActivitySettings context) {
            this.activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            String errorMessage = "";
            try {
                // A lost session during log-out goes to the login screen through the catch below,
                // just as a successful log-out does.
                errorMessage = API.logOut();
            } catch (APIException e) {
                errorMessage = e.getMessage();
            } catch (NotLoggedInException e) {
                ActivitySettings activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }
            return errorMessage;
        }

        protected void onPostExecute(String errorMessage) {
            ActivitySettings activity = activityReference.get();
            // The same guard as the other tasks.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

            progress.dismiss();

            if (errorMessage.isEmpty()) {
                // On success it goes to login and finishes this screen, so settings cannot be
                // reached again by back.
                AppControl.switchToLogin(activity);
                activity.finish();
            } else {
                // On failure the player stays logged in here and sees the server's message.
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("Error")
                        .setMessage((errorMessage))
                        .setIcon(android.R.drawable.ic_delete)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        AppControl.applyActionBarSettings(this);

        // Must run before any click can happen, since every listener below uses this field.
        thisActivity = ActivitySettings.this;

        // Back button
        ImageView backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through onBackPressed so that this button and the system back key share the
                // same finish and slide animation.
                onBackPressed();
            }
        });
        backButton.setVisibility(View.VISIBLE);
        Animation.onTapAlpha(backButton);

        // Facebook button
        ImageView facebookButton = (ImageView) findViewById(R.id.facebook_button);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppControl.openFacebook(thisActivity);
            }
        });
        facebookButton.setVisibility(View.VISIBLE);
        Animation.onTapAlpha(facebookButton);

        // Twitter button
        ImageView twitterButton = (ImageView) findViewById(R.id.twitter_button);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppControl.openTwitter(thisActivity);
            }
        });
        twitterButton.setVisibility(View.VISIBLE);
        Animation.onTapAlpha(twitterButton);

        // Show the current settings
        refreshSettings();

        // Toggle unit of length
        LinearLayout toggleUnitOfLength = (LinearLayout) findViewById(R.id.toggle_measurement_unit);
        // Flips the distance unit. Entry 1 gets the opposite of the current unit: SYSTEM_METRIC
        // when Player reports SYSTEM_IMPERIAL, and SYSTEM_IMPERIAL for any other value.
        toggleUnitOfLength.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Open a progress dialog
                progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
                progress.setCancelable(false);
                progress.setTitle(Language.get(R.string.settings_change_unit_of_length_title));
                progress.setIndeterminate(true);
                progress.setMessage(Language.get(R.string.settings_change_unit_of_length));
                progress.show();

                // Perform action in the background
                new BackgroundUpdateSettings(thisActivity).execute(new String[] {
                        null,
                        String.valueOf((Player.getDistanceUnit() == GeoMath.SYSTEM_IMPERIAL ? GeoMath.SYSTEM_METRIC : GeoMath.SYSTEM_IMPERIAL)),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                });

            }
        });

        // Toggle e-mail notifications
        LinearLayout toggleEmailNotifications = (LinearLayout) findViewById(R.id.toggle_email_notifications);
        // Flips e-mail notifications through entry 2. It sends "0" when they are on now and "1"
        // otherwise, and the dialog's title and message are picked from the same current state.
        toggleEmailNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Open a progress dialog
                progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
                progress.setCancelable(false);
                progress.setTitle(Language.get(Player.emailNotificationsEnabled() ? R.string.settings_disable_email_notifications_title : R.string.settings_enable_email_notifications_title));
                progress.setIndeterminate(true);
                progress.setMessage(Language.get(Player.emailNotificationsEnabled() ? R.string.settings_disable_email_notifications : R.string.settings_enable_email_notifications));
                progress.show();

                // Perform action in the background
                new BackgroundUpdateSettings(thisActivity).execute(new String[] {
                        null,
                        null,
                        (Player.emailNotificationsEnabled() ? "0" : "1"),
                        null,
                        null,
                        null,
                        null,
                        null
                });

            }
        });

        // Toggle app notifications
        LinearLayout toggleAppNotifications = (LinearLayout) findViewById(R.id.toggle_app_notifications);
        // Flips app notifications through entry 3, with the same "0"/"1" rule and state-based
        // dialog text as the e-mail switch.
        toggleAppNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Open a progress dialog
                progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
                progress.setCancelable(false);
                progress.setTitle(Language.get(Player.appNotificationsEnabled() ? R.string.settings_disable_app_notifications_title : R.string.settings_enable_app_notifications_title));
                progress.setIndeterminate(true);
                progress.setMessage(Language.get(Player.appNotificationsEnabled() ? R.string.settings_disable_app_notifications : R.string.settings_enable_app_notifications));
                progress.show();

                // Perform action in the background
                new BackgroundUpdateSettings(thisActivity).execute(new String[] {
                        null,
                        null,
                        null,
                        (Player.appNotificationsEnabled() ? "0" : "1"),
                        null,
                        null,
                        null,
                        null
                });

            }
        });

        // Button to save changes to profile
        Button saveProfile = (Button) findViewById(R.id.save_profile);
        // Sends name, e-mail and password in entries 4 to 6. When the player already has a
        // password and enters a new one, it first asks for the old one in a dialog and sends it in
        // entry 7.
        saveProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Get new name
                String name = ((TextView) findViewById(R.id.name)).getText().toString();

                // Get new e-mail address
                String email = ((TextView) findViewById(R.id.email)).getText().toString();

                // Get password
                String password = ((TextView) findViewById(R.id.password)).getText().toString();

                // Get repeated password
                String repeatPassword = ((TextView) findViewById(R.id.repeat_password)).getText().toString();

                // Check name and e-mail have changed
                name = (name.equals(Player.getName()) ? null : name);
                // For example, if only the e-mail was edited, the name matches Player.getName(),
                // becomes null, and only the e-mail goes out. If nothing was edited, all three
                // entries go out null and the update ends without the success dialog.
                email = (email.equals(Player.getEmail()) ? null : email);

                // Check repeated password
                if (!password.equals(repeatPassword)) {

                    // Show the error dialog
                    new AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme)
                            .setTitle("Error")
                            .setMessage((Language.get(R.string.settings_passwords_dont_match)))
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            })
                            .show();

                    // Finish
                    return;

                }

                // Check password
                password = (password.equals("")) ? null : password;

                // If the old password should be required
                if ((password != null) && Player.isPasswordSet()) {

                    // Confirm password change
                    AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme);
                    // Reuses the delete-account dialog layout for its password field, and the old
                    // password is read from that field.
                    View customLayout = getLayoutInflater().inflate(R.layout.delete_account_dialog, null);
                    builder.setView(customLayout);
                    final EditText oldPassword = (EditText) customLayout.findViewById(R.id.password);
                    builder.setTitle(Language.get(R.string.settings_confirm_password_change_title));
                    builder.setMessage(Language.get(R.string.settings_confirm_password_change));
                    builder.setCancelable(true);
                    // Final copies of values that were reassigned above, so the Submit listener
                    // can capture them.
                    final String finalName = name;
                    final String finalEmail = email;
                    final String finalPassword = password;
                    builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Close the dialog
                            dialog.dismiss();

                            // Open a progress dialog
                            progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
                            progress.setCancelable(false);
                            progress.setTitle(Language.get(R.string.settings_save_profile_title));
                            progress.setIndeterminate(true);
                            progress.setMessage(Language.get(R.string.settings_save_profile));
                            progress.show();

                            // Perform action in the background
                            new BackgroundUpdateSettings(thisActivity).execute(new String[]{
                                    null,
                                    null,
                                    null,
                                    null,
                                    finalName,
                                    finalEmail,
                                    finalPassword,
                                    oldPassword.getText().toString()
                            });

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // Show the dialog
                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {

                    // Open a progress dialog
                    progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
                    progress.setCancelable(false);
                    progress.setTitle(Language.get(R.string.settings_save_profile_title));
                    progress.setIndeterminate(true);
                    progress.setMessage(Language.get(R.string.settings_save_profile));
                    progress.show();

                    // Perform action in the background
                    new BackgroundUpdateSettings(thisActivity).execute(new String[]{
                            null,
                            null,
                            null,
                            null,
                            name,
                            email,
                            password,
                            null
                    });

                }

            }
        });
        // Unlike the toggles, which use onTapAlpha, the buttons get Animation.onClick.
        Animation.onClick(saveProfile);

        // Log out button
        Button logOutButton = (Button) findViewById(R.id.log_out_button);
        logOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Confirm log out
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme);
                builder.setTitle(Language.get(R.string.settings_confirm_log_out_title));
                // The confirmation picks the without_account message when Player's e-mail is
                // empty.
                builder.setMessage(Language.get(Player.getEmail().equals("") ? R.string.settings_confirm_log_out_without_account : R.string.settings_confirm_log_out));
                builder.setCancelable(true);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Close the dialog
                        dialog.dismiss();

                        // Open a progress dialog
                        progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
                        progress.setCancelable(false);
                        progress.setTitle(Language.get(R.string.settings_log_out_wait_title));
                        progress.setIndeterminate(true);
                        progress.setMessage(Language.get(R.string.settings_log_out_wait));
                        progress.show();

                        // Perform action in the background
                        new BackgroundLogOut(thisActivity).execute();

                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Show the dialog
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });
        Animation.onClick(logOutButton);

        // Button to delete account
        Button deleteAccount = (Button) findViewById(R.id.delete_account_button);
        deleteAccount.setOnClickListener(new View.OnClickListener() {
            // Inflating with a null parent is expected for a dialog view, and the annotation
            // silences the lint warning about it.
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View view) {

                // Confirm deletion
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme);
                EditText password = null;
                View customLayout = null;
                // The password field exists only for a player who has a password. Otherwise
                // customLayout and password stay null and the dialog shows just the _without_pw
                // message.
                if (Player.isPasswordSet()) {
                        customLayout = getLayoutInflater().inflate(R.layout.delete_account_dialog, null);
                        builder.setView(customLayout);
                }
                password = (Player.isPasswordSet() ? (EditText) customLayout.findViewById(R.id.password) : password);
                builder.setTitle(Language.get(R.string.settings_confirm_delete_account_title));
                builder.setMessage(Language.get(Player.isPasswordSet() ? R.string.settings_confirm_delete_account : R.string.settings_confirm_delete_account_without_pw));
                builder.setCancelable(true);
                final EditText finalPassword = password;
                builder.setPositiveButton("Delete Account", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Close the dialog
                        dialog.dismiss();

                        // Open a progress dialog
                        progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
                        progress.setCancelable(false);
                        progress.setTitle(Language.get(R.string.settings_delete_account_wait_title));
                        progress.setIndeterminate(true);
                        progress.setMessage(Language.get(R.string.settings_delete_account_wait));
                        progress.show();

                        // Perform action in the background
                        new BackgroundDeleteAccount(thisActivity).execute(new String[] {
                                (Player.isPasswordSet() ? finalPassword.getText().toString() : "")
                        });

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Show the dialog
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });
        Animation.onClick(deleteAccount);

        // Button linking to ToS
        Button tosButton = (Button) findViewById(R.id.tos_button);
        tosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three info buttons below differ only in their target class and pass the same
                // arguments to switchToActivity.
                AppControl.switchToActivity(thisActivity, ActivityTermsOfService.class, false, 4, null);
            }
        });
        Animation.onClick(tosButton);

        // Button linking to Privacy Policy
        Button privacyButton = (Button) findViewById(R.id.privacy_button);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppControl.switchToActivity(thisActivity, ActivityPrivacyPolicy.class, false, 4, null);
            }
        });
        Animation.onClick(privacyButton);

        // Button linking to Credits
        Button creditsButton = (Button) findViewById(R.id.credits_button);
        creditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppControl.switchToActivity(thisActivity, ActivityCredits.class, false, 4, null);
            }
        });
        Animation.onClick(creditsButton);

    }

    /**
     * Each pair of switches is painted in two states: the selected side gets a lightgreen
     * background with white text, and the other a white background with black_40p text.
     */
    private void refreshSettings() {

        // Unit of length
        TextView unitOfLengthKm = (TextView) findViewById(R.id.unit_of_length_km);
        TextView unitOfLengthMi = (TextView) findViewById(R.id.unit_of_length_mi);
        // Only SYSTEM_IMPERIAL highlights miles. Any other unit value highlights kilometres.
        if (Player.getDistanceUnit() == GeoMath.SYSTEM_IMPERIAL) {
            unitOfLengthKm.setBackgroundColor(getResources().getColor(R.color.white));
            unitOfLengthKm.setTextColor(getResources().getColor(R.color.black_40p));
            unitOfLengthMi.setBackgroundColor(getResources().getColor(R.color.lightgreen));
            unitOfLengthMi.setTextColor(getResources().getColor(R.color.white));
        } else {
            unitOfLengthKm.setBackgroundColor(getResources().getColor(R.color.lightgreen));
            unitOfLengthKm.setTextColor(getResources().getColor(R.color.white));
            unitOfLengthMi.setBackgroundColor(getResources().getColor(R.color.white));
            unitOfLengthMi.setTextColor(getResources().getColor(R.color.black_40p));
        }

        // E-mail notifications
        TextView emailNotificationsOn = (TextView) findViewById(R.id.email_notifications_on);
        TextView emailNotificationsOff = (TextView) findViewById(R.id.email_notifications_off);
        if (Player.emailNotificationsEnabled()) {
            emailNotificationsOn.setBackgroundColor(getResources().getColor(R.color.lightgreen));
            emailNotificationsOn.setTextColor(getResources().getColor(R.color.white));
            emailNotificationsOff.setBackgroundColor(getResources().getColor(R.color.white));
            emailNotificationsOff.setTextColor(getResources().getColor(R.color.black_40p));
        } else {
            emailNotificationsOn.setBackgroundColor(getResources().getColor(R.color.white));
            emailNotificationsOn.setTextColor(getResources().getColor(R.color.black_40p));
            emailNotificationsOff.setBackgroundColor(getResources().getColor(R.color.lightgreen));
            emailNotificationsOff.setTextColor(getResources().getColor(R.color.white));
        }

        // App notifications
        TextView appNotificationsOn = (TextView) findViewById(R.id.app_notifications_on);
        TextView appNotificationsOff = (TextView) findViewById(R.id.app_notifications_off);
        if (Player.appNotificationsEnabled()) {
            appNotificationsOn.setBackgroundColor(getResources().getColor(R.color.lightgreen));
            appNotificationsOn.setTextColor(getResources().getColor(R.color.white));
            appNotificationsOff.setBackgroundColor(getResources().getColor(R.color.white));
            appNotificationsOff.setTextColor(getResources().getColor(R.color.black_40p));
        } else {
            appNotificationsOn.setBackgroundColor(getResources().getColor(R.color.white));
            appNotificationsOn.setTextColor(getResources().getColor(R.color.black_40p));
            appNotificationsOff.setBackgroundColor(getResources().getColor(R.color.lightgreen));
            appNotificationsOff.setTextColor(getResources().getColor(R.color.white));
        }

        // Name
        ((TextView) findViewById(R.id.name)).setText(Player.getName());

        // Email address
        ((TextView) findViewById(R.id.email)).setText(Player.getEmail());

    }

    @Override
    protected void onDestroy() {
        // An action still running leaves its progress dialog open; it closes with the screen, and
        // the static field lets go of it.
        if (progress != null) {
            // Dismissing here keeps a dialog from outliving its window when the screen goes away
            // mid-action.
            progress.dismiss();
            progress = null;
        }
        // Called after the dialog is cleared, while the window still exists.
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Finishes explicitly after super so the screen is gone before the transition is set.
        finish();
        // Must come right after finish() so the exit plays the slide-left/slide-right animation
        // instead of the default one.
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

}
