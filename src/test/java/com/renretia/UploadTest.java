/*
 * Drives two upload flows through AppRun's helpers, Robolectric shadows and direct ask calls to
 * the server. The first grants camera and location permissions, opens the camera screen and checks
 * the flash and capture controls. It is stopped first by a missing location fix and then by an
 * offline send, and finally uploads and checks what the server stored. The second prepares an
 * uploaded picture and a guess on it under two temporary accounts. It then launches as the
 * uploader, opens the picture's details, checks place and distance, toggles the overlay and
 * deletes the picture.
 */
package com.renretia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import stubhost.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppRun {
    @Test
    public void photoIsTakenLocatedAndUploaded() throws Exception {
        guestAtHome();
        tab(TabController.TAB_UPLOADS);
        // Kept so the test can later wait for this same activity to come back to the front.
        Activity home = screen();
        // Waiting for the empty-state text makes sure the uploads tab has loaded its list before
        // the camera screen is opened over it.
        until("empty-state text", () -> view(R.id.no_photos_1).isShown());
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the upload activity starts, so it finds them already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enabling the GPS provider gives no fix by itself: the first send below still gets the
        // no-location message until simulateLocation delivers one.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        StartApp.open(new Intent(home, ActivityUpload.class));
        // A preview height above zero shows the preview has been sized, which the test takes as
        // the camera screen being ready.
        until("camera preview", () -> view(R.id.camerapreview).getLayoutParams().height > 0);
        // The same two taps are made twice: after the first camera switch the auto flash button is
        // still shown, and after switching back the flash has moved to on.
        click(R.id.camera_change_button);
        click(R.id.flash_button_auto);
        assertTrue(view(R.id.flash_button_auto).isShown());
        click(R.id.camera_change_button);
        click(R.id.flash_button_auto);
        assertTrue(view(R.id.flash_button_on).isShown());
        // Taking a picture swaps the capture bar for the result bar.
        click(R.id.take_picture_bar);
        assertTrue(view(R.id.result_buttons_bar).isShown());
        assertFalse(view(R.id.take_picture_bar).isShown());

        click(R.id.send_button);
        assertEquals(Language.get(R.string.upload_tab_no_location_service), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // The fix arrives through the location shadow, so the test polls; the exact comparison
        // relies on 52.52 reaching Player unchanged.
        until("location fix", () -> Player.getLastLatitude() == 52.52);
        // With the network cut off the send fails; startsWith allows extra detail after the error
        // text in the dialog.
        offline(() -> {
            click(R.id.send_button);
            assertTrue(dialogMessage().startsWith(Language.get(R.string.api_upload_picture_error)));
        });
        API.createTemporaryAccount();
        press(DialogInterface.BUTTON_POSITIVE);
        // Retry goes back to the capture bar, so a new picture is taken before the second send.
        click(R.id.retry_button);
        click(R.id.take_picture_bar);
        click(R.id.send_button);
        // Success is recognised only by the dialog's exact text, read from the framework's message
        // view.
        until("success", () -> dialog() != null && Language.get(R.string.camera_wait_for_successful).equals(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()));
        press(DialogInterface.BUTTON_POSITIVE);
        until("the uploads list", () -> screen() == home);
        LinearLayout overview = view(R.id.upload_overview);
        // The count, written 4 + 1, is one picture row on top of four other children.
        until("the new picture", () -> overview.getChildCount() == 4 + 1);
        // pic_0 is read as the one picture this account has uploaded.
        JSONObject picture = ask("get_uploaded_pictures").getJSONObject("pic_0");
        assertEquals(52.52, picture.getDouble("latitude"), 1e-9);
        assertEquals(13.405, picture.getDouble("longitude"), 1e-9);
        assertEquals("Paris", picture.getString("city"));
        // The stored image comes back as base64 text; decoded, its bitmap must be 500 pixels wide.
        byte[] sent = Base64.decode(ask("get_uploaded_picture", "pic_id", picture.getString("id")).getString("image"), Base64.DEFAULT);
        assertEquals(500, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
    }

    @Test
    public void detailsShowThePlaceAndGuessesInThePlayersUnitAndDeleteIt() throws Exception {
        // Settings are loaded before they are changed and saved further down, so the saved state
        // starts from what was stored.
        Settings.load();
        API.createTemporaryAccount();
        // Each createTemporaryAccount leaves the new account's key in Player, so keys are captured
        // and swapped with setSessionKey to make ask act as guesser or uploader.
        String guesser = Player.getSessionKey();
        API.createTemporaryAccount();
        String me = Player.getSessionKey(), image = png(0xFF336699);
        ask("upload_picture", "image", image, "original_image", image, "latitude", "52.52", "longitude", "13.40");
        // The uploader's unit is set to metric, which the expected average distance text below
        // uses as well.
        ask("update_settings", "measurement", String.valueOf(GeoMath.SYSTEM_METRIC));
        Player.setSessionKey(guesser);
        // Draws up to 500 singleplayer games as the guesser until one shows the uploaded image, so
        // that submit_guess answers that game. If none matches within 500, the guess lands on
        // another game and the distance checks fail.
        for (int i = 0; i < 500 && !ask("new_singleplayer_game").getString("image").equals(image); i++) {
        }
        // Paris lies about 877 km from the uploaded point at 52.52, 13.40, which is why the
        // average is expected above 800.
        ask("submit_guess", "latitude", "48.8566", "longitude", "2.3522");
        Player.setSessionKey(me);
        // Marking the introduction done and saving lets launch reach ActivityHome directly.
        Settings.setIntroductionCompleted("true");
        Settings.save();
        launch();
        until(ActivityHome.class);
        tab(TabController.TAB_UPLOADS);
        Activity home = screen();
        LinearLayout overview = view(R.id.upload_overview);
        until("the picture", () -> overview.getChildCount() == 4 + 1);
        UploadedPicture uploaded = Player.getUploadedPictures().get(0);
        uploaded.setCoordinates("{\"lat\":48.85} , " + uploaded.getGuessedCoordinates());
        // Index 4 is the fifth child, the picture's row; its left picture opens the details.
        overview.getChildAt(4).findViewById(R.id.left_picture).performClick();
        until(ActivityUploadDetails.class);
        assertEquals("Paris", text(R.id.city));
        assertEquals("France", text(R.id.country));
        int average = ask("get_uploaded_pictures").getJSONObject("pic_0").getInt("average_distance");
        assertTrue(average > 800);
        // The shown distance must equal the server's average formatted in the metric system set
        // earlier.
        assertEquals(GeoMath.getConvertedDistance(average, GeoMath.SYSTEM_METRIC), text(R.id.average_distance));

        // Hiding the overlay and then pressing back shows the overlay again instead of finishing
        // the activity.
        click(R.id.hide_overlay);
        until("overlay hidden", () -> view(R.id.overlay).getVisibility() == View.INVISIBLE);
        click(R.id.back_button);
        until("overlay back", () -> view(R.id.overlay).getVisibility() == View.VISIBLE);
        assertFalse(screen().isFinishing());

        // Confirming the delete returns to the uploads list, which falls back to its empty-state
        // text, and the server no longer lists pic_0.
        click(R.id.delete_button);
        press(DialogInterface.BUTTON_POSITIVE);
        until("the uploads list", () -> screen() == home);
        until("empty-state text", () -> view(R.id.no_photos_1).isShown());
        assertFalse(ask("get_uploaded_pictures").has("pic_0"));
    }

    /**
     * Builds an 8 by 8 PNG filled with one ARGB color and returns it as base64 without line
     * breaks, so it goes into a request parameter as one string.
     */
    private static String png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
