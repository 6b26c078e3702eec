/*
 * Leaderboard tab. When it becomes visible, it either starts BackgroundGetRanking or, if Ranking
 * already holds data, fills the list once. showRanking binds a RankingListController to the list,
 * scrolls near the player's position, fills the top-three podium and reveals the sections. A
 * failed download shows an alert and a reload icon that restarts the same task.
 */
package com.renretia;

import android.app.AlertDialog;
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
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TabRanking extends Fragment {

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View tabContent = inflater.inflate(R.layout.tab_ranking, container, false);

		// With no attached activity, no view is returned and the fragment does not register with
		// ActivityHome.
		if (this.getActivity() == null) {
			return null;
		}
		((ActivityHome)this.getActivity()).setTabRanking(this);

		return tabContent;
	}

	/**
	 * Loading starts only from this method, never from onCreateView.
	 */
	public void onVisibleToUser() {
		if (this.getActivity() == null) {
			return;
		}

		// While loading, the reload icon is hidden and the spinner is shown; onPostExecute hides
		// the spinner again on either outcome.
		if (!Ranking.isAvailable()) {
			/* Load the ranking */
			getActivity().findViewById(R.id.reload_icon).setVisibility(View.GONE);
			getActivity().findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
			new BackgroundGetRanking(this.getActivity()).execute(); /* load the ranking */
		} else {
			/* Already loaded the ranking. Just show the results */
			ListView rankingList = (ListView) getActivity().findViewById(R.id.rankingList);
			// A list that already has an adapter was filled earlier, so it is neither rebuilt nor
			// scrolled again.
			if (rankingList.getAdapter() == null) {
				TabRanking.showRanking(this.getActivity());
			}
		}
	}
	
	/**
	 * Expects Ranking to hold loaded data and the ranking tab's views to be in the activity.
	 */
	private static void showRanking(FragmentActivity activity) {
		ListView rankingList = (ListView) activity.findViewById(R.id.rankingList);

		// The selection index is the player's rank minus 11, floored at 0. For example, rank 25
		// gives index 14, while rank 5 gives 0.
		rankingList.setAdapter(new RankingListController(activity));
		/* start the list ten entries above the player's own entry */
		rankingList.setSelection(
				(Ranking.getPlayerRank() - 11 < 0) ? 0 : Ranking.getPlayerRank() - 11);

		/* The top 3 players */
		ArrayList<String> names = Ranking.getNames();
		// Names and scores are read by the same index, so the scores list must be at least as long
		// as the names list.
		ArrayList<String> scores = Ranking.getScores();

		final TextView first_place_name = (TextView) activity.findViewById(R.id.first_place_name);
		final TextView first_place_score = (TextView) activity.findViewById(R.id.first_place_score);

		final TextView second_place_name = (TextView) activity.findViewById(R.id.second_place_name);
		final TextView second_place_score = (TextView) activity.findViewById(R.id.second_place_score);

		final TextView third_place_name = (TextView) activity.findViewById(R.id.third_place_name);
		final TextView third_place_score = (TextView) activity.findViewById(R.id.third_place_score);

		// With fewer than three entries, the remaining podium fields keep whatever text they had
		// before.
		if (names.size() > 0) {
			first_place_name.setText(names.get(0));
			first_place_score.setText(scores.get(0));
		}
		if (names.size() > 1) {
			second_place_name.setText(names.get(1));
			second_place_score.setText(scores.get(1));
		}
		if (names.size() > 2) {
			third_place_name.setText(names.get(2));
			third_place_score.setText(scores.get(2));
		}

		// The headings, list and podium are revealed only after the data has been filled in.
		activity.findViewById(R.id.headings).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.rankings).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.first_places).setVisibility(View.VISIBLE);
	}

	/**
	 * Get the ranking from the server
	 */
	private static class BackgroundGetRanking extends AsyncTask<Void, Void, String> {
		/* weak reference so the task does not keep the activity alive */
		private final WeakReference<FragmentActivity> activityReference;

		BackgroundGetRanking(FragmentActivity context) {
			activityReference = new WeakReference<>(context);
		}

		/* Executed in background */
		protected String doInBackground(Void... arg0) {
			// An empty string means success; an APIException replaces it with the message that the
			// alert will show.
			String errorString = "";

			try {
				API.getRanking();
			} catch (APIException e) {
				errorString = e.getMessage();
			} catch (NotLoggedInException e) {
				// errorString stays empty here, but onPostExecute returns early because finish()
				// marks the activity as finishing.
				FragmentActivity activity = activityReference.get();
				if (activity != null) {
					AppControl.switchToLogin(activity);
					activity.finish();
				}
			}

			return errorString;
		}

		/* Called when the thread is done */
		protected void onPostExecute(String errorString) {
			final FragmentActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
				return;
			}

			ViewPager mViewPager = (ViewPager) activity.findViewById(R.id.pager);
			// Looks up the ranking tab by the tag FragmentPagerAdapter gives its fragments. If the
			// tab has no view, the result is dropped.
			Fragment f = activity.getSupportFragmentManager().findFragmentByTag(
					"android:switcher:" +
							String.valueOf(mViewPager.getId()) + ":" +
							String.valueOf(TabController.TAB_RANKING));

			if (f.getView() == null) {
				/* The ranking tab has no view */
				return;
			}

			activity.findViewById(R.id.loading_spinner).setVisibility(View.GONE);
			if (errorString.isEmpty()) {
				/* No error */
				/* Load overview */
				TabRanking.showRanking(activity);
			} else {
				final ImageView reloadIcon = (ImageView)activity.findViewById(R.id.reload_icon);
				reloadIcon.setVisibility(View.VISIBLE);
				// Each failure installs a new listener that restarts the download with the same
				// activity.
				reloadIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						activity.findViewById(R.id.reload_icon).setVisibility(View.GONE);
						activity.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
						// A new task is created because an AsyncTask instance can run only once.
						new BackgroundGetRanking(activity).execute();
					}
				});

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
