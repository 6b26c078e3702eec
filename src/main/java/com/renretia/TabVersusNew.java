/*
 * Builds the tab where the player starts a new versus match in one of three ways: with a random
 * opponent, by typing a traveller name, or by tapping a row in the list of earlier opponents,
 * which the tab also shows. Each of these opens the shared static progress dialog and runs
 * BackgroundNewVersusGame. On success that task starts BackgroundGetVersusGame with the returned
 * game id, which then opens ActivityGuess, or on failure goes back to the overview tab with an
 * error dialog. The opponent list is filled by reloadVersusOpponents, which runs
 * BackgroundGetVersusOpponents and, when no error comes back, rebuilds the rows in
 * showVersusOpponents from Player.getVersusOpponents(). The tasks reach the activity through weak
 * references, and before touching the UI they check that it is still alive and that the new-versus
 * tab fragment still has a view.
 */
package com.renretia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This fragment represents the content of the "New Versus" tab on the versus activity.
 */
public class TabVersusNew extends Fragment {
    /**
     * Activity cached when the view is created; the submit listener, onVisibleToUser and
     * reloadVersusOpponents use it to look up views in the activity layout rather than in this
     * fragment's view.
     */
    private FragmentActivity thisActivity = null;
    /**
     * Static so that the static task classes and the row listeners built in the static
     * showVersusOpponents can reach the dialog; each start click replaces it with a new dialog,
     * and a task's onPostExecute dismisses whichever dialog the field holds at that moment.
     */
    private static ProgressDialog progress;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.tab_versus_new, container, false);

        thisActivity = getActivity();
        // Without an attached activity no view is returned and the inflated layout is dropped, so
        // none of the listeners below are set.
        if(getActivity() == null)
            return null;

        // Register this fragment with the activity
        ((ActivityVersusMenu) getActivity()).setTabVersusNew(this);

        // Shares a plain-text invitation through the system chooser; the localized format string
        // receives the player's name as its only argument.
        final LinearLayout inviteButton = (LinearLayout) view.findViewById(R.id.invite_button);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(Language.get(R.string.versus_invite_text), Player.getName()));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Choose an app to invite your friend"));
            }
        });
        Animation.onClick(inviteButton);

        // Listener for the "random" button
        final LinearLayout randomButton = (LinearLayout) view.findViewById(R.id.random_button);
        // The random path passes an empty string to API.newVersusGame as the opponent name, while
        // the search path below refuses an empty name before any request is made.
        randomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show a wait message
                progress = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
                // Not cancelable, so the user cannot close it while the request runs; it is closed
                // in a task's onPostExecute or in onDestroy.
                progress.setCancelable(false);
                progress.setTitle(Language.get(R.string.new_versus_game_wait_title));
                progress.setMessage(Language.get(R.string.new_versus_game_wait));
                progress.show();

                BackgroundNewVersusGame backgroundNewVersusGame = new BackgroundNewVersusGame(getActivity());
                backgroundNewVersusGame.execute("");
            }
        });
        Animation.onClick(randomButton);

        // Listener for the search button
        LinearLayout searchButton = (LinearLayout) view.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views are looked up inside the tapped button. The label is swapped for the
                // name field and submit icon only while the label is visible, so later taps do
                // nothing until BackgroundNewVersusGame restores the label after a successful
                // start.
                if(v.findViewById(R.id.search_traveller).getVisibility() == View.VISIBLE) {
                    v.findViewById(R.id.search_traveller).setVisibility(View.GONE);
                    v.findViewById(R.id.traveller_name).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.traveller_name_submit).setVisibility(View.VISIBLE);
                }
            }
        });
        Animation.onClick(searchButton);

        // Listener for the search submit button
        ImageView searchTravellerSubmit = (ImageView) view.findViewById(R.id.traveller_name_submit);
        // The name is trimmed in place, so the field shows exactly what is sent; input of only
        // spaces, such as "   ", becomes "" and the method returns without opening the dialog.
        searchTravellerSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EditText that contains the traveller name
                EditText travellerName = (EditText) thisActivity.findViewById(R.id.traveller_name);

                // Trim the string
                travellerName.setText(travellerName.getText().toString().trim());

                // Return if the traveller name is empty
                if(travellerName.getText().toString().equals(""))
                    return;

                // Show a wait message
                progress = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
                progress.setCancelable(false);
                progress.setTitle(Language.get(R.string.new_versus_game_wait_title));
                progress.setMessage(Language.get(R.string.new_versus_game_wait));
                progress.show();

                // Start the game
                BackgroundNewVersusGame backgroundNewVersusGame = new BackgroundNewVersusGame(getActivity());
                // Reads the text after trimming, so the request gets the same name the field now
                // shows.
                backgroundNewVersusGame.execute(travellerName.getText().toString());
            }
        });

        //  Return the final view
        return view;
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

    /**
     * Each time the tab is shown, the activity's reload_button is hidden and the opponent list is
     * fetched again; when the activity is not cached, only the reload runs, and it returns at its
     * own guard.
     */
    public void onVisibleToUser() {
        if(thisActivity != null)
            thisActivity.findViewById(R.id.reload_button).setVisibility(View.GONE);
        reloadVersusOpponents();
    }

    /**
     * Refreshes the opponent list
     */
    public void reloadVersusOpponents() {
        // Without an attached activity nothing is cleared and no request is started.
        if(getActivity() == null)
            return;

        // Hide the reload icon and clear the list of opponents
        getActivity().findViewById(R.id.reload_icon_new).setVisibility(View.GONE);
        ((LinearLayout) thisActivity.findViewById(R.id.opponent_list)).removeAllViews();

        // Show the loading icon (spinner)
        getActivity().findViewById(R.id.loading_spinner_new).setVisibility(View.VISIBLE);

        // The task's onPostExecute hides the spinner again and then either fills the list or shows
        // the reload icon and an error dialog.
        BackgroundGetVersusOpponents backgroundGetVersusOpponents = new BackgroundGetVersusOpponents(getActivity());
        backgroundGetVersusOpponents.execute();
    }

    /**
     * Puts the opponents on the "new" tab
     * @param activity the activity containing the opponents
     */
    private static void showVersusOpponents(FragmentActivity activity) {
        // Static and given the activity so that BackgroundGetVersusOpponents can call it without a
        // fragment instance; every view is looked up through that activity.
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout opponentList = activity.findViewById(R.id.opponent_list);

        // Save the colors for the matches
        final int lightGray = ContextCompat.getColor(activity, R.color.lightgray);
        // Colours are resolved once, before the loop, and reused for every row.
        final int lightestGray = ContextCompat.getColor(activity, R.color.lightestgray);
        final int lightGreen = ContextCompat.getColor(activity, R.color.lightgreen);
        final int black80p = ContextCompat.getColor(activity, R.color.black_80p);
        final int red = ContextCompat.getColor(activity, R.color.red);

        // Remove all the old items
        opponentList.removeAllViews();

        // Get all the opponents
        ArrayList<VersusOpponent> versusOpponents = Player.getVersusOpponents();

        // Add all versus opponents
        int counter= 0, size=versusOpponents.size();
        // counter is raised once per row at the background line below, so after row k has been
        // built it equals k; the last row is therefore the one where counter equals size.
        for(final VersusOpponent currentOpponent : versusOpponents) {
            // Get the opponent entry
            LinearLayout opponentEntry = (LinearLayout) inflater.inflate(R.layout.opponent_entry, opponentList, false);

            // Show the relevant score for the team
            ImageView matchIcon = opponentEntry.findViewById(R.id.match_icon);
            TextView scores = opponentEntry.findViewById(R.id.scores);
            TextView statusText = opponentEntry.findViewById(R.id.status_text);
            scores.setText(String.format(Language.get(R.string.versus_new_score), currentOpponent.getOwnScore(), currentOpponent.getOpponentScore()));
            // The three comparisons are exclusive, so exactly one icon, colour and status text is
            // applied; for example, own score 3 against 5 takes only the third branch and gives
            // the lose icon, red text and the "behind" string.
            if(currentOpponent.getOwnScore() > currentOpponent.getOpponentScore()){
                matchIcon.setImageResource(R.drawable.win);
                scores.setTextColor(lightGreen);
                statusText.setText(Language.get(R.string.versus_new_leading));
            }
            if(currentOpponent.getOwnScore() == currentOpponent.getOpponentScore()){
                matchIcon.setImageResource(R.drawable.draw);
                scores.setTextColor(black80p);
                statusText.setText(Language.get(R.string.versus_new_draw));
            }
            if(currentOpponent.getOwnScore() < currentOpponent.getOpponentScore()){
                matchIcon.setImageResource(R.drawable.lose);
                scores.setTextColor(red);
                statusText.setText(Language.get(R.string.versus_new_behind));
            }

            // Show the opponent's name
            TextView opponentName = opponentEntry.findViewById(R.id.opponent_name);
            opponentName.setText(currentOpponent.getOpponentName());

            // Add a listener to the inner layout
            RelativeLayout innerLayout = opponentEntry.findViewById(R.id.match_inner_layout);
            // The post-increment alternates the row colours: the first row sees 0 and gets
            // lightGray, the second sees 1 and gets lightestGray, and so on, while counter ends up
            // holding the number of rows built.
            innerLayout.setBackgroundColor(counter++%2==0 ? lightGray : lightestGray);
            innerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Show a wait message
                    progress = new ProgressDialog(activity, R.style.ProgressDialogTheme);
                    progress.setCancelable(false);
                    progress.setTitle(Language.get(R.string.new_versus_game_wait_title));
                    progress.setMessage(Language.get(R.string.new_versus_game_wait));
                    progress.show();

                    // Start the game
                    BackgroundNewVersusGame backgroundNewVersusGame = new BackgroundNewVersusGame(activity);
                    backgroundNewVersusGame.execute(currentOpponent.getOpponentName());
                }
            });
            Animation.onClick(innerLayout);

            // Remove the margins of the last entry
            if(size == counter) {
                // With three opponents, counter reaches 3 on the third row and matches size, so
                // only that row gets zero margins; the new LinearLayout params keep the old width
                // and height through the copied MarginLayoutParams.
                ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(innerLayout.getLayoutParams());
                marginLayoutParams.setMargins(0, 0, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(marginLayoutParams);
                innerLayout.setLayoutParams(layoutParams);
            }

            // Add the entry to the list
            opponentList.addView(opponentEntry);
        }

        // Request a new layout of the list
        opponentList.requestLayout();
    }

    /**
     * Background task for getting a versus game
     */
    private static class BackgroundGetVersusGame  extends AsyncTask<String, Void, String> {
        /**
         * Kept from the first parameter so that onPostExecute can pass the same id on to
         * ActivityGuess.
         */
        private String versusGameID;
        /**
         * A weak reference lets the activity be collected while the request runs; it can therefore
         * be null when the result arrives, which every use checks.
         */
        private final WeakReference<FragmentActivity> activityReference;

        BackgroundGetVersusGame(FragmentActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            // Only params[0] is read, so execute must be given at least one argument;
            // BackgroundNewVersusGame passes the new id as text.
            versusGameID = params[0];
            // An empty string means success, and an API failure replaces it with the exception's
            // message. When the user is not logged in, the login screen is opened, the activity is
            // finished and the empty string is returned; onPostExecute then stops at its
            // isFinishing check.
            String error = "";
            try {
                // Do the actual API call
                API.getVersusGame(versusGameID);
            } catch(APIException e) {
                error = e.getMessage();
            } catch(NotLoggedInException e) {
                FragmentActivity activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }
            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            FragmentActivity activity = activityReference.get();
            // No UI work is done once the activity is gone, finishing or destroyed; onDestroy
            // closes the dialog.
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;

            // The tag is built as "android:switcher:" + pager id + ":" + position, the form
            // FragmentPagerAdapter uses for the new-match page at position 1. The result is only
            // used if that page still has a view.
            Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + activity.findViewById(R.id.pager).getId() + ":" + TabControllerVersus.TAB_VERSUS_NEW);
            if(frag.getView() == null)
                return;

            // Dismiss the progress popup window
            progress.dismiss();

            // On success, the fetched game is opened in ActivityGuess with the id stored in
            // doInBackground; the other arguments are passed as given.
            if(error.isEmpty())
                AppControl.switchToActivity(activity, ActivityGuess.class, false, 2, String.valueOf(versusGameID));
            else {
                // After a failed fetch the pager goes back to the overview tab before the error
                // dialog is shown.
                AppControl.switchToTab(TabControllerVersus.TAB_VERSUS_OVERVIEW, activity);
                // The positive button has no action of its own; the dialog closes when it or
                // anything outside it is tapped, since it is cancelable.
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("Error")
                        .setMessage(error)
                        .setIcon(android.R.drawable.ic_delete)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nothing
                            }
                        }).show();
            }
        }
    }

    /**
     * Background task for creating a new versus game
     */
    private static class BackgroundNewVersusGame extends AsyncTask<String, Void, String> {
        /**
         * Filled only when API.newVersusGame returns; if that call throws, it stays 0, but
         * onPostExecute then takes the error branch and never uses it.
         */
        private int versusGameID;
        private final WeakReference<FragmentActivity> activityReference;

        BackgroundNewVersusGame(FragmentActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            String error = "";
            try {
                // params[0] is the opponent name: empty for the random button, the trimmed search
                // text, or a list row's opponent name.
                versusGameID = API.newVersusGame(params[0]);
            } catch(APIException e) {
                error = e.getMessage();
            } catch(NotLoggedInException e) {
                FragmentActivity activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }
            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            FragmentActivity activity = activityReference.get();
            // Same guard as in BackgroundGetVersusGame: with the activity gone or closing, neither
            // the dialog nor any view is touched.
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;

            // The progress dialog is dismissed only after this check passes, so a result that
            // arrives after the tab's view is gone leaves the dialog to onDestroy.
            Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + activity.findViewById(R.id.pager).getId() + ":" + TabControllerVersus.TAB_VERSUS_NEW);
            if(frag.getView() == null)
                return;

            // Dismiss the waiting popup
            progress.dismiss();

            // On success the search widgets return to their first state (field cleared and hidden,
            // submit icon hidden, label shown), so the next search starts from the label.
            if(error.isEmpty()) {
                // Reset the name search
                ((EditText) activity.findViewById(R.id.traveller_name)).setText("");
                activity.findViewById(R.id.traveller_name).setVisibility(View.GONE);
                activity.findViewById(R.id.traveller_name_submit).setVisibility(View.GONE);
                activity.findViewById(R.id.search_traveller).setVisibility(View.VISIBLE);

                // Get the game
                BackgroundGetVersusGame backgroundGetVersusGame = new BackgroundGetVersusGame(activity);
                // The int id is turned into text because BackgroundGetVersusGame takes String
                // parameters and reads the id from params[0].
                backgroundGetVersusGame.execute(String.valueOf(versusGameID));
            }else
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                    .setTitle("Error")
                    .setMessage(error)
                    .setIcon(android.R.drawable.ic_delete)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Nothing
                        }
                    }).show();
        }
    }

    /**
     * Background task for getting the list of versus opponents
     */
    private static class BackgroundGetVersusOpponents extends AsyncTask<Void, Void, String> {
        /**
         * A weak reference, as in the other tasks, so that a slow request does not keep the
         * activity alive.
         */
        private final WeakReference<FragmentActivity> activityReference;

        BackgroundGetVersusOpponents(FragmentActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(Void... params) {
            String error = "";
            try {
                // No result is taken from this call; only whether it throws matters here, and the
                // list itself is read later from Player.getVersusOpponents() in
                // showVersusOpponents.
                API.getVersusOpponents();
            } catch(APIException e) {
                error = e.getMessage();
            } catch(NotLoggedInException e) {
                FragmentActivity activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }
            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            // Final so that the reload icon's listener below can capture it and start a retry on
            // the same activity.
            final FragmentActivity activity = activityReference.get();

            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;

            Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + activity.findViewById(R.id.pager).getId() + ":" + TabControllerVersus.TAB_VERSUS_NEW);
            // When the new-versus tab has no view, the spinner, list and reload icon are left
            // unchanged.
            if(frag.getView() == null)
                return;

            // Hide the loading gif (progress bar)
            activity.findViewById(R.id.loading_spinner_new).setVisibility(View.GONE);

            // An empty error builds the rows; any message leaves the list as it is and offers a
            // retry through the reload icon.
            if(error.isEmpty())
                showVersusOpponents(activity);
            else {
                // Show the reload icon
                ImageView reloadIcon = ((ImageView) activity.findViewById(R.id.reload_icon_new));
                reloadIcon.setVisibility(View.VISIBLE);
                // Each failure sets a new listener, replacing the old one. A tap repeats the
                // spinner setup of reloadVersusOpponents without clearing the list, then starts a
                // fresh task, which again ends in either the rows or this same error branch.
                reloadIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.findViewById(R.id.reload_icon_new).setVisibility(View.GONE);
                        activity.findViewById(R.id.loading_spinner_new).setVisibility(View.VISIBLE);

                        // Start background task getting versus opponents
                        BackgroundGetVersusOpponents backgroundGetVersusOpponents = new BackgroundGetVersusOpponents(activity);
                        backgroundGetVersusOpponents.execute();
                    }
                });

                // Notify user of the error
                new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("Error")
                        .setMessage(error)
                        .setIcon(android.R.drawable.ic_delete)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nothing
                            }
                        }).show();
            }
        }
    }
}
