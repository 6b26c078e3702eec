/*
 * Tests Home's tabs: the play tab's profile, the ranking and its reload after an error, shop
 * purchases that are paid, unpaid or fail to redeem, and the uploads grid. It also tests distance
 * units and the picture cache's checksum check. Each test prepares an account and its data on the
 * server through ask(), starts the app with the AppRun helpers and compares the screen with what
 * the server reports. sameCrc builds cached picture text that differs from the server's picture
 * yet has the same CRC32, so the cache test can tell a checksum comparison from a content
 * comparison.
 */
package com.renretia;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renretia.InAppBilling.IabHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.zip.CRC32;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppRun {
    /** A 2x2 PNG, base64. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4AWM44KAARAwQCgAiDgSB53M0LQAAAABJRU5ErkJggg==";

    private static void upload() throws Exception {
        // Sends the same image as both the picture and the original, always at the same
        // coordinates.
        ask("upload_picture", "image", PNG, "original_image", PNG, "latitude", "52.52", "longitude", "13.40");
    }

    private static int hints() throws Exception {
        return ask("get_profile").getInt("hints");
    }

    @Test
    public void playTabShowsTheProfileAndBackReturnsToIt() throws Exception {
        Settings.load();
        API.createTemporaryAccount();
        // Two uploads, one game with a hint and a guess give the server values for every profile
        // counter before Home reads them.
        upload();
        upload();
        ask("new_singleplayer_game");
        ask("get_hint");
        ask("submit_guess", "latitude", "0", "longitude", "0");
        Settings.setIntroductionCompleted("true");
        Settings.save();
        launch();
        until(ActivityHome.class);
        JSONObject profile = ask("get_profile");
        // Once the name matches, the other four fields must equal the server's numbers as text.
        until("profile", () -> text(R.id.profile_name).equals(profile.optString("name")));
        assertEquals(profile.getString("hints"), text(R.id.profile_hints));
        assertEquals(profile.getString("games"), text(R.id.profile_games));
        assertEquals(profile.getString("score"), text(R.id.profile_score));
        assertEquals(profile.getString("uploads"), text(R.id.profile_uploads));

        ViewPager pager = view(R.id.pager);
        tab(TabController.TAB_RANKING);
        assertEquals(TabController.TAB_RANKING, pager.getCurrentItem());
        // Pressing Back on the ranking tab returns the pager to the play tab instead of leaving
        // Home.
        screen().onBackPressed();
        run(300);
        assertEquals(TabController.TAB_PLAY, pager.getCurrentItem());
        click(R.id.facebookIcon);
        // The icon starts an activity whose data is the localized link string.
        assertEquals(Language.get(R.string.facebook_url),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void rankingTabOffersReloadOnErrorThenShowsTheServersRanking() throws Exception {
        guestAtHome();
        // Waits for the game preload before the server stops, so that request completes against
        // the running server.
        until("preloaded game", Player::isSingleplayerGameAvailable);
        offline(() -> {
            tab(TabController.TAB_RANKING);
            until("reload icon", () -> view(R.id.reload_icon).isShown());
            // The ranking request fails while offline: the reload icon shows, and the dialog
            // starts with the ranking error prefix.
            assertTrue(dialogMessage().startsWith(Language.get(R.string.api_get_ranking_error)));
        });
        // The restarted server has forgotten the account, so a new temporary account gives the
        // reload a session the server knows.
        API.createTemporaryAccount();
        press(DialogInterface.BUTTON_POSITIVE);
        click(R.id.reload_icon);
        JSONObject ranking = ask("get_ranking");
        until("podium", () -> text(R.id.first_place_name).equals(ranking.optString("name_1")));
        assertEquals(ranking.getString("name_2"), text(R.id.second_place_name));
        assertEquals(ranking.getString("name_3"), text(R.id.third_place_name));
        int rank = ranking.getInt("player_rank");
        ListView list = view(R.id.rankingList);
        // The podium holds ranks 1 to 3, so list position 0 is rank 4. getChildAt counts from the
        // first visible row: rank 7 with position 2 first visible is child 1.
        View row = list.getChildAt(rank - 4 - list.getFirstVisiblePosition());
        assertEquals(ask("get_profile").getString("name"), ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The player's own row is the one whose name is drawn in white.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.white), ((TextView) row.findViewById(R.id.name)).getCurrentTextColor());
    }

    @Test
    public void unpaidPurchaseRevertsAndKeepsTheHints() throws Exception {
        guestAtHome();
        tab(TabController.TAB_SHOP);
        String label = text(R.id.hint_button);
        click(R.id.hint_button);
        assertTrue(dialogMessage().startsWith(Language.get(R.string.tab_shop_billing_failed)));
        // Without payment, the button's label comes back and the hints stay at 5, both on the
        // server and on the shop tab.
        assertEquals(label, text(R.id.hint_button));
        assertEquals(5, hints());
        assertEquals("5", text(R.id.shop_profile_hints));
    }

    @Test
    public void paidPurchaseAddsHints() throws Exception {
        guestAtHome();
        tab(TabController.TAB_SHOP);
        // This is set after the tab opens; freshInstall resets it to unpaid for each test.
        IabHelper.testPurchasesPaid = true;
        click(R.id.hint_button);
        assertEquals(Language.get(R.string.tab_shop_consume_success), dialogMessage());
        // A paid purchase adds ten hints, so 5 becomes 15.
        assertEquals(15, hints());
        assertEquals("15", text(R.id.shop_profile_hints));
    }

    @Test
    public void failedRedeemIsStoredAndRetriedOnTheNextTap() throws Exception {
        guestAtHome();
        tab(TabController.TAB_SHOP);
        IabHelper.testPurchasesPaid = true;
        // As in the ranking test, the preload is awaited before the server stops.
        until("preloaded game", Player::isSingleplayerGameAvailable);
        offline(() -> {
            click(R.id.hint_button);
            assertTrue(dialogMessage().startsWith(Language.get(R.string.tab_shop_consume_error)));
        });
        // The purchase that could not be redeemed is kept in the app's preferences under
        // unredeemedHintPurchase.
        assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("pinmi", Context.MODE_PRIVATE)
                .getString("unredeemedHintPurchase", null));
        API.createTemporaryAccount();
        press(DialogInterface.BUTTON_POSITIVE);
        // With purchases unpaid again, the 15 hints after the next tap can only come from
        // redeeming the stored purchase, which is then removed from the settings.
        IabHelper.testPurchasesPaid = false;
        click(R.id.hint_button);
        assertEquals(Language.get(R.string.tab_shop_consume_success), dialogMessage());
        assertEquals(15, hints());
        assertNull(Settings.getUnredeemedHintPurchase());
    }

    @Test
    public void uploadsTabShowsPicturesTwoPerRowAndTheButtonOpensTheCamera() throws Exception {
        guestAtHome();
        tab(TabController.TAB_UPLOADS);
        until("empty-state text", () -> view(R.id.no_photos_1).isShown());
        for (int i = 0; i < 3; i++) {
            upload();
        }
        // Switching to the play tab and back makes the uploads tab show the three pictures
        // uploaded just now.
        tab(TabController.TAB_PLAY);
        tab(TabController.TAB_UPLOADS);
        LinearLayout overview = view(R.id.upload_overview);
        // Three pictures at two per row make two rows, and 4 counts the overview's other children.
        // The last child, index 5, is therefore the half-filled row, with only its left picture
        // visible.
        until("two rows", () -> overview.getChildCount() == 4 + 2);
        assertEquals(View.GONE, overview.getChildAt(5).findViewById(R.id.right_picture).getVisibility());
        assertEquals(View.VISIBLE, overview.getChildAt(5).findViewById(R.id.left_picture).getVisibility());

        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(app).grantPermissions(permissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(R.id.upload_button);
        ShadowActivity.PermissionsRequest request = shadowOf(screen()).getLastRequestedPermission();
        // Answers the permission request with three zeros, each PackageManager.PERMISSION_GRANTED,
        // after which the upload screen opens.
        screen().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        until(ActivityUpload.class);
    }

    @Test
    public void distanceInKilometresAndMiles() {
        // The cast drops the fraction, leaving whole kilometres.
        int km = (int) GeoMath.distance(52.5200, 13.4050, 48.8566, 2.3522, "K");
        assertEquals(877, km);
        assertEquals("877 km", GeoMath.getConvertedDistance(km, GeoMath.SYSTEM_METRIC));
        // 877 km is about 544.9 miles, so "545 mi" shows that the conversion rounds to the nearest
        // mile rather than cutting off.
        assertEquals("545 mi", GeoMath.getConvertedDistance(km, GeoMath.SYSTEM_IMPERIAL));
    }

    @Test
    public void cachedPictureIsDownloadedOnlyWhenItsChecksumDiffers() throws Exception {
        Settings.load();
        API.createTemporaryAccount();
        upload();
        upload();
        JSONObject list = ask("get_uploaded_pictures");
        // The cache keys are "pic_" plus the server's picture id, read from the list's entries 0
        // and 1.
        String same = "pic_" + list.getJSONObject("pic_0").getInt("id"), other = "pic_" + list.getJSONObject("pic_1").getInt("id");
        String cached = sameCrc(PNG);
        SharedPreferences cache = RuntimeEnvironment.getApplication().getSharedPreferences("pinmi", Context.MODE_PRIVATE);
        // The first key gets text with the same CRC32 as the server's picture but different
        // content. The second gets the picture with a trailing space.
        cache.edit().putString(same, cached).putString(other, PNG + " ").commit();

        API.getUploadedPictures();
        // The first entry keeps its cached text even though that text differs from the server's
        // picture, so the app compared checksums. The second entry is replaced by the downloaded
        // picture.
        assertEquals(cached, cache.getString(same, null));
        assertEquals(cached, Player.getUploadedPictures().get(0).getEncodedPic());
        assertEquals(PNG, cache.getString(other, null));
        assertEquals(PNG, Player.getUploadedPictures().get(1).getEncodedPic());
    }

    /**
     * The text with 16 characters that the base64 decoder skips (' ' to '\''), chosen so that its CRC32 equals the text's
     * own: CRC32 is linear in the flipped bits, so a set of flips that gives the needed change is found by elimination.
     */
    private static String sameCrc(String text) {
        // Sixteen spaces with three low bits each give 48 possible flips, one bit each in a long's
        // mask.
        char[] tail = "                ".toCharArray();
        long base = crc(text + new String(tail));
        long[] basis = new long[32], flips = new long[32];
        for (int j = 0; j < 48; j++) {
            char[] t = tail.clone();
            // j picks character j/3 and bit j%3 of that character. For example, j = 7 flips bit 1
            // of character 2 and turns ' ' into '"'. Flipping only bits 0 to 2 of 0x20 keeps every
            // character between 0x20 and 0x27.
            t[j / 3] ^= 1 << (j % 3);
            // v is the CRC change caused by this flip alone, and f is its one-bit record in the
            // flip mask.
            long v = crc(text + new String(t)) ^ base, f = 1L << j;
            // Gaussian elimination over single bits, from the top bit down. basis[b] keeps a CRC
            // change whose highest set bit is b, and flips[b] keeps the flips that produce it. A
            // new change is reduced by the stored entries and saved at its first free leading bit,
            // or dropped if it reduces to zero.
            for (int b = 31; b >= 0 && v != 0; b--) {
                if ((v >> b & 1) == 0) {
                    continue;
                }
                if (basis[b] == 0) {
                    basis[b] = v;
                    flips[b] = f;
                    break;
                }
                v ^= basis[b];
                f ^= flips[b];
            }
        }
        // need is the change that brings the padded text's CRC back to the unpadded text's CRC.
        // Reducing need by the basis collects in f the flips whose changes xor to it.
        long need = crc(text) ^ base, f = 0;
        for (int b = 31; b >= 0; b--) {
            if ((need >> b & 1) == 1) {
                need ^= basis[b];
                f ^= flips[b];
            }
        }
        // Applies each flip set in f to the spaces.
        for (int j = 0; j < 48; j++) {
            tail[j / 3] ^= (f >> j & 1) << (j % 3);
        }
        String result = text + new String(tail);
        // These checks fail if the basis could not reach need, or if the flips left the text
        // unchanged.
        assertEquals(crc(text), crc(result));
        assertNotEquals(text, result);
        return result;
    }

    private static long crc(String text) {
        CRC32 crc = new CRC32();
        // getBytes uses the default charset, but every character here is ASCII, so the bytes are
        // the same either way.
        crc.update(text.getBytes());
        return crc.getValue();
    }
}
