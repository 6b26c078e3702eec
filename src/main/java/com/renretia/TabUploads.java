/*
 * Runs an uploads tab with two jobs: it gates the upload button, and it shows a grid of pictures
 * the user has already uploaded. The button path goes through the runtime permissions, a camera
 * check and an enabled location provider. It then asks the server in the background whether an
 * upload is allowed and opens the upload screen if so. The static progress dialog is opened by
 * checkUploadPossible and closed by the check task's result or by onDestroy. The grid is rebuilt
 * two pictures per row after a background fetch, on onVisibleToUser or on onResume when Player's
 * update flag is set.
 */
package com.renretia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TabUploads extends Fragment {

	/**
	 * Static so that the static check task can reach the dialog without holding the fragment.
	 */
	private static ProgressDialog progress;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View tabUploads = inflater.inflate(R.layout.tab_uploads, container, false);
		
		// Returns no view when detached; the host is then cast to ActivityHome to register this
		// tab, so the fragment must live in that activity.
		if (getActivity() == null) {
			return null;
		}
		((ActivityHome) getActivity()).setTabUploads(this);

		LinearLayout uploadButton = tabUploads.findViewById(R.id.upload_button);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From API 23 the permissions are asked at runtime, and the check only runs from
				// onRequestPermissionsResult under request code 10.
				if (Build.VERSION.SDK_INT >= 23) {
					requestPermissions(new String[]{
							Manifest.permission.CAMERA,
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION},
							10);
				} else {
					// No runtime permissions on older devices
					checkUploadPossible();
				}
			}
		});
		Animation.onClick(uploadButton);

		// The forward flag is removed from the intent so it applies once, and the Player flag
		// makes onResume rebuild the list.
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null && extras.getString("param") != null
				&& extras.getString("param").equals("forward_to_uploads")) {
			getActivity().getIntent().removeExtra("param");
			Player.setUpdateUploadedPicturesList(true);
		}

		return tabUploads;
	}

	/**
	 * Clears the old rows, hides the empty-list texts and the reload icon, and shows the spinner
	 * before the fetch starts.
	 */
	public void onVisibleToUser() {
		if ((getActivity() != null) && (getActivity().findViewById(R.id.upload_overview) != null)) {
			LinearLayout mainLinearLayout = getActivity().findViewById(R.id.upload_overview);

			// Walks backwards because each removal shifts later children down; with four rows,
			// removing index 0 forward would move row 1 to index 0 and skip it. Only LinearLayout
			// children are rows, so the texts, icon and spinner stay.
			for (int cl = mainLinearLayout.getChildCount() - 1; cl >= 0; cl--) {
				View childLine = mainLinearLayout.getChildAt(cl);
				if (childLine instanceof LinearLayout) {
					mainLinearLayout.removeView(childLine);
				}
			}

			TextView noPhotos1 = getActivity().findViewById(R.id.no_photos_1);
			TextView noPhotos2 = getActivity().findViewById(R.id.no_photos_2);
			noPhotos1.setVisibility(View.GONE);
			noPhotos2.setVisibility(View.GONE);

			ImageView reloadIcon = getActivity().findViewById(R.id.reload_icon_uploads);
			reloadIcon.setVisibility(View.GONE);

			ProgressBar loadingSpinner = getActivity().findViewById(R.id.loading_spinner_uploads);
			loadingSpinner.setVisibility(View.VISIBLE);

			/* Code to refresh overview */
			final Runnable refreshOverview = new Runnable() {
				public void run() {
					// The activity is checked again because the fragment may have detached during
					// the 200 ms delay.
					if ((getActivity() != null) && (getActivity().findViewById(R.id.upload_overview) != null)) {
						new BackgroundRefreshUploadedPictures(getActivity()).execute();
					}
				}
			};
			Handler handler = new Handler();
			handler.postDelayed(refreshOverview, 200);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 10) { // Location + Camera
			// All three grants are needed; a denial or an interrupted request, which delivers an
			// empty array, shows the error instead.
			if ((grantResults.length == 3)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					&& (grantResults[1] == PackageManager.PERMISSION_GRANTED)
					&& (grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
				// Stop if camera + location is not available
				checkUploadPossible();
			} else {
				new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
						.setTitle("Error")
						.setMessage(Language.get(R.string.upload_tab_need_permissions))
						.setIcon(android.R.drawable.ic_delete)
						.setCancelable(true)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { }})
						.show();
			}
		}
	}

	/**
	 * Runs the local checks in order and stops at the first failure with its own dialog; only when
	 * both pass does the server check start.
	 */
	private void checkUploadPossible() {
		if (getActivity() == null)
			return;

		/*
		 * 1st Step: Check if Camera is available
		 */

		PackageManager packageManager = getActivity().getPackageManager();

		// FEATURE_CAMERA denotes a rear-facing camera, so a device with only a front camera stops
		// here.
		if (packageManager == null || !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
					.setTitle("Error")
					.setMessage(Language.get(R.string.upload_tab_no_camera))
					.setIcon(android.R.drawable.ic_delete)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { }})
					.show();
			return;
		}

		// 2nd step: Check GPS
		LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;

		if (lm != null) {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}

		// Either the GPS or the network provider is enough; only both off, or no location service,
		// stops the flow.
		if (lm == null || (!gps_enabled && !network_enabled)) {
			new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
					.setTitle("Error")
					.setMessage(Language.get(R.string.upload_tab_no_location_service))
					.setIcon(android.R.drawable.ic_delete)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { }})
					.show();
			return;
		}

		progress = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
		// Not cancelable, so no second check can be started while one runs; only the task result
		// or onDestroy closes it.
		progress.setCancelable(false);
		progress.setTitle(Language.get(R.string.upload_tab_preparing_title));
		progress.setMessage(Language.get(R.string.upload_tab_preparing));
		progress.show();

		new BackgroundUploadPossible(getActivity()).execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Player.getUpdateUploadedPicturesList()) {
			Player.setUpdateUploadedPicturesList(false);
			onVisibleToUser();
		}
	}

	@Override
	public void onDestroy() {
		// A check still running leaves its progress dialog open; it closes with the screen, and
		// the static field lets go of it.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		super.onDestroy();
	}

	// Async Task for checking if uploading a picture is allowed
	private static class BackgroundUploadPossible extends AsyncTask<Void, Void, String> {
		private final WeakReference<FragmentActivity> activityReference;

		// Only retain a weak reference to the activity
		BackgroundUploadPossible(FragmentActivity context) {
			activityReference = new WeakReference<>(context);
		}

		/**
		 * An empty string means the upload is allowed, and any text is the error shown to the
		 * user.
		 */
		protected String doInBackground(Void... nothing) {
			String errorText = "";
			try {
				errorText = API.uploadPictureAllowed();
			} catch(APIException e) {
				// On a login failure the text stays empty but the activity finishes, so
				// onPostExecute returns at its finishing check.
				errorText = e.getMessage();
			} catch(NotLoggedInException e) {
				FragmentActivity activity = activityReference.get();
				if (activity != null) {
					AppControl.switchToLogin(activity);
					activity.finish();
				}
			}

			return errorText;
		}

		protected void onPostExecute(String result) {
			// Get a reference to the activity if it is still there
			final FragmentActivity activity = activityReference.get();
			// The activity is held weakly, so it may be gone, finishing or destroyed by the time the
			// result arrives; then there is nothing to show, and onDestroy closes the dialog.
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

			// FragmentPagerAdapter tags its pages as "android:switcher:" + pager id + ":" +
			// position, so this finds the uploads tab by its position TAB_UPLOADS.
			Fragment tabUploadsFragment = activity.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:"
							+ activity.findViewById(R.id.pager).getId()
							+ ":" + TabController.TAB_UPLOADS);

			// If the tab has no view, the dialog stays open and onDestroy closes it.
			if (tabUploadsFragment.getView() == null)
				return;

			progress.dismiss();

			if (result.isEmpty()) {
				// An empty result opens the upload screen.
				AppControl.switchToActivity(activity, ActivityUpload.class, false, 1, null);
			} else {
				new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
						.setTitle("Error")
						.setMessage(result)
						.setIcon(android.R.drawable.ic_delete)
						.setCancelable(true)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { }})
						.show();
			}
		}
	}

	// Async Task for refreshing the list of uploaded pictures
	private static class BackgroundRefreshUploadedPictures extends AsyncTask<Void, Void, String> {
		private final WeakReference<FragmentActivity> activityReference;

		// Only retain a weak reference to the activity
		BackgroundRefreshUploadedPictures(FragmentActivity context) {
			activityReference = new WeakReference<>(context);
		}

		protected String doInBackground(Void... nothing) {
			String errorText = "";
			try {
				// Only errors are taken from this call; onPostExecute reads the pictures from
				// Player.getUploadedPictures.
				API.getUploadedPictures();
			} catch(APIException e) {
				errorText = e.getMessage();
			} catch(NotLoggedInException e) {
				FragmentActivity activity = activityReference.get();
				if (activity != null) {
					AppControl.switchToLogin(activity);
					activity.finish();
				}
			}

			return errorText;
		}

		protected void onPostExecute(final String result) {
			// Get a reference to the activity if it is still there
			final FragmentActivity activity = activityReference.get();
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

			Fragment tabUploadsFragment = activity.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:"
							+ activity.findViewById(R.id.pager).getId()
							+ ":" + TabController.TAB_UPLOADS);

			if (tabUploadsFragment.getView() == null)
				return;

			// The spinner shown by onVisibleToUser or the reload icon is hidden whether the fetch
			// worked or not.
			ProgressBar loadingSpinner = activity.findViewById(R.id.loading_spinner_uploads);
			loadingSpinner.setVisibility(View.GONE);

			final LinearLayout mainLinearLayout = activity.findViewById(R.id.upload_overview);
			if (mainLinearLayout == null) return;

			// Clears rows again, since another refresh may have filled the layout between the
			// request and this result.
			for (int cl = mainLinearLayout.getChildCount() - 1; cl >= 0; cl--) {
				View childLine = mainLinearLayout.getChildAt(cl);
				if (childLine instanceof LinearLayout) {
					mainLinearLayout.removeView(childLine);
				}
			}

			TextView noPhotos1 = activity.findViewById(R.id.no_photos_1);
			TextView noPhotos2 = activity.findViewById(R.id.no_photos_2);
			noPhotos1.setVisibility(View.GONE);
			noPhotos2.setVisibility(View.GONE);

			if (result.isEmpty()) {

				LayoutInflater mInflater = LayoutInflater.from(activity);

				ArrayList<UploadedPicture> uploadedPictures = Player.getUploadedPictures();
				int num = uploadedPictures.size();

				// Each pass fills one row and consumes up to two pictures, because i is also
				// advanced inside the loop. With num = 5 the rows hold pictures (0,1), (2,3) and
				// (4).
				if (num > 0) {
					// Two pictures per line
					for (int i = 0; i < num; i++) {
						LinearLayout line = (LinearLayout) mInflater.inflate(R.layout.tab_uploads_picture_line, mainLinearLayout, false);

						final UploadedPicture pic = uploadedPictures.get(i);
						ImageView im = line.findViewById(R.id.left_picture);
						im.setImageBitmap(pic.getPic());

						im.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String picID = String.valueOf(pic.getId());
								AppControl.switchToActivity(activity, ActivityUploadDetails.class, false, 1, picID);
							}
						});

						// These pictures are dimmed, their label is shown, and the click listener
						// set above is removed.
						if (pic.getStatus() > 1) {  // Pictures with status above 1 get no link to details
							im.setAlpha(0.5f);
							line.findViewById(R.id.left_picture_text).setVisibility(View.VISIBLE);
							im.setOnClickListener(null);
						}

						// Second picture
						if (++i < num) {
							// Reached when the pre-incremented i is still in range, meaning a
							// second picture exists for this row.
							final UploadedPicture pic2 = uploadedPictures.get(i);
							im = line.findViewById(R.id.right_picture);
							im.setImageBitmap(pic2.getPic());

							im.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String picID = String.valueOf(pic2.getId());
									AppControl.switchToActivity(activity, ActivityUploadDetails.class, false, 1, picID);
								}
							});

							if (pic2.getStatus() > 1) {  // Pictures with status above 1 get no link to details
								im.setAlpha(0.5f);
								line.findViewById(R.id.right_picture_text).setVisibility(View.VISIBLE);
								im.setOnClickListener(null);
							}
						} else if (num % 2 != 0) {
							im = line.findViewById(R.id.right_picture);
							im.setVisibility(View.GONE);
							TextView pictureText = line.findViewById(R.id.right_picture_text);
							pictureText.setVisibility(View.GONE);
						}

						mainLinearLayout.addView(line);
						mainLinearLayout.requestLayout();
					}
				} else {
					// With an empty list no rows are added and the two texts explain that there
					// are no photos.
					noPhotos1.setVisibility(View.VISIBLE);
					noPhotos2.setVisibility(View.VISIBLE);
				}

			} else {
				// Allow reload of uploads overview in case of an error
				ImageView reloadIcon = activity.findViewById(R.id.reload_icon_uploads);
				// On error the icon lets the user retry without leaving the tab.
				reloadIcon.setVisibility(View.VISIBLE);
				reloadIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						ImageView reloadIcon = activity.findViewById(R.id.reload_icon_uploads);
						reloadIcon.setVisibility(View.GONE);
						ProgressBar loadingSpinner = activity.findViewById(R.id.loading_spinner_uploads);
						loadingSpinner.setVisibility(View.VISIBLE);
						// The new task clears and rebuilds the rows itself, so the retry only
						// needs to swap the icon for the spinner.
						new BackgroundRefreshUploadedPictures(activity).execute();
					}
				});

				// The server error text is shown as is.
				new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
						.setTitle("Error")
						.setMessage(result)
						.setIcon(android.R.drawable.ic_delete)
						.setCancelable(true)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { }})
						.show();
			}
		}
	}

}
