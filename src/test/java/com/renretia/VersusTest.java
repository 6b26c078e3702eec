/*
 * Exercises the versus screens against the test server. Each test prepares matches with ask calls,
 * switching between temporary accounts through Player's session key where two players are needed.
 * It then launches or reaches Home and checks one area: the match overview, the opponent picker, a
 * played round's distances and board colors, or the long-press resign flow. The private helpers
 * walk from the play tab to the overview, read a row's text, open a row's match, and build the
 * expected colors and distance text.
 */
package com.renretia;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class VersusTest extends AppRun {
    /** From Home's play tab to the versus overview, once it lists the given number of rows. */
    private static LinearLayout overview(int rows) throws InterruptedException {
        // Clicking before the button has a listener would do nothing, so the test waits for one to
        // be attached.
        until("versus button", () -> view(R.id.multiplayer_button).hasOnClickListeners());
        click(R.id.multiplayer_button);
        until(ActivityVersusMenu.class);
        LinearLayout list = view(R.id.match_list);
        // rows counts every child of the list, not matches: three matches give five children in
        // the first test, with the matches at indices 0, 2 and 4.
        until(rows + " rows", () -> list.getChildCount() == rows);
        return list;
    }

    /**
     * Reads one TextView's text from a child; a missing id or a view of another type makes the
     * test fail with an exception.
     */
    private static String row(LinearLayout list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps a row of the overview and waits for its match to open. */
    private static void open(LinearLayout list, int row) throws InterruptedException {
        list.getChildAt(row).findViewById(R.id.match_inner_layout).performClick();
        until(ActivityGuess.class);
    }

    @Test
    public void overviewListsRunningWaitingAndFinishedMatchesAndOpensOne() throws Exception {
        Settings.load();
        API.createTemporaryAccount();
        // The other account's key and name are kept so it can challenge this test's player by
        // name.
        String other = Player.getSessionKey(), otherName = ask("get_profile").getString("name");
        API.createTemporaryAccount();
        String me = Player.getSessionKey(), myName = ask("get_profile").getString("name");
        // Three matches are set up in order: the other account challenges this player, then this
        // player starts and resigns one match and leaves one more running.
        Player.setSessionKey(other);
        ask("new_versus_game", "opponent_name", myName);
        Player.setSessionKey(me);
        ask("resign_versus_game", "versus_match_id", ask("new_versus_game").getString("game_id"));
        String running = ask("new_versus_game").getString("game_id");
        Settings.setIntroductionCompleted("true");
        Settings.save();
        launch();
        until(ActivityHome.class);
        LinearLayout list = overview(5);
        assertEquals("Your turn against", row(list, 0, R.id.status_text));
        assertEquals("Waiting for", row(list, 2, R.id.status_text));
        assertEquals(otherName, row(list, 2, R.id.opponent_name));
        assertEquals("You lost by resignation", row(list, 4, R.id.status_text));
        // The resigned match had no rounds played, hence 0 : 0.
        assertEquals("0 : 0", row(list, 4, R.id.scores));

        open(list, 0);
        // The guess screen gets the match id as its param extra, so row 0 must be the running
        // match created last.
        assertEquals(running, screen().getIntent().getStringExtra("param"));
        assertEquals(Language.get(R.string.guess_hint_large) + " (3)", text(R.id.hint_text));
    }

    @Test
    public void newMatchListsOpponentsAndStartsOneAgainstARandomOpponent() throws Exception {
        guestAtHome();
        // Resigning against Amelie gives her one win, so the picker lists her at 0:1 with the
        // behind status.
        ask("resign_versus_game", "versus_match_id", ask("new_versus_game", "opponent_name", "Amelie").getString("game_id"));
        overview(1);
        click(R.id.new_match_button);
        LinearLayout opponents = view(R.id.opponent_list);
        until("opponents", () -> opponents.getChildCount() == 4);
        assertEquals("Amelie", row(opponents, 0, R.id.opponent_name));
        assertEquals("0:1", row(opponents, 0, R.id.scores));
        assertEquals(Language.get(R.string.versus_new_behind), row(opponents, 0, R.id.status_text));

        click(R.id.search_button);
        // The name is padded with spaces; the error dialog is matched only by the ending of its
        // message.
        type(R.id.traveller_name, " Nobody ");
        click(R.id.traveller_name_submit);
        until("error dialog", () -> dialog() != null && ((TextView) dialog().findViewById(android.R.id.message)).getText().toString()
                .endsWith("There is no other player with this name."));
        press(DialogInterface.BUTTON_POSITIVE);
        click(R.id.random_button);
        until(ActivityGuess.class);
        // The match started by the random button must be the first running match the server lists
        // afterwards.
        assertEquals(ask("get_versus_games").getJSONObject("match_running_0").getString("id"), screen().getIntent().getStringExtra("param"));
    }

    @Test
    public void roundShowsBothDistancesTheBoardAndAPlayedRound() throws Exception {
        guestAtHome();
        // A single running match makes the overview two children long.
        String id = ask("new_versus_game").getString("game_id");
        open(overview(2), 0);
        openMap();
        // If these are shares of the map's width and height, the GoogleMap stub's projection turns
        // them into latitude 90 - 180 * 0.3 = 36 and longitude 360 * 0.5 - 180 = 0.
        tapMap(0.5f, 0.3f);
        until("submit button", () -> view(R.id.pin_it_button).getVisibility() == View.VISIBLE);
        // The Game object is taken before submitting and read again once the result is shown.
        Game game = Player.getCurrentVersusGame();
        click(R.id.pin_it_button);
        until("result", () -> !text(R.id.city).isEmpty());
        // Tapping the result moves on to the view with both distances, the scores and the round
        // board.
        click(R.id.result_layout);
        assertNotEquals(0, game.getOpponentGuessedLatitude(), 0);
        int unit = ask("get_profile").getInt("distance_unit");
        // Both expected texts come from away, in the distance unit stored in the player's profile.
        String own = away(game.getGuessedLatitude(), game.getGuessedLongitude(), game, unit);
        String opponent = away(game.getOpponentGuessedLatitude(), game.getOpponentGuessedLongitude(), game, unit);
        until("both distances", () -> text(R.id.own_distance).equals(own) && text(R.id.opponent_distance).equals(opponent));
        JSONObject match = ask("get_versus_game", "versus_game_id", id);
        assertEquals(match.getInt("own_score") + ":" + match.getInt("opponent_score"), text(R.id.both_scores));
        // The first character of own_turns picks the color by its index in "sod": for example 'o'
        // gives 1 and red. A character outside "sod" gives -1 and fails the next assert.
        int played = "sod".indexOf(match.getString("own_turns").charAt(0));
        assertTrue(played >= 0);
        assertEquals(color(new int[]{R.color.green, R.color.red, R.color.blue}[played]), color(view(R.id.own_game_1)));
        // Round 2 is not played yet: its own cell is black_40p and the opponent's black_60p.
        assertEquals(color(R.color.black_40p), color(view(R.id.own_game_2)));
        assertEquals(color(R.color.black_60p), color(view(R.id.opponent_game_2)));

        // Tapping round 1 hides the current result until that round's data arrives; then the city
        // must match the server's turn 1.
        click(R.id.own_game_1);
        assertFalse(view(R.id.city).isShown());
        String city = ask("get_versus_game_turn", "versus_game_id", id, "turn_nr", "1").getString("city");
        until("round 1", () -> view(R.id.city).isShown() && text(R.id.city).equals(city));
    }

    @Test
    public void playedRoundShowsTheOpponentHasNotPlayedItYet() throws Exception {
        Settings.load();
        API.createTemporaryAccount();
        String otherName = ask("get_profile").getString("name");
        API.createTemporaryAccount();
        // This player challenges the other account by name and guesses in the current round
        // straight away, so only one side has played.
        String id = ask("new_versus_game", "opponent_name", otherName).getString("game_id");
        String round = ask("get_versus_game", "versus_game_id", id).getString("current_game_id");
        ask("submit_guess", "latitude", "10", "longitude", "10", "versus_game_id", round, "versus_match_id", id);
        Settings.setIntroductionCompleted("true");
        Settings.save();
        launch();
        until(ActivityHome.class);
        open(overview(2), 0);
        // The opponent's cell reads Not played yet, while the own distance ends in away.
        until("round 1", () -> view(R.id.opponent_distance).isShown() && text(R.id.opponent_distance).equals("Not played yet"));
        assertTrue(text(R.id.own_distance).endsWith(" away"));
    }

    /**
     * Truncates the GeoMath distance in "K" to a whole number before converting (877.9 becomes
     * 877), then fills the guess_result_away pattern.
     */
    private static String away(double latitude, double longitude, Game game, int unit) {
        return String.format(Language.get(R.string.guess_result_away), GeoMath.getConvertedDistance(
                (int) GeoMath.distance(latitude, longitude, game.getLatitude(), game.getLongitude(), "K"), unit));
    }

    private static int color(int resource) {
        // Context.getColor(int) resolves the color resource with the application's theme and needs
        // API 23.
        return RuntimeEnvironment.getApplication().getColor(resource);
    }

    private static int color(View view) {
        // Fails with a ClassCastException if the background is not a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void longPressResignsAMatch() throws Exception {
        guestAtHome();
        String id = ask("new_versus_game").getString("game_id");
        LinearLayout list = overview(2);
        View match = list.getChildAt(0);
        // A long press puts the row into resign mode, hiding the scores and offering the resign
        // icon.
        match.findViewById(R.id.match_inner_layout).performLongClick();
        assertFalse(match.findViewById(R.id.scores).isShown());
        // Resigning asks for confirmation first; after it, the single remaining child is the
        // finished match.
        match.findViewById(R.id.resign_icon).performClick();
        assertEquals(Language.get(R.string.resign_versus_game_confirmation), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        until("finished match", () -> list.getChildCount() == 1 && row(list, 0, R.id.status_text).equals("You lost by resignation"));
        JSONObject finished = ask("get_versus_games").getJSONObject("match_finished_0");
        assertEquals(id, finished.getString("id"));
        assertEquals(3, finished.getInt("win_reason"));

        // A finished match offers no resign icon on long press.
        list.getChildAt(0).findViewById(R.id.match_inner_layout).performLongClick();
        assertFalse(list.getChildAt(0).findViewById(R.id.resign_icon).isShown());
    }
}
