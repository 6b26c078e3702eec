/*
 * Serves as the entry screen. It sets the application context, loads settings and restores any
 * stored session key, then waits 500 ms and picks one of two paths. Players who have completed the
 * introduction get a spinner and a background profile load that leads to the home screen. Everyone
 * else sees the logo slide up, two buttons fade in, and then chooses one. "Continue" opens the
 * login screen. "New Player" plays fireworks, fades both buttons out, then chains background
 * tasks: temporary account, then profile load, then a new single-player game. Each task hands on
 * to the next from its onPostExecute, and any error ends in a dialog that exits the process.
 */
package com.renretia;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.plattysoft.leonids.ParticleSystem;

import java.lang.ref.WeakReference;

public class ActivitySplash extends AppCompatActivity {

    /**
     * Kept so the anonymous listeners and Runnables can pass the activity itself, since `this`
     * inside them refers to the anonymous class.
     */
    private ActivitySplash thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout for this page
        setContentView(R.layout.activity_splash);

        thisActivity = this;

        // Provide the application context
        AppControl.setApplicationContext(this.getApplicationContext());

        // Load any saved settings
        Settings.load();

        // If a session key has been stored in the preferences, load it
        if (Settings.getSavedSessionKey() != null) {
            Player.setSessionKey(Settings.getSavedSessionKey());
        }

        // If the introduction is completed - show loading spinner while background process run
        if (Player.introductionIsCompleted()) {
            // Only the returning path shows the spinner right away; the selection path keeps it
            // hidden until the New Player flow has faded out the Continue button.
            findViewById(R.id.spinner).setVisibility(View.VISIBLE);
        }

