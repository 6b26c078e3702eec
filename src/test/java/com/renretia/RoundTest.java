/*
 * Plays single-player rounds on the guess screen: a guess with its result and distance, hint pins
 * and their use as the guess, and running out of hints. The screen keeps its guess pin and hint
 * pins in static fields. round() sets both to null before launch, as a new process would have
 * them, and the tests read them the same way to check what the map shows.
 */
package com.renretia;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RoundTest extends AppRun {
    /** From Home's play tab into a single-player round, with the map open. */
    private static void round() throws Exception {
        pins("guessMarker", true);
        pins("hintMarker", true);
        guestAtHome();
        until("preloaded game", Player::isSingleplayerGameAvailable);
        click(R.id.singleplayer_button);
        until(ActivityGuess.class);
        openMap();
    }

    /** The guess screen's pins (kept in static fields, as a new process would start them: null). */
    private static Object pins(String name, boolean clear) {
        try {
            Field field = ActivityGuess.class.getDeclaredField(name);
            field.setAccessible(true);
            if (clear) {
                field.set(null, null);
            }
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test at once instead of letting it read a null.
            throw new AssertionError(e);
        }
    }

    @Test
    public void guessShowsTheTruePlaceAndDistanceInThePlayersUnit() throws Exception {
        round();
        // Submitting before any tap shows the missing-marker message.
        click(R.id.pin_it_button);
        assertEquals(Language.get(R.string.guess_marker_missing), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        tapMap(0.2f, 0.7f);
        until("submit button", () -> view(R.id.pin_it_button).getVisibility() == View.VISIBLE);
        // A second tap moves the pin. After 100 ms its anchor is still above 1, so the pin is
        // drawn above its point, and it must then settle at 1.
        touchMap(0.5f, 0.3f);
        run(100);
        Marker pin = (Marker) pins("guessMarker", false);
        assertTrue("pin falling from above", pin.anchorV > 1);
        until("pin on its place", () -> pin.anchorV == 1);
        // The game's guessed and true coordinates give the expected distance, formatted in the
        // unit the server holds for the player.
        Game game = Player.getCurrentSinglePlayerGame();
        click(R.id.pin_it_button);
        until("result", () -> !text(R.id.city).isEmpty());
        click(R.id.result_layout);
        int unit = ask("get_profile").getInt("distance_unit");
        String distance = String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance((int) GeoMath.distance(
                game.getGuessedLatitude(), game.getGuessedLongitude(), game.getLatitude(), game.getLongitude(), "K"), unit));
        until("distance", () -> text(R.id.distance).equals(distance));
        assertTrue(view(R.id.result_layout).isShown());
        // The tap at half the width and 30% of the height lands on latitude 36 and longitude 0,
        // within 0.01.
        assertEquals(36, game.getGuessedLatitude(), 0.01);
        assertEquals(0, game.getGuessedLongitude(), 0.01);
        assertEquals(game.getCity(), text(R.id.city));
        assertFalse(game.getCity().isEmpty());
        assertEquals(1, ask("get_profile").getInt("games"));
    }

    @Test
    public void hintPinsShowAndTheTappedOneBecomesTheGuess() throws Exception {
        round();
        click(R.id.hint_button);
        // The first tap asks for confirmation. Only the second uses a hint, taking the server's
        // count from 5 to 4.
        assertEquals(Language.get(R.string.guess_hint_confirmation), text(R.id.hint_text));
        click(R.id.hint_button);
        until("hint pins", () -> pins("hintMarker", false) != null && ((ArrayList<?>) pins("hintMarker", false)).size()
                == Player.getCurrentSinglePlayerGame().getHintLatitudes().size()
                && ((ArrayList<?>) pins("hintMarker", false)).stream().allMatch(pin -> ((Marker) pin).isVisible()));
        assertEquals(4, ask("get_profile").getInt("hints"));

        ArrayList<?> pins = (ArrayList<?>) pins("hintMarker", false);
        Marker last = (Marker) pins.get(pins.size() - 1);
        // Turns the pin's position into shares of the map: longitude from -180 to 180 across the
        // width, latitude from 90 to -90 down the height, moved up by 0.005. For example, latitude
        // 0 and longitude 0 give 0.5 and 0.495.
        tapMap((float) (last.getPosition().longitude + 180) / 360, (float) (90 - last.getPosition().latitude) / 180 - 0.005f);
        until("submit button", () -> view(R.id.pin_it_button).getVisibility() == View.VISIBLE);
        // The tapped hint pin is hidden, and the guess pin takes its exact position.
        assertFalse(last.isVisible());
        assertEquals(last.getPosition().latitude, ((Marker) pins("guessMarker", false)).getPosition().latitude, 0);
        assertEquals(last.getPosition().longitude, ((Marker) pins("guessMarker", false)).getPosition().longitude, 0);
    }

    @Test
    public void noHintsLeftOffersTheShop() throws Exception {
        round();
        // Uses up the hints on the server. Two taps then reach the no-hints message, and its OK
        // button leads to Home's shop tab.
        while (ask("get_hint").getInt("status") == 0) {
        }
        click(R.id.hint_button);
        click(R.id.hint_button);
        assertEquals(Language.get(R.string.guess_no_hints), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        until(ActivityHome.class);
        until("shop tab", () -> ((ViewPager) view(R.id.pager)).getCurrentItem() == TabController.TAB_SHOP);
    }
}
