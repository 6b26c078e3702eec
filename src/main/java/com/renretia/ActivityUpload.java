/*
 * An Android screen that shows a live camera preview, takes one photo, and uploads a square crop
 * of it together with the last recorded coordinates. onCreate wires every button, clears the
 * stored coordinates and registers location listeners. The SurfaceHolder callbacks open, restart
 * and release the camera; startCamera picks the capture sizes and lays out the preview and its two
 * crop overlays. The JPEG callback stores the decoded bitmap and shows Retry and Send. Send
 * rotates, crops and encodes the picture on the UI thread, then hands four strings to
 * BackgroundUpload, which calls the API off the UI thread and reports through dialogs. The fields
 * camera, previewing, takenPicture, takenPictureProcessed and lastFlashMode are shared across
 * these callbacks.
 */
package com.renretia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ActivityUpload extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Current activity reference
     */
    private ActivityUpload thisActivity;

    /**
     * Progress dialog
     */
    private ProgressDialog progress = null;

    /**
     * The members for the camera surface etc.
     */
    private LocationManager locationManager;
    /**
     * Kept so the same listener objects can be passed to removeUpdates, both on Send and when the
     * screen is left; each stays null when its provider was disabled at creation.
     */
    private UploadLocationListener myNetworkLocationListener;
    private UploadLocationListener myGPSLocationListener;
    /**
     * Toggles only between 0 and 1. Id 0 is only rotated when sending; any other id is also
     * mirrored. surfaceCreated resets it to 0.
     */
    private Integer currentCameraId = 0;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    /**
     * True between a successful startPreview and the next stop. The stopPreview calls check it,
     * and Retry reads it to decide whether the preview needs a restart.
     */
    private boolean previewing = false;
    /**
     * Holds the flash button that is currently showing. It is set in surfaceCreated only when the
     * device reports a flash, and Retry dereferences it under the same condition.
     */
    private ImageView lastFlashMode = null;

    /**
     * Contains the taken picture and the original one as base64 encoded
     */
    private Bitmap takenPicture = null;
    /**
     * The full-resolution square crop as a PNG in base64. It is built once per capture and sent as
     * the second upload argument.
     */
    private String originalTakenPictureBase64 = null;
    /**
     * Set after the crop and resize so a second Send can reuse the prepared picture. A new capture
     * clears it again.
     */
    private boolean takenPictureProcessed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used as the Context for dialogs and activity switches created inside the anonymous
        // listeners below.
        setContentView(R.layout.activity_upload);
        thisActivity = this;

        AppControl.applyActionBarSettings(this);

        ImageView backButton = (ImageView)findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        backButton.setVisibility(View.VISIBLE);
        Animation.onTapAlpha(backButton);

        ImageView infoButton = (ImageView)findViewById(R.id.info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppControl.switchToActivity(thisActivity, ActivityUploadInstructions.class, false,1,null);
            }
        });
        infoButton.setVisibility(View.VISIBLE);
        Animation.onTapAlpha(infoButton);

        /**
         * Setup surface view and callbacks
         */
        getWindow().setFormat(PixelFormat.UNKNOWN);

        // The camera is not opened here. Registering this activity as the holder callback makes
        // surfaceCreated open it and surfaceChanged start the preview.
        surfaceView  = (SurfaceView)findViewById(R.id.camerapreview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        // Setup onClick handler for taking picture button
        RelativeLayout takePictureButton = (RelativeLayout)findViewById(R.id.take_picture_bar);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picture is delivered to myPictureCallback_JPG; the shutter and raw callbacks
                // are empty. The camera is opened in surfaceCreated.
                camera.takePicture(myShutterCallback, myPictureCallback_RAW, myPictureCallback_JPG);
            }
        });
        Animation.onClick(takePictureButton);

        // Flash buttons
        final ImageView flashButtonAuto = (ImageView)findViewById(R.id.flash_button_auto);
        final ImageView flashButtonOn = (ImageView)findViewById(R.id.flash_button_on);
        final ImageView flashButtonOff = (ImageView)findViewById(R.id.flash_button_off);

        // onClick handler flash auto button
        flashButtonAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager packageManager = v.getContext().getPackageManager();

                if(isFlashSupported(packageManager) && camera.getParameters().getSupportedFlashModes() != null) {
                    Camera.Parameters cameraParameters = camera.getParameters();

                    // Flash buttons cycle auto → on → off → auto. Each hides itself and shows the
                    // next one, and lastFlashMode records the visible one so Retry can restore it.
                    // The device may have a flash that the open camera (a front camera, say) has
                    // not, and that camera has no flash modes; then a tap changes nothing.
                    findViewById(R.id.flash_button_auto).setVisibility(View.GONE);
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    lastFlashMode = flashButtonOn;
                    camera.setParameters(cameraParameters);
                    flashButtonOn.setVisibility(View.VISIBLE);
                }
            }
        });

        // onClick handler flash on button
        flashButtonOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager packageManager = v.getContext().getPackageManager();

                // Second step of the cycle: from "on" to "off". It uses the same guard as the auto
                // button, so a camera without flash modes leaves the button unchanged.
                if(isFlashSupported(packageManager) && camera.getParameters().getSupportedFlashModes() != null) {
                    Camera.Parameters cameraParameters = camera.getParameters();

                    findViewById(R.id.flash_button_on).setVisibility(View.GONE);
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    lastFlashMode = flashButtonOff;
                    camera.setParameters(cameraParameters);
                    flashButtonOff.setVisibility(View.VISIBLE);
                }
            }
        });

        // onClick handler flash off button
        flashButtonOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager packageManager = v.getContext().getPackageManager();

                // Last step of the cycle: "off" returns to "auto", which completes the loop
                // started by the auto button.
                if(isFlashSupported(packageManager) && camera.getParameters().getSupportedFlashModes() != null) {
                    Camera.Parameters cameraParameters = camera.getParameters();

                    findViewById(R.id.flash_button_off).setVisibility(View.GONE);
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    lastFlashMode = flashButtonAuto;
                    camera.setParameters(cameraParameters);
                    flashButtonAuto.setVisibility(View.VISIBLE);
                }
            }
        });

        // Camera change button
        ImageView cameraChangeButton = (ImageView)findViewById(R.id.camera_change_button);
        cameraChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching is offered only when the device has more than one camera. The id
                // simply flips between 0 and 1, so with three or more cameras only the first two
                // are ever used.
                if(Camera.getNumberOfCameras() > 1) {
                    if(previewing) {
                        camera.stopPreview();
                        previewing = false;
                    }

                    // The current camera must be released before startCamera opens another id. The
                    // preview is stopped first for the same reason.
                    camera.release();

                    if(currentCameraId == 0)
                        currentCameraId = 1;
                    else
                        currentCameraId = 0;

                    startCamera(currentCameraId);

                    try{
                        // The newly opened Camera object has no display attached yet, so it must
                        // be bound to the existing surface again before the preview can start.
                        camera.setPreviewDisplay(surfaceHolder);
                        camera.startPreview();
                        previewing = true;
                    }
                    catch (IOException e) {
                        new android.app.AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme)
                                .setTitle("Error")
                                .setMessage(Language.get(R.string.upload_tab_camera_not_accessible))
                                .setIcon(android.R.drawable.ic_delete)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        goBackToUploadOverview();
                                    }
                                }).show();
                    }
                }
            }
        });

        // Camera Preview onClick
        SurfaceView cameraPreview = (SurfaceView)findViewById(R.id.camerapreview);
        cameraPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focus is triggered only while the capture bar is showing, that is, before a
                // picture is taken. The bar stays disabled until myAutoFocusCallback runs, so a
                // capture cannot start during a focus pass.
                if(findViewById(R.id.take_picture_bar).getVisibility() != View.GONE) {
                    findViewById(R.id.take_picture_bar).setEnabled(false);
                    camera.autoFocus(myAutoFocusCallback);
                }
            }
        });

        //Retry Button
        Button retryButton = (Button)findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry drops back to capture mode. The old bitmap stays in takenPicture until the
                // next JPEG callback replaces it and clears takenPictureProcessed.
                findViewById(R.id.result_buttons_bar).setVisibility(View.GONE);

                // The JPEG callback sets previewing to false, so this branch is what restarts the
                // live image after a capture.
                if(!previewing)
                    camera.startPreview();
                findViewById(R.id.take_picture_bar).setVisibility(View.VISIBLE);

                PackageManager packageManager = getApplicationContext().getPackageManager();

                if(isFlashSupported(packageManager)) {
                    // The condition is the same one under which surfaceCreated assigns
                    // lastFlashMode. The button that was showing before the capture comes back.
                    lastFlashMode.setVisibility(View.VISIBLE);
                }

                findViewById(R.id.camera_change_button).setVisibility(View.VISIBLE);
            }
        });
        Animation.onClick(retryButton);

        // Send Button
        Button sendButton = (Button)findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            // A coordinate of exactly 0.0 counts as "no fix yet". onCreate resets both coordinates
            // to 0.0, so a position must have been recorded after this screen opened. A real
            // latitude or longitude of exactly zero is treated the same way.
            @Override
            public void onClick(View v) {
                // We require a valid location for uploading
                if(Player.getLastLongitude() == 0.0 || Player.getLastLatitude() == 0.0){
                    new android.app.AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme)
                    .setTitle("Error")
                    .setMessage(Language.get(R.string.upload_tab_no_location_service))
                    .setIcon(android.R.drawable.ic_delete)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) { }
                    }).show();

                    return;
                }

                // Both listeners are unregistered before the upload starts. A failed upload
                // therefore sends the same coordinates again on the next Send.
                if(locationManager != null) {
                    // Stop listening for position updates
                    if (myNetworkLocationListener != null)
                        locationManager.removeUpdates(myNetworkLocationListener);

                    if (myGPSLocationListener != null)
                        locationManager.removeUpdates(myGPSLocationListener);
                }

                // Stored in the field so that onPostExecute and onDestroy can dismiss it later.
                progress = new ProgressDialog(thisActivity, R.style.ProgressDialogTheme);
                progress.setCancelable(false);
                progress.setTitle(Language.get(R.string.upload_submitting_photo_title));
                progress.setMessage(Language.get(R.string.upload_submitting_photo));
                progress.show();

                // Schedule background work, but first wait 0.4 seconds, so the progress bar shows
                Runnable backgroundWork = new Runnable() {
                    // Handler() binds to the looper of the thread that creates it, here the UI
                    // thread. The bitmap work below therefore runs there, after the 400 ms delay
                    // set below.
                    @Override
                    public void run() {
                        // Process image
                        if(!takenPictureProcessed) {
                            // Crop and resize image
                            Matrix matrix = new Matrix();
                            // matrix rotates and mirror flips. The crop then starts at x =
                            // (pictureWidth - pictureHeight) / 2 with side pictureHeight. Example:
                            // for a 1920x1080 picture, x = 420 and the area is 1080x1080; rotated
                            // by 90 degrees, it stays 1080x1080.
                            Matrix mirror = new Matrix();
                            // Both ids are rotated 90 degrees. Any id other than 0 is first
                            // flipped horizontally as a whole bitmap, and the rotation and crop
                            // are then applied to the flipped result.
                            if (currentCameraId == 0)
                                matrix.postRotate(90);
                            else {
                                // Front Camera photos are mirrored, so we need to re-mirror them, could take a while
                                matrix.postRotate(90);
                                mirror.preScale(-1, 1);
                                takenPicture = Bitmap.createBitmap(takenPicture, 0, 0, takenPicture.getWidth(), takenPicture.getHeight(), mirror, true);
                            }

                            // Crop the picture to a square image
                            takenPicture = Bitmap.createBitmap(takenPicture, (camera.getParameters().getPictureSize().width - camera.getParameters().getPictureSize().height) / 2, 0, takenPicture.getHeight(), takenPicture.getHeight(), matrix, true);

                            // Encode as base64 and put into string variable
                            ByteArrayOutputStream originalStream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value 100 has no effect on the
                            // output.
                            takenPicture.compress(Bitmap.CompressFormat.PNG, 100, originalStream);
                            byte[] byteArray = originalStream.toByteArray();
                            originalTakenPictureBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);

                            // Resize the image to 500x500px
                            // This is our transfer picture
                            takenPicture = Bitmap.createScaledBitmap(takenPicture, 500, 500, false);

                            // Just above, the square is scaled to 500x500 without filtering; for
                            // example, 1080x1080 becomes 500x500. The flag makes a later Send skip
                            // the crop, which would otherwise run its picture-size offsets against
                            // this already cropped 500x500 bitmap.
                            takenPictureProcessed = true;
                        }

                        // Encode taken picture as base64
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        takenPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();

                        String encodedPicture = Base64.encodeToString(byteArray, Base64.DEFAULT);

                        // The argument order is fixed: the 500x500 transfer picture, the full-size
                        // square, longitude, then latitude. doInBackground reads them as args[0]
                        // to args[3].
                        new BackgroundUpload(thisActivity).execute(encodedPicture, originalTakenPictureBase64, String.valueOf(Player.getLastLongitude()), String.valueOf(Player.getLastLatitude()));
                    }
                };

                Handler handler = new Handler();
                handler.postDelayed(backgroundWork, 400);
            }
        });
        Animation.onClick(sendButton);

        // Clear last location
        Player.setLastLongitude(0.0);
        // Clearing both coordinates means the Send check passes only once a new position has been
        // recorded during this visit.
        Player.setLastLatitude(0.0);

        // Get the location service
        locationManager = (LocationManager) thisActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Show an error if location manager is not available
        if(locationManager == null) {
            // On OK, this dialog unregisters listeners and closes the screen through
            // goBackToUploadOverview.
            new AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme)
                    .setTitle("Error")
                    .setMessage(Language.get(R.string.upload_tab_no_location_service))
                    .setIcon(android.R.drawable.ic_delete)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            goBackToUploadOverview();
                        }
                    }).show();
        }

        // The screen needs fine or coarse location. If neither is granted, it leaves at once; no
        // permission request is made here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            onBackPressed();
            return;
        }

        boolean networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Add one or two listeners for Network and/or GPS position update event
        if(networkProviderEnabled) {
            myNetworkLocationListener = new UploadLocationListener();
            // The minimum interval is 800 ms and the minimum distance is 0 m, so every position
            // change is reported at that rate. The GPS listener below uses the same settings.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 800, 0.0f, myNetworkLocationListener);
        }

        if(gpsProviderEnabled) {
            myGPSLocationListener = new UploadLocationListener();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 800, 0.0f, myGPSLocationListener);
        }

        // Tell the user if he does not have any location service, but still try to let him upload
        if(!networkProviderEnabled && !gpsProviderEnabled) {
            // This dialog only informs the user and does not leave the screen. Send still refuses
            // while the coordinates remain 0.0.
            new android.app.AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme)
                    .setTitle("Error")
                    .setMessage(Language.get(R.string.upload_tab_no_location_service))
                    .setIcon(android.R.drawable.ic_delete)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) { }
                    }).show();
        }
    }

    /**
     * A surface change stops any running preview and rebinds the camera to the holder before
     * restarting it. The null check skips this when no camera is open.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (previewing) {
            camera.stopPreview();
            previewing = false;
        }

        if (camera != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                previewing = true;
            }
            catch (IOException e) {
                new android.app.AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme)
                        .setTitle("Error")
                        .setMessage(Language.get(R.string.upload_tab_camera_not_accessible))
                        .setIcon(android.R.drawable.ic_delete)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                goBackToUploadOverview();
                            }
                        }).show();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Also start camera preview when the surface was created
        currentCameraId = 0;
        // The camera is opened with id 0 every time the surface is created, so coming back to the
        // screen returns to id 0 even if the user had switched.
        startCamera(currentCameraId);

        PackageManager packageManager = getApplicationContext().getPackageManager();

        // Set the auto flash mode if we have a device with flash
        if(isFlashSupported(packageManager)) {
            // The flash check is device-wide. On a device with a flash, the auto mode and the
            // matching button become the starting point of the flash cycle.
            Camera.Parameters cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            lastFlashMode = (ImageView)findViewById(R.id.flash_button_auto);
            camera.setParameters(cameraParameters);
        }
        else
            findViewById(R.id.flash_button_auto).setVisibility(View.INVISIBLE);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing the camera when the surface goes away frees it. Setting it to null makes
        // surfaceChanged skip its restart.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    /**
     * Returns true if the current device has flash support
     */
    private boolean isFlashSupported(PackageManager packageManager){
        // The check is at device level, not per camera. That is why the flash handlers also test
        // the open camera's getSupportedFlashModes.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Starts the camera and saves the camera reference in this.camera
     */
    private void startCamera(int cameraId){
        // Open camera
        camera = Camera.open(cameraId);
        // Rotates only the on-screen preview by 90 degrees for portrait display; captured pictures
        // are rotated separately on Send.
        camera.setDisplayOrientation(90);

        // Get device dimensions
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Search for the best preview and capturing resolution
        Camera.Size bestPreviewSize = null;
        Camera.Size bestPictureSize = null;

        // Use local variable inside loop
        Camera.Size curSize;

        // Find the best preview size
        for(int i = 0; i < camera.getParameters().getSupportedPreviewSizes().size(); i++){
            // The first listed size is taken even if it is larger than the screen. A later size
            // replaces it only when it is at least as large in both dimensions and, with width
            // checked against heightPixels, fits the rotated screen. Example: on a 1080x1920
            // screen, the sizes 1280x720, 1920x1080 and 2560x1440 give 1920x1080.
            curSize = camera.getParameters().getSupportedPreviewSizes().get(i);

            // Always take the first size
            if(bestPreviewSize == null){
                bestPreviewSize = curSize;
            } else {
                // If the current size is better and still within the screen size
                if(curSize.width >= bestPreviewSize.width && curSize.height >= bestPreviewSize.height){
                    if(curSize.width <= dm.heightPixels && curSize.height <= dm.widthPixels) {
                        bestPreviewSize = curSize;
                    }
                }
            }
        }

        // Find the best picture size
        for(int i = 0; i < camera.getParameters().getSupportedPictureSizes().size(); i++) {
            // Picture sizes follow the same growth rule but are capped at 1920x1080, and the first
            // candidate must already fit that cap. Example: 4000x3000, 1280x720, 1920x1080 gives
            // 1920x1080; 4000x3000 is skipped rather than taken first.
            curSize = camera.getParameters().getSupportedPictureSizes().get(i);

            // Take the first size that fits into 1920x1080
            if(bestPictureSize == null){
                if(curSize.width <= 1920 && curSize.height <= 1080) {
                    bestPictureSize = curSize;
                }
            } else {
                // If the current size is better and still within 1920x1080
                if(curSize.width >= bestPictureSize.width && curSize.height >= bestPictureSize.height){
                    if(curSize.width <= 1920 && curSize.height <= 1080) {
                        bestPictureSize = curSize;
                    }
                }
            }
        }

        // Quit with an error when view resolution or minimum dimensions are not met
        if((bestPictureSize == null || bestPreviewSize == null) || (bestPictureSize.height < 500 || bestPictureSize.width < 500) ) {
            // Reached when no size qualified or the picture is under 500 on either side. The Send
            // step crops to a square with the picture height as its side and then scales it to
            // 500x500. On confirmation, the screen closes.
            new AlertDialog.Builder(thisActivity, R.style.AlertDialogTheme)
                    .setTitle("Error")
                    .setMessage(Language.get(R.string.upload_tab_camera_not_supported))
                    .setIcon(android.R.drawable.ic_delete)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Close the upload activity and go back
                            thisActivity.finish();
                            thisActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    }).show();
            return;
        }

        // Apply supported size
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
        parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        camera.setParameters(parameters);

        // Format the camera view according to those shifted resolutions
        surfaceView = (SurfaceView)findViewById(R.id.camerapreview);
        RelativeLayout wrapper = (RelativeLayout)findViewById(R.id.background);
        // The preview is shown rotated, so its height/width ratio becomes the view's width/height
        // ratio. Example: a 1920x1080 preview in a 1600 px tall wrapper gives 0.5625 and a view
        // width of 900. The crop strips are each 0.5 * (1600 - 900) = 350 px tall.
        double previewRatio = (double)bestPreviewSize.height / bestPreviewSize.width;
        int availableHeight = wrapper.getHeight(); // Device height - Toolbar - Menu
        int newPixelWidth = (int)(wrapper.getHeight() * previewRatio);
        int cropPixelHeight = Double.valueOf(0.5 * (availableHeight - newPixelWidth)).intValue();

        RelativeLayout.LayoutParams cameraViewSize = new RelativeLayout.LayoutParams(newPixelWidth, availableHeight);
        // The left margin centres the view. Example: on a 1080 px wide screen with a 900 px view,
        // (1080 - 900) / 2 = 90.
        cameraViewSize.setMargins((dm.widthPixels - newPixelWidth) / 2, 0, 0, 0);

        surfaceView.setLayoutParams(cameraViewSize);
        surfaceView.requestLayout();

        // Position the up image to overlap the camera surface view
        ImageView cropUp = (ImageView)findViewById(R.id.cropPreviewUp);
        // The top strip and the bottom strip below cover the preview's top and bottom. Between
        // them they leave a square window of newPixelWidth on each side, which matches the square
        // that Send crops.
        RelativeLayout.LayoutParams upParams = new RelativeLayout.LayoutParams(dm.widthPixels, cropPixelHeight);
        upParams.addRule(RelativeLayout.ALIGN_TOP, surfaceView.getId());
        cropUp.setLayoutParams(upParams);
        cropUp.requestLayout();

        // Position the down image to overlap the camera surface view
        ImageView cropDown = (ImageView)findViewById(R.id.cropPreviewDown);
        RelativeLayout.LayoutParams downParams = new RelativeLayout.LayoutParams(dm.widthPixels, cropPixelHeight);
        downParams.addRule(RelativeLayout.ALIGN_BOTTOM, surfaceView.getId());
        cropDown.setLayoutParams(downParams);
        cropDown.requestLayout();
    }

    @Override
    protected void onDestroy() {
        // An upload still running leaves its progress dialog open; it closes with the screen.
        if (progress != null) {
            progress.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The base call finishes the activity. goBackToUploadOverview then unregisters the
        // location listeners and applies the slide transition.
        super.onBackPressed();

        goBackToUploadOverview();
    }

    /**
     * Go back to the upload overview
     */
    private void goBackToUploadOverview(){
        // Each listener is removed only if it was registered, and only if a LocationManager was
        // obtained.
        if(locationManager != null) {
            if (myNetworkLocationListener != null)
                locationManager.removeUpdates(myNetworkLocationListener);

            if (myGPSLocationListener != null)
                locationManager.removeUpdates(myGPSLocationListener);
        }

        thisActivity.finish();
        thisActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Intentionally empty. It is passed to takePicture together with the empty raw callback, and
     * all capture handling happens in the JPEG callback.
     */
    private final Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    private final Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
        }
    };

    /**
     * Runs once per capture. It hides the capture controls, keeps the JPEG as a bitmap and shows
     * the Retry and Send bar.
     */
    private final Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            // Hide etc. ui elementes
            findViewById(R.id.take_picture_bar).setVisibility(View.GONE);
            findViewById(R.id.flash_button_auto).setVisibility(View.GONE);
            findViewById(R.id.flash_button_on).setVisibility(View.GONE);
            findViewById(R.id.flash_button_off).setVisibility(View.GONE);
            findViewById(R.id.camera_change_button).setVisibility(View.GONE);

            // Stop preview to save CPU
            if(previewing) {
                // After takePicture the preview has already stopped. Clearing previewing here is
                // what makes Retry call startPreview again.
                camera.stopPreview();
                previewing = false;
            }

            takenPicture = null;
            // A new capture replaces the picture, so the send step crops and encodes it anew.
            takenPicture = BitmapFactory.decodeByteArray(data, 0, data.length);
            takenPictureProcessed = false;

            // Show result layer
            findViewById(R.id.result_buttons_bar).setVisibility(View.VISIBLE);
        }
    };

    private final Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean b, Camera camera) {
            // Re-enables the capture bar whether focusing succeeded or not; the success flag is
            // ignored.
            findViewById(R.id.take_picture_bar).setEnabled(true);
        }
    };

    /**
     * We use an asynchronous task to do our pin uploading
     */
    private static class BackgroundUpload extends AsyncTask<String, Void, String> {

        /**
         * A weak reference lets the task finish without holding the activity in memory. Every use
         * checks for null first.
         */
        private final WeakReference<ActivityUpload> activityReference;

        BackgroundUpload(ActivityUpload context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... args) {
            // An empty string signals success to onPostExecute, and an APIException message
            // becomes the error text. After a NotLoggedInException the text stays empty, but the
            // activity has been finished, so onPostExecute returns early.
            String errorMessage = "";

            // Add our pin mark to the API upload
            try{
                // The argument order matches the execute call in the Send handler: transfer
                // picture, full-size square, longitude, latitude.
                API.uploadPicture(args[0], args[1], args[2], args[3]);
            }
            catch(APIException e){
                errorMessage = e.getMessage();
            }
            catch(NotLoggedInException e){
                // Go to the login screen if not logged in anymore
                ActivityUpload activity = activityReference.get();
                if (activity != null) {
                    AppControl.switchToLogin(activity);
                    activity.finish();
                }
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(final String errorMessage) {
            final ActivityUpload activity = activityReference.get();
            // Skips any UI work once the activity is gone, finishing or destroyed, including after
            // the login redirect; onDestroy closes the progress dialog.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            // Remove the progress popup etc.
            activity.progress.dismiss();

            // On success
            if(errorMessage.isEmpty()) {
                // Show success
                new android.app.AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("Success")
                        .setMessage(Language.get(R.string.camera_wait_for_successful))
                        .setIcon(R.drawable.check)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // Leaving through goBackToUploadOverview also removes any location
                            // listeners that are still registered.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Player.setUpdateUploadedPicturesList(true);
                                activity.goBackToUploadOverview();
                            }
                        }).show();
            } else {
                // Show the error message
                new android.app.AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                        .setTitle("Error")
                        .setMessage(errorMessage)
                        .setIcon(android.R.drawable.ic_delete)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // Dismissing the error leaves the Retry and Send bar on screen.
                            // Sending again reuses the processed picture because
                            // takenPictureProcessed is still true.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            }
        }
    }
}