        // Run the following code delayed
        Handler handler = new Handler();
        // The Handler is created on the UI thread, so the Runnable runs there and may touch views.
        // It checks introductionIsCompleted again when it runs instead of reusing the result from
        // onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the introduction has not yet been completed - ok to continue to show the initial user selection on this page
                if (!Player.introductionIsCompleted()) {
                    continueWithSelectionDialogue();
                }
                else {
                    continueWithLoadingUserData();
                    return;
                }
            }
        }, 500);
    }

    /**
     * Starts the profile load for a returning player. On success with the introduction completed,
     * that task opens the home screen and finishes this one.
     */
    private void continueWithLoadingUserData() {
        new BackgroundLoadProfile(this).execute();
    }

    /**
     * The click listeners are attached at once, even though both buttons only become visible later
     * through the delayed fade-ins.
     */
    private void continueWithSelectionDialogue() {
        // Move the logo up, so there's room for the user selection buttons
        float scale = this.getResources().getDisplayMetrics().density;
        ImageView logo = (ImageView)findViewById(R.id.logo);
        float dpValue = -80;
        // Converts -80 dp to pixels. For example, a density of 2.0 gives -160 px, and a negative
        // translationY moves the view up by that amount.
        float pixels = scale * dpValue;

        // Logo and spinner get the same offset and duration, so they move together and the spinner
        // stays in its place relative to the logo.
        ObjectAnimator anim = ObjectAnimator.ofFloat(logo, "translationY", pixels);
        anim.setDuration(1500);
        anim.start();

        // Move the loading spinner up aswell, so it end up rougly where the "continue" button ends up
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(findViewById(R.id.spinner), "translationY", pixels);
        anim2.setDuration(1500);
        anim2.start();

        // Run the following code delayed
        Handler handler = new Handler();
        // Timing from the start of the logo move: New Player starts fading in at 1500 ms, when the
        // 1500 ms slide ends. Continue starts at 2000 ms. Each fade lasts 2000 ms, so Continue is
        // fully shown at about 4000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fade in the "New Player" button
                final Button button = (Button) findViewById(R.id.new_player);
                YoYo.with(Techniques.FadeIn)
                      .duration(2000)
                      .interpolate(new AccelerateDecelerateInterpolator())
                      .withListener(new Animator.AnimatorListener() {
                              // Visibility is switched on only as the fade begins, so the button
                              // appears through the fade-in rather than before it.
                              @Override
                              public void onAnimationStart(Animator animator) { button.setVisibility(View.VISIBLE); }
                              @Override
                              public void onAnimationCancel(Animator animator) { }
                              @Override
                              public void onAnimationEnd(Animator animator) { }
                              @Override
                              public void onAnimationRepeat(Animator animator) { }
                        })
                        .playOn(button);
            }
        }, 1500);

        // In addition, run the following code delayed
        Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fade in the "Continue" button
                final Button button = (Button)findViewById(R.id.continue_game);
                YoYo.with(Techniques.FadeIn)
                        .duration(2000)
                        .interpolate(new AccelerateDecelerateInterpolator())
                        .withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) { button.setVisibility(View.VISIBLE); }
                                @Override
                                public void onAnimationCancel(Animator animator) { }
                                @Override
                                public void onAnimationEnd(Animator animator) { }
                                @Override
                                public void onAnimationRepeat(Animator animator) { }
                        })
                        .playOn(button);
            }
        }, 2000);

        // Get references to the buttons
        final Button new_player = (Button)findViewById(R.id.new_player);
        // Fetched as final locals so the click listener below can disable both buttons and fire
        // particles from New Player.
        final Button continue_game = (Button)findViewById(R.id.continue_game);

        // Add effects to the buttons
        Animation.onClick(new_player);
        Animation.onClick(continue_game);

        // React on tap on the "New player" button
        new_player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the "new player" button is pushed, we run the following code - first of all
                // disable the buttons, so the user can't click several times
                new_player.setEnabled(false);
                continue_game.setEnabled(false);

                // We then show some nice effects, and after the buttons have faded out we
                // switch user interface

                // First, some fireworks from the button
                ParticleSystem ps1 = new ParticleSystem(thisActivity, 100, R.drawable.star_green, 1500, R.id.fireworks);
                ps1.setScaleRange(0.7f, 1.3f);
                ps1.setSpeedRange(0.08f, 0.2f);
                ps1.setRotationSpeedRange(90, 180);
                ps1.setFadeOut(500, new AccelerateInterpolator());
                ps1.oneShot(new_player, 50);

                ParticleSystem ps2 = new ParticleSystem(thisActivity, 100, R.drawable.star_white, 1500, R.id.fireworks);
                ps2.setScaleRange(0.7f, 1.3f);
                ps2.setSpeedRange(0.08f, 0.2f);
                ps2.setRotationSpeedRange(90, 180);
                ps2.setFadeOut(500, new AccelerateInterpolator());
                ps2.oneShot(new_player, 50);

                // Run the following code delayed
                Handler handler = new Handler();
                // After the tap, New Player starts fading out at 1500 ms, about when the 1500 ms
                // particles expire. Continue starts at 2000 ms. Each fade lasts 1000 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Fade out the "New Player" button
                        final Button button = (Button)findViewById(R.id.new_player);
                        YoYo.with(Techniques.FadeOut)
                            .duration(1000)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) { }
                                    @Override
                                    public void onAnimationCancel(Animator animator) { }
                                    @Override
                                    public void onAnimationEnd(Animator animator) { button.setVisibility(View.INVISIBLE); }
                                    @Override
                                    public void onAnimationRepeat(Animator animator) { }
                            })
                            .playOn(button);
                    }
                }, 1500);

                // And in addition, show a spinner and load in a temporary account
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Fade out the "Continue" button
                        final Button button = (Button)findViewById(R.id.continue_game);
                        YoYo.with(Techniques.FadeOut)
                            .duration(1000)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) { }
                                    @Override
                                    public void onAnimationCancel(Animator animator) { }
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        button.setVisibility(View.INVISIBLE);
                                        findViewById(R.id.spinner).setVisibility(View.VISIBLE);
                                        new BackgroundCreateTemporaryAccount(thisActivity).execute();
                                    }
                                    @Override
                                    public void onAnimationRepeat(Animator animator) { }
                            })
                            .playOn(button);
                    }
                }, 2000);
            }
        });

        // React on tap on the continue_game button
        continue_game.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switch to the login/sign up page
                AppControl.switchToActivity(thisActivity, ActivityLogin.class, false, 2, null);
            }
        });
    }

    /**
     * Static, and holding the activity only through a WeakReference, so a running task keeps no
     * hidden reference to the outer instance and does not keep a closed screen alive.
     */
    private static class BackgroundCreateTemporaryAccount extends AsyncTask<Void, Void, String> {

        private final WeakReference<ActivitySplash> activityReference;

        BackgroundCreateTemporaryAccount(ActivitySplash context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            // An empty string means success, and onPostExecute tests exactly that. Only
            // APIException is caught here, and its message becomes the text shown in the error
            // dialog.
            String errorMessage = "";
            try {
                API.createTemporaryAccount();
            }
            catch (APIException err) {
                errorMessage = err.getMessage();
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage)
        {
            // get a reference to the activity if it is still there
            ActivitySplash activity = activityReference.get();
            // If the activity has been destroyed or is finishing, the result is dropped and no
            // further task or dialog follows.
            if(activity != null && !activity.isFinishing()) {
                if (errorMessage.isEmpty()) {
                    // load the user profile from the server
                    new BackgroundLoadProfile(activityReference.get()).execute();
                    return;
                }
                else {
                    // The spinner is hidden before the dialog. The dialog cannot be cancelled, so
                    // its only button, which calls System.exit(0), is the only way out.
                    activity.findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                    builder.setTitle("Error")
                            .setMessage(errorMessage)
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            System.exit(0);
                                        }
                                    }).show();
                }
            }
        }
    }

    /**
     * Used by both paths: directly for returning players, and after the temporary account for new
     * ones.
     */
    private static class BackgroundLoadProfile extends AsyncTask<Void, Void, String> {

        private final WeakReference<ActivitySplash> activityReference;

        BackgroundLoadProfile(ActivitySplash context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            String errorMessage = "";
            try {
                // APIException becomes a dialog message. NotLoggedInException instead redirects to
                // login and finishes the activity, which makes isFinishing() true. onPostExecute's
                // guard then skips the empty-message success branch, so no second screen opens.
                API.getProfile();
            }
            catch (APIException err) {
                errorMessage = err.getMessage();
            } catch (NotLoggedInException err) {
                // get a reference to the activity if it is still there
                ActivitySplash activity = activityReference.get();
                if(activity != null && !activity.isFinishing()) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
                else {
                    // With no live activity there is nothing to redirect, and onPostExecute will
                    // find the same state and do nothing.
                    return "";
                }
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage)
        {
            // get a reference to the activity if it is still there
            ActivitySplash activity = activityReference.get();
            if(activity != null && !activity.isFinishing()) {
                // Success splits on the introduction flag. Completed players go to home; others
                // get a new single-player game first.
                if (errorMessage.isEmpty()) {
                    if (Player.introductionIsCompleted()) {
                        activity.findViewById(R.id.spinner).setVisibility(View.INVISIBLE);

                        // check for a forwarding to a certain activity
                        String activityIntent = null;
                        Bundle extras = activity.getIntent().getExtras();
                        if (extras != null && extras.getString("forward") != null) {
                            // A "forward" extra on the launching intent becomes the value passed
                            // to the home screen. For example, a value of "x" gives
                            // "forward_to_x". Without the extra, null is passed.
                            activityIntent = "forward_to_" + extras.getString("forward");
                        }

                        AppControl.switchToActivity(activity, ActivityHome.class, true, 3, activityIntent);
                        activity.finish();
                    }
                    else {
                        // The spinner stays visible, because the new-game task hides it once it
                        // finishes.
                        new BackgroundNewGame(activityReference.get()).execute();
                    }
                } else {
                    // Here the spinner is left showing behind the dialog, and confirming the
                    // dialog exits the process.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                    builder.setTitle("Error")
                            .setMessage(errorMessage)
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            System.exit(0);
                                        }
                                    }).show();
                }
            }
        }
    }

    /**
     * The last link of the chain. It creates a single-player game and, on success, opens the guess
     * screen.
     */
    private static class BackgroundNewGame extends AsyncTask<Void, Void, String> {

        private final WeakReference<ActivitySplash> activityReference;

        BackgroundNewGame(ActivitySplash context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            String errorMessage = "";
            try {
                API.newSinglePlayerGame();
            }
            catch (APIException err) {
                // Both exception types become a non-empty message, so either one leads to the exit
                // dialog rather than the guess screen.
                errorMessage = err.getMessage();
            } catch (NotLoggedInException err) {
                // Report the missing login as a failure to create the temporary account
                errorMessage = Language.get(R.string.splash_create_temporary_account_error);
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage)
        {
            // get a reference to the activity if it is still there
            ActivitySplash activity = activityReference.get();
            if(activity != null && !activity.isFinishing()) {
                // Hidden before branching, so it is gone on both the success and the error
                // outcome.
                activity.findViewById(R.id.spinner).setVisibility(View.INVISIBLE);

                if (errorMessage.isEmpty()) {
                    // switch to the Guess page
                    AppControl.switchToActivity(activity, ActivityGuess.class, true, 3, null);
                    // Finishing the splash here means it does not remain underneath the guess
                    // screen.
                    activity.finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityReference.get(), R.style.AlertDialogTheme);
                    builder.setTitle("Error")
                           .setMessage(errorMessage)
                           .setIcon(android.R.drawable.ic_delete)
                           .setCancelable(false)
                           .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Same exit-only dialog as the other tasks, but labelled with the
                                // OK string instead of Yes.
                                System.exit(0);
                            }
                        }).show();
                }
            }
        }
    }
}
