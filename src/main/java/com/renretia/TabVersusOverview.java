package com.renretia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Tab at pager position 0 that lists the player's versus games. The background tasks find it by
 * the tag "android:switcher:<pagerId>:0", so it must stay at that position.
 */
public class TabVersusOverview extends Fragment {
    // Progressbar to show while loading multiplayer game
    private static ProgressDialog progress;

    // Store the activity to call findViewById() later
    private FragmentActivity thisActivity = null;

    // Used to reload the view periodically
    private Handler delayHandler = null;

    /**
     * Returns null when the fragment has no activity yet, so it is not registered with
     * ActivityVersusMenu.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.tab_versus_overview, container, false);

        // Remember the activity
        thisActivity = this.getActivity();

        // Register this tab with the activity
        if(this.getActivity() == null)
            return null;
        ((ActivityVersusMenu) this.getActivity()).setTabVersusOverview(this);

        // START NEW VERSUS GAME
        final LinearLayout new_versus_game = rootView.findViewById(R.id.new_match_button);
        new_versus_game.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The new-match tab is where a new match is started.
                AppControl.switchToTab(TabControllerVersus.TAB_VERSUS_NEW, getActivity());
            }
        });
        Animation.onClick(new_versus_game);

        return rootView;
    }

    /**
     * Called by the activity when this tab is shown; it also triggers a full reload of the list.
     */
    public void onVisibleToUser() {
        // Show reload button
        if(thisActivity != null)
            thisActivity.findViewById(R.id.reload_button).setVisibility(View.VISIBLE);

        // Reload versus games when tab becomes visible
        reloadVersusGames();
    }

    // Load versus games from the server
    public void reloadVersusGames() {
        // This check comes first because every later step looks views up through the activity.
        if(this.getActivity() == null)
            return;

        // Hide error icon
        this.getActivity().findViewById(R.id.reload_icon).setVisibility(View.GONE);

        // Empty list
        ((LinearLayout) thisActivity.findViewById(R.id.match_list)).removeAllViews();

        // Show loading spinner
        final ProgressBar loading_spinner = this.getActivity().findViewById(R.id.loading_spinner);
        // The spinner is hidden again in BackgroundGetVersusGames.onPostExecute, whether or not
        // the load failed.
        loading_spinner.setVisibility(View.VISIBLE);

        // Reload versus games in background
        new BackgroundGetVersusGames(this.getActivity()).execute(false);
    }

