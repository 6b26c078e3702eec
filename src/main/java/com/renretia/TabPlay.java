/*
 * Play tab of the home screen. onCreateView wires the social icons and registers the fragment with
 * ActivityHome. refreshUI runs on every resume and on every visibility change; it repaints the
 * profile and short ranking from Player and re-binds the game buttons. Starting singleplayer
 * either opens the guess screen directly or first runs BackgroundNewGame behind a progress dialog.
 * The task reports back through onPostExecute, which opens the game or shows an error.
 */
package com.renretia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class TabPlay extends Fragment {

	/**
	 * Root view from onCreateView, used only to find the icons; refreshUI looks up its views
	 * through the activity instead.
	 */
	View tabContent = null;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.tabContent = inflater.inflate(R.layout.tab_play, container, false);

		// With no attached activity, the method returns no view, and the fragment neither
		// registers with ActivityHome nor wires its icons.
		if (this.getActivity() == null) {
			return null;
		}
		((ActivityHome)this.getActivity()).setTabPlay(this);
		
		/* Facebook icon */
		final ImageView facebookIcon = (ImageView) this.tabContent.findViewById(R.id.facebookIcon);
		
		facebookIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppControl.openFacebook(getActivity());
			}
		});
		facebookIcon.setVisibility(View.VISIBLE);
		Animation.onTapAlpha(facebookIcon);
		
		/* Twitter icon */
		final ImageView twitterIcon = (ImageView) this.tabContent.findViewById(R.id.twitterIcon);
		
		twitterIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppControl.openTwitter(getActivity());
			}
		});
		twitterIcon.setVisibility(View.VISIBLE);
		Animation.onTapAlpha(twitterIcon);
		
		/* return view */
		return this.tabContent;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.refreshUI();
	}
	
	/**
	 * Public hook that repaints the tab the same way onResume does.
	 */
	public void onVisibleToUser() {
		this.refreshUI();
	}
	
	/**
	 * Reads Player fresh on each call, so stale numbers are replaced whenever it runs. Views are
	 * found through the activity, so the tab layout must already be in the activity's hierarchy.
	 * Player.getCurrentShortRanking() must return a ranking whose three entries are non-null.
	 */
	private void refreshUI() {
		if (this.getActivity() == null) {
			return;
		}
		
		/* Profile */
		((TextView)getActivity().findViewById(R.id.profile_name)).setText(Player.getName());
		((TextView)getActivity().findViewById(R.id.profile_hints)).setText(String.valueOf(Player.getHints()));
		((TextView)getActivity().findViewById(R.id.profile_games)).setText(String.valueOf(Player.getGames()));
		((TextView)getActivity().findViewById(R.id.profile_score)).setText(String.valueOf(Player.getScore()));
		((TextView)getActivity().findViewById(R.id.profile_uploads)).setText(String.valueOf(Player.getUploadsCount()));
		

		/* Short Ranking */
		final ShortRanking currentShortRanking = Player.getCurrentShortRanking();
		// All four rows are shown first so that a row hidden on an earlier pass reappears once
		// data arrives; the checks below then hide the empty ones.
		getActivity().findViewById(R.id.ranking_first).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.ranking_skip).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.ranking_next).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.ranking_last).setVisibility(View.VISIBLE);
		
		((TextView)getActivity().findViewById(R.id.ranking_first_rank)).
		setText(String.format(Language.get(R.string.ranking_list_controller_position), currentShortRanking.getFirstPlace().getRank()));
		((TextView)getActivity().findViewById(R.id.ranking_first_name)).setText(currentShortRanking.getFirstPlace().getName());
		((TextView)getActivity().findViewById(R.id.ranking_first_score)).setText(currentShortRanking.getFirstPlace().getScore());
		
		// An empty first-place name marks a missing entry. In that case both its row and the ⋮
		// separator row below it are hidden.
		if (currentShortRanking.getFirstPlace().getName().equals("")) {
			getActivity().findViewById(R.id.ranking_first).setVisibility(View.GONE);
			getActivity().findViewById(R.id.ranking_skip).setVisibility(View.GONE);
		}
		
		((TextView)getActivity().findViewById(R.id.ranking_skip_rank)).setText("⋮");
		((TextView)getActivity().findViewById(R.id.ranking_skip_name)).setText("⋮");
		((TextView)getActivity().findViewById(R.id.ranking_skip_score)).setText("⋮");
		
		((TextView)getActivity().findViewById(R.id.ranking_next_rank)).
		setText(String.format(Language.get(R.string.ranking_list_controller_position), currentShortRanking.getNextPlace().getRank()));
		((TextView)getActivity().findViewById(R.id.ranking_next_name)).setText(currentShortRanking.getNextPlace().getName());
		((TextView)getActivity().findViewById(R.id.ranking_next_score)).setText(currentShortRanking.getNextPlace().getScore());
		
		// The next-place row is hidden when its name is empty, and also whenever the player holds
		// rank 2.
		if (currentShortRanking.getNextPlace().getName().equals("") || Player.getRank() == 2) {
			getActivity().findViewById(R.id.ranking_next).setVisibility(View.GONE);
		}
		
		((TextView)getActivity().findViewById(R.id.ranking_my_rank)).
		setText(String.format(Language.get(R.string.ranking_list_controller_position), String.valueOf(Player.getRank())));
		((TextView)getActivity().findViewById(R.id.ranking_my_name)).setText(Player.getName());
		((TextView)getActivity().findViewById(R.id.ranking_my_score)).setText(String.valueOf(Player.getScore()));
		
		((TextView)getActivity().findViewById(R.id.ranking_last_rank)).
		setText(String.format(Language.get(R.string.ranking_list_controller_position), currentShortRanking.getLastPlace().getRank()));
		((TextView)getActivity().findViewById(R.id.ranking_last_name)).setText(currentShortRanking.getLastPlace().getName());
		((TextView)getActivity().findViewById(R.id.ranking_last_score)).setText(currentShortRanking.getLastPlace().getScore());
		
		// An empty last-place name hides the last row, using the same empty-name rule as above.
		if (currentShortRanking.getLastPlace().getName().equals("")) {
			getActivity().findViewById(R.id.ranking_last).setVisibility(View.GONE);
		}
		
		
		/* Singleplayer button */
		final LinearLayout singleplayer_button = (LinearLayout)getActivity().findViewById(R.id.singleplayer_button);
		
		/* Multiplayer button */
		final LinearLayout multiplayerButton = (LinearLayout)getActivity().findViewById(R.id.multiplayer_button);
		
		// These calls and every listener below are applied again on each refreshUI pass, replacing
		// the earlier listeners.
		Animation.onClick(singleplayer_button);
		Animation.onClick(multiplayerButton);
		
		/* Singleplayer click listener */
		singleplayer_button.setEnabled(true);
		singleplayer_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The button is enabled again either by the next refreshUI pass or by
				// onPostExecute after a failed load.
				singleplayer_button.setEnabled(false); /* to prevent multiple clicks */
				
				// When no game is ready, one is first fetched from the server behind a dialog the
				// user cannot cancel. Otherwise the guess screen opens at once.
				if (!Player.isSingleplayerGameAvailable()) {
					/* Show progress dialog and start background task */
					ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
					progressDialog.setCancelable(false);
					progressDialog.setTitle(Language.get(R.string.tab_main_load_new_game_title));
					progressDialog.setMessage(Language.get(R.string.tab_main_load_new_game));
					progressDialog.show();

					// The dialog is passed to the task so that it can be dismissed when the
					// request ends.
					new BackgroundNewGame(getActivity()).execute(progressDialog);
				} else {
					AppControl.switchToActivity(
						getActivity(), ActivityGuess.class, false,
						2, null);
				}
			}
		});
		
		/* Versus click listener */
		multiplayerButton.setEnabled(true);
		multiplayerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppControl.switchToActivity(getActivity(), ActivityVersusMenu.class, false, 2, null);
			}
		});

		/* Score onclick listener */
		getActivity().findViewById(R.id.score_section).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping the score section jumps to the ranking tab through the TabController
				// index constant.
				AppControl.switchToTab(TabController.TAB_RANKING, getActivity());
			}
		});

		/* Uploads onclick listener */
		getActivity().findViewById(R.id.uploads_section).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppControl.switchToTab(TabController.TAB_UPLOADS, getActivity());
			}
		});

		// Tapping the short ranking block also jumps to the ranking tab, just as the score section
		// does.
		getActivity().findViewById(R.id.short_ranking).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppControl.switchToTab(TabController.TAB_RANKING, getActivity());
			}
		});
	}


	/**
	 * BackgroundNewGame
	 * 
	 * Start a new singleplayer game.
	 */
	private static class BackgroundNewGame extends AsyncTask<ProgressDialog, Void, String> {
		/* weak reference so the task does not keep the activity alive */
		private final WeakReference<FragmentActivity> activityReference;
		BackgroundNewGame(FragmentActivity context) {
			this.activityReference = new WeakReference<>(context);
		}
		
		/* Executed in background */
		protected String doInBackground(ProgressDialog... progressDialog) {
			// An empty string tells onPostExecute that the call succeeded. An APIException
			// replaces it with the exception's message, which is then shown in the alert.
			String errorString = "";
			
			try {
				API.newSinglePlayerGame();
				
			} catch (APIException e) {
				errorString = e.getMessage();
			} catch (NotLoggedInException e) {
				// On NotLoggedInException the login screen is opened and this activity is
				// finished. errorString stays empty, but onPostExecute returns early because the
				// activity is then finishing.
				progressDialog[0].dismiss();
				FragmentActivity activity = this.activityReference.get();
				if (activity != null) {
					AppControl.switchToLogin(activity);
					activity.finish();
				}
			}
			
			progressDialog[0].dismiss();
			return errorString;
		}
		
		/* Called when the thread is done */
		protected void onPostExecute(String errorString) {
			final FragmentActivity activity = this.activityReference.get();
			// Skips all UI work if the activity was reclaimed, is finishing, or was destroyed
			// while the request ran.
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			    return;
			}
			
			ViewPager mViewPager = (ViewPager) activity.findViewById(R.id.pager);
			// FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>,
			// so this finds the play tab. If that tab currently has no view, the result is
			// dropped.
			Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + TabController.TAB_PLAY);
			if (f.getView() == null) {
				/* The play tab has no view */
				return;
			}

			// On success the guess screen opens with the newly loaded game.
			if (errorString.isEmpty()) {
				/* No error */
				AppControl.switchToActivity(activity, ActivityGuess.class, false, 2, null);
			} else {
				// Re-enables the button that was disabled on click, so the user can try again
				// after closing the alert.
				activity.findViewById(R.id.singleplayer_button).setEnabled(true);
				new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
						.setTitle("Error")
						.setMessage(errorString)
						.setIcon(android.R.drawable.ic_delete)
						.setCancelable(true)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							// The button only closes the dialog.
							public void onClick(DialogInterface dialog, int whichButton) { }
						}).show();
			}
		}
	}
}
