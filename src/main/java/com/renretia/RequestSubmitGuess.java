/*
 * Submits the current guess location and reads back the round's outcome, the player's updated
 * totals and part of the ranking. The constructor takes the single-player or versus game from
 * Player, depending on whether a versus game id is given, and copies its guessed coordinates into
 * the parameters. execute sends them and, when the status is zero or below, fills every result
 * field from the reply. The getters only read those fields, so execute must come first.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestSubmitGuess {
    private final String session;
    private final String action;
    /**
     * An empty versusGameID selects single-player mode. Any other value selects versus mode and
     * sends both ids.
     */
    private final String versusGameID;
    private final String versusMatchID;

    private final ArrayList<RequestElement> parameters;
    private int status;
    private String error_msg;

    private double longitude;
    private double latitude;
    private double opponent_longitude;
    private double opponent_latitude;
    private int score_change;
    private int hint_change;
    private int rank_change;
    private int hints;
    private int games;
    private int score;
    private int rank;

    private String city;
    private String country;

    private String ranking_first_score;
    private String ranking_first_name;

    private String ranking_next_rank;
    private String ranking_next_name;
    private String ranking_next_score;

    private String ranking_last_rank;
    private String ranking_last_name;
    private String ranking_last_score;


    public RequestSubmitGuess(String session, String versusGameID, String versusMatchID) {
        // Initialize constants
        this.session = session;
        action = "submit_guess";
        this.versusGameID = versusGameID;
        this.versusMatchID = versusMatchID;

        // Get current game
        Game currentGame = null;
        // The game is read from Player when this object is built. The coordinates sent are those
        // stored at construction, not when execute runs, and the chosen game must not be null.
        if (versusGameID.equals("")) {
            currentGame = Player.getCurrentSinglePlayerGame();
        } else {
            currentGame = Player.getCurrentVersusGame();
        }

        // Prepare the parameters
        parameters = new ArrayList<>();
        parameters.add(new RequestElement("session_id", this.session));
        parameters.add(new RequestElement("action", action));
        // String.valueOf turns the stored double into decimal text; for example, 48.8566 becomes
        // "48.8566".
        parameters.add(new RequestElement("longitude", String.valueOf(currentGame.getGuessedLongitude())));
        parameters.add(new RequestElement("latitude", String.valueOf(currentGame.getGuessedLatitude())));

        // In single-player mode both versus ids are left out, and versusMatchID is ignored
        // whatever it holds.
        if (!versusGameID.equals("")) {
            parameters.add(new RequestElement("versus_game_id", this.versusGameID));
            parameters.add(new RequestElement("versus_match_id", this.versusMatchID));
        }

    }


    public void execute() throws APIException {
        // Send the request
        String result = Network.request(parameters);
        // Parse the resulting JSON object
        try {
            JSONObject js = new JSONObject(result);
            // Get basic information
            this.status = Integer.valueOf(js.get("status").toString());
            this.error_msg = js.get("error_message").toString();

            // Only successful queries carry results
            if (this.status <= 0) {
                // Every key from here on must be present on success. A missing key throws
                // JSONException, which surfaces as APIException after the fields before it have
                // already been overwritten.
                this.longitude = Double.valueOf(js.get("longitude").toString());
                this.latitude = Double.valueOf(js.get("latitude").toString());
                this.opponent_longitude = Double.valueOf(js.get("opponent_longitude").toString());
                this.opponent_latitude = Double.valueOf(js.get("opponent_latitude").toString());
                // city and country are taken with toString, so a JSON null here becomes the text
                // null.
                this.city = js.get("city").toString();
                this.country = js.get("country").toString();
                // The change values are signed integers taken as sent; for example, "-3" gives -3.
                this.score_change = Integer.valueOf(js.get("score_change").toString());
                this.hint_change = Integer.valueOf(js.get("hint_change").toString());
                this.rank_change = Integer.valueOf(js.get("rank_change").toString());
                this.hints = Integer.valueOf(js.get("hints").toString());
                this.games = Integer.valueOf(js.get("games").toString());
                this.score = Integer.valueOf(js.get("score").toString());
                this.rank = Integer.valueOf(js.get("rank").toString());

                // Ranking entries are kept as raw strings, not numbers, so callers format or parse
                // them themselves.
                this.ranking_first_name = js.get("ranking_first_name").toString();
                this.ranking_first_score = js.get("ranking_first_score").toString();

                this.ranking_next_rank = js.get("ranking_next_rank").toString();
                this.ranking_next_name = js.get("ranking_next_name").toString();
                this.ranking_next_score = js.get("ranking_next_score").toString();

                this.ranking_last_rank = js.get("ranking_last_rank").toString();
                this.ranking_last_name = js.get("ranking_last_name").toString();
                this.ranking_last_score = js.get("ranking_last_score").toString();
            }
        } catch (JSONException e) {
            throw new APIException(Language.get(R.string.network_json_parse_error));
        }
    }


    /**
     * Unlike the other numeric getters, this returns the primitive int.
     */
    public int getStatus() {
        return this.status;
    }
    public String getErrorMsg() {
        return this.error_msg;
    }

    /**
     * The primitive fields are boxed on return. Before a successful execute they give 0.0 or 0,
     * and the string fields give null.
     */
    public Double getLongitude() {
        return this.longitude;
    }
    public Double getLatitude() {
        return this.latitude;
    }
    public Double getOpponentLongitude() {
        return this.opponent_longitude;
    }
    public Double getOpponentLatitude() {
        return this.opponent_latitude;
    }

    public String getCity() {
        return this.city;
    }
    public String getCountry() {
        return this.country;
    }

    public Integer getScoreChange() {
        return this.score_change;
    }
    public Integer getHintChange() {
        return this.hint_change;
    }
    public Integer getRankChange() {
        return this.rank_change;
    }
    public Integer getHints() {
        return this.hints;
    }
    public Integer getGames() {
        return this.games;
    }
    public Integer getScore() {
        return this.score;
    }
    public Integer getRank() {
        return this.rank;
    }

    public String getRankingFirstName() {
        return this.ranking_first_name;
    }
    public String getRankingFirstScore() {
        return this.ranking_first_score;
    }

    public String getRankingNextRank() {
        return this.ranking_next_rank;
    }
    public String getRankingNextName() {
        return this.ranking_next_name;
    }
    public String getRankingNextScore() {
        return this.ranking_next_score;
    }

    public String getRankingLastRank() {
        return this.ranking_last_rank;
    }
    public String getRankingLastName() {
        return this.ranking_last_name;
    }
    public String getRankingLastScore() {
        return this.ranking_last_score;
    }
}