    // Show the games in an active ActivityVersusMenu
    private static void showVersusGames(final FragmentActivity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout match_list = activity.findViewById(R.id.match_list);

        final int lightgrayColor = ContextCompat.getColor(activity, R.color.lightgray);
        final int lightestgrayColor = ContextCompat.getColor(activity, R.color.lightestgray);
        final int lightgreenColor = ContextCompat.getColor(activity, R.color.lightgreen);
        final int grayColor = ContextCompat.getColor(activity, R.color.black_80p);
        final int redColor = ContextCompat.getColor(activity, R.color.red);

        // Clears old entries so a redraw never duplicates rows.
        match_list.removeAllViews();

        // i counts entries across all phases so the row colors keep alternating over phase
        // borders. j restarts for each phase and detects that phase's last entry.
        int i = 0;
        ArrayList<VersusGame> currentPhase = null;

        // The phases are drawn in a fixed order: running, then waiting, then finished.
        for (int phase = 0; phase <= 2; phase++) {
            // Get the versus games
            switch (phase) {
                case 0: currentPhase = Player.getRunningVersusGames();  break;
                case 1: currentPhase = Player.getWaitingVersusGames();  break;
                case 2: currentPhase = Player.getFinishedVersusGames(); break;
            }

            int j = 0;
            for (final VersusGame currentGame : currentPhase) {
                // Create match entry
                final LinearLayout match_entry = (LinearLayout) inflater.inflate((phase < 2) ? R.layout.match_entry : R.layout.match_entry_completed, match_list, false);

                final ImageView match_icon = match_entry.findViewById(R.id.match_icon);
                final TextView status_text = match_entry.findViewById(R.id.status_text);
                final TextView scores = match_entry.findViewById(R.id.scores);

                // Set the status text and color

                switch (phase) {
                    // RUNNING GAME
                    case 0:
                        status_text.setText("Your turn against");
                        match_icon.setImageResource(R.drawable.next);
                        break;

                    // OPPONENTS TURN
                    case 1:
                        status_text.setText("Waiting for");
                        match_icon.setImageResource(R.drawable.wait);
                        break;

                    // FINISHED GAME
                    case 2:
                        // A finished game whose winner matches none of the three constants keeps
                        // the layout's default text and icon.
                        if(currentGame.getWinner() == VersusGame.OWN_WIN) {
                            switch (currentGame.getWinReason()) {
                                case 2: status_text.setText("You won by timeout");      break;
                                case 3: status_text.setText("You won by resignation");  break;
                                default:    status_text.setText("Congratulations, you won!");
                            }
                            match_icon.setImageResource(R.drawable.win);
                            scores.setTextColor(lightgreenColor);
                            scores.setTypeface(null, Typeface.BOLD);
                        }
                        if(currentGame.getWinner() == VersusGame.OPPONENT_WIN) {
                            switch (currentGame.getWinReason()) {
                                case 2: status_text.setText("You lost by timeout");     break;
                                case 3: status_text.setText("You lost by resignation"); break;
                                default:    status_text.setText("You lost");
                            }
                            match_icon.setImageResource(R.drawable.lose);
                            scores.setTextColor(redColor);
                            scores.setTypeface(null, Typeface.BOLD);
                        }
                        if(currentGame.getWinner() == VersusGame.DRAW) {
                            status_text.setText("Match ended in a draw");
                            match_icon.setImageResource(R.drawable.draw);
                            scores.setTextColor(grayColor);
                            scores.setTypeface(null, Typeface.BOLD);
                        }
                        break;
                }

                // Set the opponent username
                final TextView opponent_name = match_entry.findViewById(R.id.opponent_name);
                // An empty opponent name is shown as "Random".
                opponent_name.setText(currentGame.getOpponentName().equals("") ? "Random" : currentGame.getOpponentName());

                // Set the scores
                scores.setText(String.format(Language.get(R.string.versus_overview_score), currentGame.getOwnScore(), currentGame.getOpponentScore()));

                // Show remaining time
                if(currentGame.getTimeRemaining() > 0) {
                    // Minutes and zero-padded seconds, e.g. 125 gives "2:05 left". The division is
                    // on ints, so the floor does not change the result.
                    String time = String.valueOf((int)Math.floor(currentGame.getTimeRemaining()/60)) + ":" + String.format(Locale.US,"%02d", currentGame.getTimeRemaining()%60) + " left";

                    TextView time_left = match_entry.findViewById(R.id.time_left);
                    time_left.setText(time);
                    time_left.setVisibility(View.VISIBLE);
                }

                // Inner layout of the entry
                RelativeLayout match_inner_layout = match_entry.findViewById(R.id.match_inner_layout);

                // Alternate the background color between entries
                match_inner_layout.setBackgroundColor(i%2 == 0 ? lightgrayColor : lightestgrayColor);

                // Open versus game when tapped
                match_inner_layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Show loading screen
                        progress = new ProgressDialog(activity, R.style.ProgressDialogTheme);
                        progress.setCancelable(false);
                        progress.setTitle(Language.get(R.string.load_versus_game_wait_title));
                        progress.setMessage(Language.get(R.string.load_versus_game_wait));
                        progress.show();

                        // Get the versus game
                        new BackgroundGetVersusGame(activity).execute(String.valueOf(currentGame.getID()));
                    }
                });
                Animation.onClick(match_inner_layout);

