/*
 * Shows one uploaded picture, picked by the numeric id passed in the "param" intent extra and
 * looked up in Player's uploaded-picture list, with its city, country, average distance and a map.
 * The map gets a heatmap of the guessed coordinates and a green pin at the picture's own location.
 * An overlay covers the map: hiding it fades it out and then enables map gestures, while the back
 * button or system back brings it back before the screen can be left. Deleting asks for
 * confirmation, shows a shared progress dialog and runs a background task that calls the API and,
 * on success, closes the screen.
 */
package com.renretia;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.heatmaps.HeatmapTileProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUploadDetails extends AppCompatActivity implements OnMapReadyCallback {
	private ActivityUploadDetails thisActivity;
	/**
	 * Static so the static nested delete task can dismiss it without holding the activity; it is
	 * set when a delete starts and cleared in onDestroy.
	 */
	private static ProgressDialog progress;
	private GoogleMap googleMap;
	/**
	 * Stays null when no uploaded picture has the requested id; onCreate then stops before filling
	 * the views or requesting the map.
	 */
	private UploadedPicture currentPicture = null;
	private int pictureId;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_details);
		thisActivity = this;
		AppControl.applyActionBarSettings(this);


		ImageView back_button = (ImageView)findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares its rule with onBackPressed: while the overlay is hidden, a press shows
				// it again instead of leaving.
				if (findViewById(R.id.overlay).getVisibility() == View.INVISIBLE) showOverlay();
				else onBackPressed();
			}
		});
		back_button.setVisibility(View.VISIBLE);
		Animation.onTapAlpha(back_button);

		ImageView delete_button = (ImageView)findViewById(R.id.delete_button);
		delete_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme);
				builder.setTitle(Language.get(R.string.upload_details_delete_title));
				builder.setMessage(Language.get(R.string.upload_details_delete));
				builder.setCancelable(true);

				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Not cancelable, so the user waits until the task's onPostExecute or
						// onDestroy dismisses it.
						progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
						progress.setCancelable(false);
						progress.setTitle(Language.get(R.string.upload_details_wait_title));
						progress.setIndeterminate(true);
						progress.setMessage(Language.get(R.string.upload_details_wait));
						progress.show();

						ActivityUploadDetails.BackgroundDeleteUploadedPic backgroundPic = new ActivityUploadDetails.BackgroundDeleteUploadedPic(thisActivity);
						// The id travels as a string, the task's only parameter.
						backgroundPic.execute(String.valueOf(pictureId));
					}
				});

				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		delete_button.setVisibility(View.VISIBLE);
		Animation.onTapAlpha(delete_button);


		Bundle extras = getIntent().getExtras();
		// Without the extra the screen leaves at once, and the return keeps the rest of onCreate
		// from running with an unset id.
		if (extras != null && extras.getString("param") != null) pictureId = Integer.valueOf(extras.getString("param"));
		else {
			onBackPressed();
			return;
		}

		ArrayList<UploadedPicture> pictures = Player.getUploadedPictures();
		// The loop does not stop at a match, so if ids repeat, the last matching picture is used.
		for (int i = 0; i < pictures.size(); i ++) {
			UploadedPicture picture = pictures.get(i);
			if (pictureId == picture.getId()) currentPicture = picture;
		}

		if (currentPicture == null) return;

		((ImageView)findViewById(R.id.rotatedPicture)).setImageBitmap(currentPicture.getPicWithWindow());
		((TextView)findViewById(R.id.city)).setText(String.valueOf(currentPicture.getCity()));
		((TextView)findViewById(R.id.country)).setText(String.valueOf(currentPicture.getCountry()));
		((TextView)findViewById(R.id.average_distance)).setText(GeoMath.getConvertedDistance(currentPicture.getAverageDistance(), Player.getDistanceUnit()));


		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// onMapReady runs later and reads currentPicture, which is why the map is only requested
		// once a picture was found.
		mapFragment.getMapAsync(this);

		TextView hide_overlay = (TextView)findViewById(R.id.hide_overlay);
		hide_overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				YoYo.with(Techniques.FadeOut)
						.duration(500)
						.interpolate(new AccelerateDecelerateInterpolator())
						.withListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
								// Unclickable while fading, so a second tap cannot start another
								// fade on the same view.
								findViewById(R.id.hide_overlay).setClickable(false);
							}

							@Override public void onAnimationRepeat(Animator animation) {}
							@Override public void onAnimationCancel(Animator animation) {}

							@Override
							public void onAnimationEnd(Animator animation) {
								findViewById(R.id.overlay).setVisibility(View.INVISIBLE);
								findViewById(R.id.hide_overlay).setClickable(true);
								// Gestures are only enabled once the overlay has fully faded, so
								// the map does not react to touches that are meant for the
								// overlay. The map may not have been delivered yet.
								if (googleMap != null) {
									googleMap.getUiSettings().setAllGesturesEnabled(true);
									googleMap.getUiSettings().setZoomControlsEnabled(false);
									googleMap.getUiSettings().setTiltGesturesEnabled(false);
								}
							}
						})
						.playOn(findViewById(R.id.overlay));
			}
		});

	}


	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;

		// Gestures stay off while the overlay covers the map; the hide_overlay fade turns them on
		// at its end.
		this.googleMap.getUiSettings().setAllGesturesEnabled(false);

		ArrayList<LatLng> coords = new ArrayList<>();
		String guessedCoordsUnseparated = currentPicture.getGuessedCoordinates().trim();
		// Entries are JSON objects joined by " , ", e.g. {"lat":1,"lng":2} , {"lat":3,"lng":4}
		// gives two entries, read as (1,2) and (3,4).
		String[] guessedCoordsSeparated = guessedCoordsUnseparated.split(" , ");

		// An empty string splits into one empty element, so this check skips parsing when there
		// are no guesses.
		if (guessedCoordsSeparated.length > 0 && !guessedCoordsSeparated[0].equals("")) {
			// A malformed entry is skipped, and the others are still shown.
			for (String coord : guessedCoordsSeparated) {
				try {
					JSONObject json = new JSONObject(coord.trim());
					Double lat = Double.valueOf(json.get("lat").toString());
					Double lng = Double.valueOf(json.get("lng").toString());

					coords.add(new LatLng(lat, lng));
				} catch (JSONException ignored) {}
			}

			// The heatmap builder rejects an empty list, so there is no heatmap when no entry
			// could be read.
			if (!coords.isEmpty()) {
				HeatmapTileProvider mProvider = new HeatmapTileProvider.Builder()
						.data(coords)
						.build();

				this.googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(mProvider));
			}
		}


		Drawable pinDrawable = getResources().getDrawable(R.drawable.pin_green);

		Bitmap pinBitmap = ((BitmapDrawable)pinDrawable).getBitmap();
		// The pin is scaled to 64 by 92 pixels without filtering.
		int pinWidth = 64, pinHeight = 92;
		Bitmap resized = Bitmap.createScaledBitmap(pinBitmap, pinWidth, pinHeight, false);

		LatLng coord = new LatLng(currentPicture.getLatitude(), currentPicture.getLongitude());
		this.googleMap.addMarker(new MarkerOptions().position(coord).flat(true)
							 .visible(true)
							 .icon(BitmapDescriptorFactory.fromBitmap(resized)));

		// Zoom 0 shows the whole world centred on the true location, so guesses far from it stay
		// in view.
		this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coord, 0));
		this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning true consumes the click, so the map's default marker handling does not
				// run.
				return true;
			}
		});
	}



	@Override
	protected void onDestroy() {
		// A delete still running leaves its progress dialog open; it closes with the screen, and
		// the static field lets go of it.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (findViewById(R.id.overlay).getVisibility() == View.INVISIBLE) showOverlay();
		else {
			super.onBackPressed();
			// Finishing after the default handling lets the slide transition replace the default
			// one.
			thisActivity.finish();
			thisActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}



	/**
	 * Fades the overlay in: it becomes visible as the fade starts, the back button is unclickable
	 * while it runs, and map gestures are disabled when it ends.
	 */
	private void showOverlay() {
		YoYo.with(Techniques.FadeIn)
				.duration(500)
				.interpolate(new AccelerateDecelerateInterpolator())
				.withListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						findViewById(R.id.back_button).setClickable(false);
						findViewById(R.id.overlay).setVisibility(View.VISIBLE);
					}

					@Override public void onAnimationRepeat(Animator animation) {}
					@Override public void onAnimationCancel(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {
						findViewById(R.id.back_button).setClickable(true);
						if (googleMap != null) googleMap.getUiSettings().setAllGesturesEnabled(false);
					}
				})
				.playOn(findViewById(R.id.overlay));
	}







	/**
	 * Static and holding only a weak reference, so a running delete does not keep a closed screen
	 * in memory.
	 */
	private static class BackgroundDeleteUploadedPic extends AsyncTask<String, Void, String> {
		private final WeakReference<ActivityUploadDetails> activityReference;

		BackgroundDeleteUploadedPic(ActivityUploadDetails activity) {
			activityReference = new WeakReference<>(activity);
		}

		@Override
		protected String doInBackground(String... strings) {
			// An empty string means success; onPostExecute tests for it.
			String error = "";
			try {
				API.deleteUploadedPicture(strings[0]);
			} catch (APIException e) {
				error = e.getMessage();
			} catch (NotLoggedInException e) {
				// After finishing here, onPostExecute finds the activity finishing and returns, so
				// the empty result is not taken as a success.
				ActivityUploadDetails activity = activityReference.get();
				if (activity != null) {
					AppControl.switchToLogin(activity);
					activity.finish();
				}
			}

			return error;
		}


		@Override
		protected void onPostExecute(String result) {
			final ActivityUploadDetails activity = activityReference.get();
			// If the activity is gone, finishing or destroyed, the result is dropped; onDestroy
			// closes the progress dialog.
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

			progress.dismiss();

			// On success the uploaded-picture list is flagged for an update and the screen closes
			// with a slide.
			if (result.isEmpty()) {
				Player.setUpdateUploadedPicturesList(true);
				activity.finish();
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			else new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
					.setTitle("Error")
					.setMessage(result)
					.setIcon(android.R.drawable.ic_delete)
					.setCancelable(true)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					})
					.show();
		}
	}
}
