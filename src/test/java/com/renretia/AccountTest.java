/*
 * Drives the account flows end to end: a new guest, log-in, the forgotten-password form,
 * registration after the first round, settings, log-out, the web pages, the saved session and the
 * API's error mapping. Each test moves through the app's screens with the AppRun helpers and then
 * checks the outcome by asking the game server directly with the player's current session. A
 * screen that looks right but never reached the server therefore fails. The helpers here either
 * prepare an account through the API before launch, or open the launcher and pick one of its two
 * buttons.
 */
package com.renretia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubhost.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppRun {
    /** A name no other account on the server has. */
    private static String unique() {
        // The nanosecond clock modulo 10^9 needs at most six base-36 digits, since 36^6 is above
        // 10^9. For example, 123 gives "3f" and so the name "P3f".
        return "P" + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
    }

    /** Registers an account through the API (as step 3 sends it) and returns its e-mail; its password is "secret1". */
    private static String registered() throws Exception {
        Settings.load();
        // createTemporaryAccount gives Player the session key that updateSettings then acts on.
        // The e-mail is built from the fresh name, so it differs from run to run just as the name
        // does.
        API.createTemporaryAccount();
        String name = unique();
        API.updateSettings(null, null, null, null, name, name + "@example.org", "secret1", null, true);
        return name + "@example.org";
    }

    /** Launcher → "Continue" → the log-in screen. */
    private static void toLogin() throws Exception {
        launch();
        // The test clicks only after the launcher has made the button visible, so it acts only on
        // what a user could tap.
        until("continue", () -> view(R.id.continue_game).getVisibility() == View.VISIBLE);
        click(R.id.continue_game);
        until(ActivityLogin.class);
    }

    /** Waits until a dialog shows the given message (a progress dialog may show first). */
    private static void shows(String message) throws InterruptedException {
        // The message is compared whole, so a dialog with other wording keeps the wait going until
        // until() fails with the screen's description.
        until(message, () -> dialog() != null
                && message.equals(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()));
    }

    /** Launcher → "New player": the guest's first round. */
    private static void newPlayer() throws Exception {
        launch();
        until("new player", () -> view(R.id.new_player).getVisibility() == View.VISIBLE);
        click(R.id.new_player);
        until(ActivityGuess.class);
    }

    @Test
    public void newPlayerGetsAGuestAndTheTutorial() throws Exception {
        newPlayer();
        // The tutorial counts as shown only when both the tips container and its first tip are on
        // screen.
        until("tutorial", () -> view(R.id.toolTips).isShown() && view(R.id.toolTipOne).isShown());
        JSONObject profile = ask("get_profile");
        // The server's profile for the new session carries the same name as the app's Player and
        // an empty e-mail, since no address has been given yet.
        assertEquals(Player.getName(), profile.getString("name"));
        assertEquals("", profile.getString("email"));
    }

    @Test
    public void logInRejectsAnEmptyEmailAndAWrongPasswordThenOpensHome() throws Exception {
        String email = registered();
        toLogin();
        type(R.id.password, "secret1");
        click(R.id.log_in);
        // With the e-mail left empty, the log-in shows nothing. After 300 ms no dialog of any kind
        // has been created, not even a progress dialog.
        run(300);
        assertNull(ShadowDialog.getLatestDialog());

        type(R.id.email, email);
        type(R.id.password, "wrong-pw");
        click(R.id.log_in);
        // The expected error is taken from the server's own answer to the same wrong credentials,
        // so the test does not depend on the server's wording.
        shows(ask("log_in", "email", email, "password", "wrong-pw").getString("error_message"));
        // A failed log-in leaves the password field empty.
        assertEquals("", text(R.id.password));
        press(DialogInterface.BUTTON_POSITIVE);

        type(R.id.password, "secret1");
        click(R.id.log_in);
        until(ActivityHome.class);
        // The profile read with the app's session now has the registered e-mail, so that session
        // belongs to the account just logged into.
        assertEquals(email, ask("get_profile").getString("email"));
    }

    @Test
    public void forgotPasswordConfirmsAndReturnsToLogIn() throws Exception {
        String email = registered();
        toLogin();
        click(R.id.forgot_password);
        until(ActivityForgotPassword.class);
        type(R.id.email, email);
        click(R.id.forgot_password);
        // Keeps the screen that sent the first request, so its state can be checked after the app
        // is recreated.
        Activity changed = screen();
        StartApp.recreate();
        run(1000);
        // The screen that sent the request is destroyed, and no dialog shows for that request
        // afterwards. The send is then repeated from the new screen, which must end in the success
        // message and a return to log-in.
        assertTrue(changed.isDestroyed());
        assertNull(dialog());
        type(R.id.email, email);
        click(R.id.forgot_password);
        shows(Language.get(R.string.forgot_password_success));
        press(DialogInterface.BUTTON_POSITIVE);
        until(ActivityLogin.class);
    }

    @Test
    public void guestRegistersAfterTheFirstRound() throws Exception {
        newPlayer();
        openMap();
        // A tap at half the width and 30% of the height places the guess pin, which makes the
        // submit button appear.
        tapMap(0.5f, 0.3f);
        until("submit button", () -> view(R.id.pin_it_button).getVisibility() == View.VISIBLE);
        click(R.id.pin_it_button);
        until("result", () -> !text(R.id.city).isEmpty());
        // Taps the result until the round leaves ActivityGuess, at most 20 times with 500 ms
        // between taps. A screen that never moves on therefore ends the loop, and the wait below
        // fails with the screen's description.
        for (int i = 0; i < 20 && screen() instanceof ActivityGuess; i++) {
            click(R.id.result_layout);
            run(500);
        }
        until(ActivityRegistrationStep1.class);

        // A two-character name is rejected, with a message built from Player's own length limits.
        type(R.id.name, "ab");
        click(R.id.set_name);
        shows("Your name must be between " + Player.getMinNameLength() + " and " + Player.getMaxNameLength() + " characters long.");
        press(DialogInterface.BUTTON_POSITIVE);
        String name = unique();
        type(R.id.name, name);
        click(R.id.set_name);
        until(ActivityRegistrationStep2.class);
        type(R.id.email, name + "@example.org");
        type(R.id.password, "secret1");
        type(R.id.repeat_password, "secret1");
        click(R.id.set_email);
        until(ActivityRegistrationStep3.class);
        click(R.id.accept);
        until(ActivityHome.class);

        assertEquals(name, ask("get_profile").getString("name"));
        // A direct log-in with the chosen e-mail and password answers status 0, so the values from
        // step 2 reached the server.
        assertEquals(0, ask("log_in", "email", name + "@example.org", "password", "secret1").getInt("status"));
    }

    @Test
    public void webPagesLoadTheirAddressAndShowLoadErrors() throws Exception {
        Activity home = guestAtHome();
        click(R.id.settings_button);
        Activity settings = until(ActivitySettings.class);
        // Each row holds a settings button, the screen that button opens, and a part of the
        // address that the page's WebView must have loaded.
        Object[][] pages = {{R.id.tos_button, ActivityTermsOfService.class, "/terms/"},
                {R.id.privacy_button, ActivityPrivacyPolicy.class, "/privacy/"}, {R.id.credits_button, ActivityCredits.class, "/credits/"}};
        for (Object[] page : pages) {
            // The clicks go to the saved settings screen, because once the first page opens, the
            // current screen is that page and view() would search it instead.
            settings.findViewById((Integer) page[0]).performClick();
            until((Class<? extends Activity>) page[1]);
            assertTrue(shadowOf((WebView) view(R.id.web_view)).getLastLoadedUrl().contains((String) page[2]));
        }

        Application app = RuntimeEnvironment.getApplication();
        // Grants the three permissions, adds a camera and enables the GPS provider, so the upload
        // button gets as far as requesting permissions. That request is then answered directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home.findViewById(R.id.upload_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // new int[3] holds three zeros, each equal to PackageManager.PERMISSION_GRANTED.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        until(ActivityUpload.class);
        click(R.id.info_button);
        until(ActivityUploadInstructions.class);
        WebView web = view(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/upload_instructions/"));

        // Hands the WebView's own client a load error for the current address. The dialog must
        // show the localized prefix followed by the error's description, and its OK button returns
        // to Upload.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(web).getLastLoadedUrl());
        shows(Language.get(R.string.upload_instructions_loading_error) + "net::ERR_NAME_NOT_RESOLVED");
        press(DialogInterface.BUTTON_POSITIVE);
        until(ActivityUpload.class);
    }

    @Test
    public void settingsSaveUnitAndNameRejectMismatchedPasswordsAndLogOut() throws Exception {
        guestAtHome();
        click(R.id.settings_button);
        until(ActivitySettings.class);
        // Flips the stored unit: 1 - 0 is 1 and 1 - 1 is 0, so the test works from either starting
        // unit.
        int unit = 1 - ask("get_profile").getInt("distance_unit");
        // The label for the new unit is picked before the toggle, and the wait below holds until
        // the app paints it white.
        TextView chosen = view(unit == GeoMath.SYSTEM_IMPERIAL ? R.id.unit_of_length_mi : R.id.unit_of_length_km);
        click(R.id.toggle_measurement_unit);
        until("unit chosen", () -> chosen.getCurrentTextColor() == screen().getColor(R.color.white));
        assertEquals(unit, ask("get_profile").getInt("distance_unit"));

        type(R.id.password, "secret1");
        type(R.id.repeat_password, "secret2");
        click(R.id.save_profile);
        shows(Language.get(R.string.settings_passwords_dont_match));
        press(DialogInterface.BUTTON_POSITIVE);
        // With mismatched passwords nothing is saved, so the server's password_set stays 0.
        assertEquals(0, ask("get_profile").getInt("password_set"));

        // Both password fields are emptied before a new name is saved, so the mismatch no longer
        // stops the save.
        type(R.id.password, "");
        type(R.id.repeat_password, "");
        String name = unique();
        type(R.id.name, name);
        click(R.id.save_profile);
        shows(Language.get(R.string.settings_save_profile_success));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(name, ask("get_profile").getString("name"));

        // Keeps the session key so the server can be asked about it after log-out.
        String session = Player.getSessionKey();
        click(R.id.log_out_button);
        press(DialogInterface.BUTTON_POSITIVE);
        until(ActivityLogin.class);
        // The old key is put back only for ask(), and the server answers status 2 for it.
        Player.setSessionKey(session);
        assertEquals(2, ask("get_profile").getInt("status"));
    }

    @Test
    public void unknownSavedSessionOpensLogIn() throws Exception {
        Settings.load();
        // A saved session the server does not know, with the introduction marked as done.
        Settings.setSavedSessionKey("unknown");
        Settings.setIntroductionCompleted("true");
        Settings.save();
        launch();
        until(ActivityLogin.class);
        // Reloading the settings shows that the app removed the rejected key from storage.
        Settings.load();
        assertNull(Settings.getSavedSessionKey());
    }

    @Test
    public void apiMapsTheServersStatusCodes() throws Exception {
        Settings.load();
        API.createTemporaryAccount();
        // The server's error text for a too-short name is fetched first. The APIException must
        // then carry the localized update-settings prefix followed by that text.
        String error = ask("update_settings", "name", "ab").getString("error_message");
        assertEquals(Language.get(R.string.api_update_settings_error) + error, assertThrows(APIException.class,
                () -> API.updateSettings(null, null, null, null, "ab", null, null, null, false)).getMessage());

        String session = Player.getSessionKey();
        // An unknown session key makes getProfile throw NotLoggedInException. The real key is
        // restored straight after, for the calls below.
        Player.setSessionKey("unknown");
        assertThrows(NotLoggedInException.class, API::getProfile);
        Player.setSessionKey(session);

        API.newSinglePlayerGame();
        // Takes hints from the server directly until its status is no longer 0. After that, the
        // API's getHint must throw NoHintsLeftException.
        while (ask("get_hint").getInt("status") == 0) {
        }
        assertThrows(NoHintsLeftException.class, () -> API.getHint("", ""));

        // With the server stopped, the message starts with the get-profile prefix and then the
        // network-error text. offline then starts a server that has forgotten every account, so
        // this check comes last.
        offline(() -> assertTrue(assertThrows(APIException.class, API::getProfile).getMessage()
                .startsWith(Language.get(R.string.api_get_profile_error) + Language.get(R.string.network_connection_error))));
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        Settings.load();
        API.createTemporaryAccount();
        Settings.setIntroductionCompleted("true");
        Settings.setFCMToken("token-1");
        Settings.setUnredeemedHintPurchase("purchase-1");
        Settings.save();
        String session = Player.getSessionKey();
        // Sets the four stored keys and the player's session to null. After launch, the checked
        // values can then only come from what save() wrote.
        for (String key : new String[]{"sessionKey", "unredeemedHintPurchase", "introductionCompleted", "fcmToken"}) {
            Settings.set(key, null);
        }
        Player.setSessionKey(null);
        launch();
        // Home opens on the restored session rather than on the log-in screen.
        until(ActivityHome.class);
        assertEquals(session, Settings.getSavedSessionKey());
        assertEquals("token-1", Settings.getFCMToken());
        assertEquals("purchase-1", Settings.getUnredeemedHintPurchase());
    }
}