                // Resign versus game when long tapped
                match_inner_layout.setOnLongClickListener(new View.OnLongClickListener() {
                    // Returning true consumes the long tap, so the normal tap handler does not
                    // also open the game.
                    public boolean onLongClick(View view) {
                        // Game completed, don't allow to resign
                        if(currentGame.getWinner() > VersusGame.NO_WINNER)
                            return true;

                        // Hide score
                        match_entry.findViewById(R.id.scores).setVisibility(View.GONE);
                        match_entry.findViewById(R.id.time_left).setVisibility(View.GONE);

                        // Show resign button
                        match_entry.findViewById(R.id.resign_icon).setVisibility(View.VISIBLE);
                        match_entry.findViewById(R.id.resign_icon).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Show confirmation
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                                builder.setTitle(Language.get(R.string.resign_versus_game_confirmation_title));
                                builder.setMessage(Language.get(R.string.resign_versus_game_confirmation));
                                builder.setIcon(R.drawable.resign);
                                builder.setCancelable(true);
                                builder.setPositiveButton("Resign",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface currentDialog, int result) {
                                                currentDialog.dismiss();

                                                // Show loading screen
                                                progress = new ProgressDialog(activity, R.style.ProgressDialogTheme);
                                                progress.setCancelable(false);
                                                progress.setTitle(Language.get(R.string.resign_versus_game_wait_title));
                                                progress.setMessage(Language.get(R.string.resign_versus_game_wait));
                                                progress.show();

                                                // Resign the versus game
                                                new BackgroundResignVersusGame(activity).execute(String.valueOf(currentGame.getID()));
                                            }
                                        }
                                );
                                builder.setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface currentDialog, int i) {
                                                currentDialog.dismiss();
                                            }
                                        }
                                );

                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });

                        return true;
                    }
                });

                // Add the match entry to the GUI
                match_list.addView(match_entry);

                j++;
                i++;

                // Add an empty area to separate the different matches
                if(j == currentPhase.size() && phase < 2) {
                    // The spacer reuses the match_entry layout but only uses its inner layout as a
                    // gray bar.
                    LinearLayout match_entry_spacer = (LinearLayout) inflater.inflate(R.layout.match_entry, match_list, false);
                    RelativeLayout match_entry_spacer_inner = match_entry_spacer.findViewById(R.id.match_inner_layout);

                    // Set the color and position of the gray rectangle
                    match_entry_spacer_inner.setBackgroundColor(lightgrayColor);
                    final float scale = activity.getResources().getDisplayMetrics().density;
                    ViewGroup.LayoutParams layoutParams = match_entry_spacer_inner.getLayoutParams();
                    // A 20 dp height, e.g. density 2.0 gives 40 px.
                    layoutParams.height = (int) (20 * scale); // Convert dips to pixels
                    match_entry_spacer_inner.setLayoutParams(layoutParams);
                    ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(match_entry_spacer_inner.getLayoutParams());
                    marginParams.setMargins(0, 0, 0, 0);
                    // Wraps the params as LinearLayout params with zero margins, dropping any
                    // margins from the layout file.
                    match_entry_spacer_inner.setLayoutParams(new LinearLayout.LayoutParams(marginParams));

                    match_list.addView(match_entry_spacer);
                }
            }
        }

        match_list.requestLayout();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove the reload callback function
        if(delayHandler != null) {
            // Stops the 30 second reload loop. Without this it would keep rescheduling itself
            // while the tab is paused.
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Load versus games when app becomes visible
        reloadVersusGames();
        // Start periodic reloading
        createNewDelayedReload();
    }

    @Override
    public void onDestroy() {
        // A request still running leaves its progress dialog open; it closes with the screen, and
        // the static field lets go of it.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        super.onDestroy();
    }

    // Reload the versus game overview every 30 seconds
    private void createNewDelayedReload() {
        // A new Handler replaces the field each time, so onPause always cancels the latest
        // scheduled callback.
        delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            public void run() {
                // Quiet reload: the list is redrawn only if the game IDs changed, and errors are
                // not shown.
                new BackgroundGetVersusGames(getActivity()).execute(true);
                // Reschedules itself, so this runs every 30000 ms until onPause clears the
                // handler.
                createNewDelayedReload();
            }
        }, 30000);
    }

    // Create a checksum for the loaded versus games
    private static String createChecksum() {
        String checksum = "";
        ArrayList<VersusGame> currentPhase = null;

        for (int phase = 0; phase <= 2; phase++) {
            // Get the versus games
            switch (phase) {
                case 0: currentPhase = Player.getRunningVersusGames();  break;
                case 1: currentPhase = Player.getWaitingVersusGames();  break;
                case 2: currentPhase = Player.getFinishedVersusGames(); break;
            }
            StringBuilder phase_ids = new StringBuilder();
            for (VersusGame currentGame : currentPhase) {
                phase_ids.append(String.valueOf(currentGame.getID()));
                phase_ids.append("/");
            }

            checksum += phase_ids.toString();
        }

        return checksum;
    }

    // Load a versus game from the server
    private static class BackgroundGetVersusGame extends AsyncTask<String, Void, String> {
        private String versusGameID;
        private final WeakReference<FragmentActivity> activityReference;

        // only retain a weak reference to the activity
        BackgroundGetVersusGame(FragmentActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... params) {
            String error_message = "";

            // Get the game ID
            versusGameID = params[0];

            try {
                API.getVersusGame(versusGameID);
            } catch(APIException exception) {
                error_message = exception.getMessage();
            } catch(NotLoggedInException exception) {
                // The activity may already be gone when this runs, because only a weak reference
                // is held.
                FragmentActivity activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }

            return error_message;
        }

        @Override
        protected void onPostExecute(String error_message) {
            // Get a reference to the activity if it is still there
            FragmentActivity activity = activityReference.get();
            // Drops the result if the activity is gone, closing or destroyed, so no dialog is shown
            // on a dead window; onDestroy closes the progress dialog.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

            // Get a reference to the this tab fragment
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            ViewPager viewPager = activity.findViewById(R.id.pager);
            Fragment thisFragment = fragmentManager.findFragmentByTag("android:switcher:" + String.valueOf(viewPager.getId()) + ":" + String.valueOf(TabControllerVersus.TAB_VERSUS_OVERVIEW));

            // Make sure the the fragment is still visible to the user
            if(thisFragment.getView() == null)
                return;

            // Close loading dialog
            progress.dismiss();

            if(error_message.isEmpty()) {
                // Show guessing screen again
                AppControl.switchToActivity(activity, ActivityGuess.class, false, 2, String.valueOf(versusGameID));
            }
            else {
               new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("Error")
                        .setMessage(error_message)
                        .setIcon(android.R.drawable.ic_delete)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Dialog closed. Nothing to do
                                    }
                                }
                        )
                        .show();
            }
        }
    }

    // Resign a versus game on the server
    private static class BackgroundResignVersusGame extends AsyncTask<String, Void, String> {
        private final WeakReference<FragmentActivity> activityReference;

        // only retain a weak reference to the activity
        BackgroundResignVersusGame(FragmentActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... params) {
            String error_message = "";

            // Get the game ID
            String versusGameID = params[0];

            try {
                error_message = API.resignVersusGame(versusGameID);
            } catch(APIException exception) {
                error_message = exception.getMessage();
            } catch(NotLoggedInException exception) {
                FragmentActivity activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }

            return error_message;
        }

        @Override
        protected void onPostExecute(String error_message) {
            // Get a reference to the activity if it is still there
            FragmentActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

            // Get a reference to the this tab fragment
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            ViewPager viewPager = activity.findViewById(R.id.pager);
            Fragment thisFragment = fragmentManager.findFragmentByTag("android:switcher:" + String.valueOf(viewPager.getId()) + ":" + String.valueOf(TabControllerVersus.TAB_VERSUS_OVERVIEW));

            // Make sure the the fragment is still visible to the user
            if(thisFragment.getView() == null)
                return;

            // Close loading dialog
            progress.dismiss();

            if(error_message.isEmpty()) {
                // Empty list
                ((LinearLayout) activity.findViewById(R.id.match_list)).removeAllViews();

                // Show loading spinner
                final ProgressBar loading_spinner = activity.findViewById(R.id.loading_spinner);
                loading_spinner.setVisibility(View.VISIBLE);

                // Reload versus games
                new BackgroundGetVersusGames(activity).execute(false);
            }
            else {
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("Error")
                        .setMessage(error_message)
                        .setIcon(android.R.drawable.ic_delete)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Dialog closed. Nothing to do
                                    }
                                }
                        )
                        .show();
            }
        }
    }

    // Load versus games from the server
    private static class BackgroundGetVersusGames extends AsyncTask<Boolean, Void, String> {
        private String oldIDs = "";
        private boolean quiet;
        private final WeakReference<FragmentActivity> activityReference;

        // Only retain a weak reference to the activity
        BackgroundGetVersusGames(FragmentActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Boolean... params) {
            String error_message = "";

            // Get the quiet boolean
            quiet = params[0];

            // Get current versus games Checksum
            if (quiet)
                oldIDs = createChecksum();

            try {
                API.getVersusGames();
            } catch (APIException exception) {
                error_message = exception.getMessage();
            } catch (NotLoggedInException exception) {
                FragmentActivity activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }

            return error_message;
        }

        @Override
        protected void onPostExecute(String error_message) {
            // Get a reference to the activity if it is still there
            final FragmentActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

            // Get a reference to the this tab fragment
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            ViewPager viewPager = activity.findViewById(R.id.pager);
            Fragment thisFragment = fragmentManager.findFragmentByTag("android:switcher:" + String.valueOf(viewPager.getId()) + ":" + String.valueOf(TabControllerVersus.TAB_VERSUS_OVERVIEW));

            // Make sure the the fragment is still visible to the user
            if(thisFragment.getView() == null)
                return;

            // Remove loading spinner
            final ProgressBar loading_spinner = activity.findViewById(R.id.loading_spinner);
            // Hidden in both the success and the error case.
            loading_spinner.setVisibility(View.GONE);

            if(error_message.isEmpty()) {
                // Skip redrawing only if quiet and the games are unchanged
                if((!quiet) || (!createChecksum().equals(oldIDs)))
                    showVersusGames(activity);
            }
            else {
                // If loading is not quiet, show reload button. If quiet, do nothing
                if(!quiet) {
                    // Show error icon
                    final ImageView reload_icon = activity.findViewById(R.id.reload_icon);
                    reload_icon.setVisibility(View.VISIBLE);

                    // Reload versus games when tapped again
                    reload_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Hide error icon
                            final ImageView reload_icon = activity.findViewById(R.id.reload_icon);
                            reload_icon.setVisibility(View.GONE);

                            // Show loading spinner
                            final ProgressBar loading_spinner = activity.findViewById(R.id.loading_spinner);
                            loading_spinner.setVisibility(View.VISIBLE);

                            // Reload versus games in background
                            new BackgroundGetVersusGames(activity).execute(false);
                        }
                    });

                    // Show error message
                    new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                            .setTitle("Error")
                            .setMessage(error_message)
                            .setIcon(android.R.drawable.ic_delete)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Dialog closed. Nothing to do
                                        }
                                    }
                            )
                            .show();
                }
            }
        }
    }
}
