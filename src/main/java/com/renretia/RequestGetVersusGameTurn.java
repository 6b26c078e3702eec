/*
 * Fetches one turn of a versus game by turn number and builds a Game from it. The Game holds the
 * picture, city and country, the true coordinates and both players' guesses. The Game is created
 * after Network.request returns, so a positive status leaves a blank Game. If the network call
 * throws, getGame() still returns null on a new request.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取对战游戏的回合
 */
public class RequestGetVersusGameTurn {

    private final String session;
    private final ArrayList<RequestElement> parameters;
    private final String action;
    private final String versusGameID;
    private final String turnNr;
    private Game game;
    private int status;
    private String error_msg;

    public RequestGetVersusGameTurn(String session, String versusGameID, String turnNr) {
        this.session = session;
        this.action = "get_versus_game_turn";

        this.versusGameID = versusGameID;
        this.turnNr = turnNr;

        this.parameters = new ArrayList<RequestElement>();
        this.parameters.add(new RequestElement("session_id", this.session));
        this.parameters.add(new RequestElement("action", this.action));
        this.parameters.add(new RequestElement("versus_game_id", this.versusGameID));
        // The turn number is sent as a string, so callers format it before building the request.
        this.parameters.add(new RequestElement("turn_nr", this.turnNr));
    }

    public void execute() throws APIException {
        String resp = Network.request(this.parameters);
        this.game = new Game();

        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(resp);
            this.status = Integer.valueOf(jsonobject.get("status").toString());
            this.error_msg = jsonobject.get("error_message").toString();

            if (this.status > 0) return;

            // image, city, country and the true coordinates are required. A missing key ends
            // parsing with an APIException after the earlier setters have already run on the Game.
            this.game.setEncodedPic(jsonobject.get("image").toString());
            this.game.setCity(jsonobject.get("city").toString());
            this.game.setCountry(jsonobject.get("country").toString());
            this.game.setLongitude(Double.valueOf(jsonobject.get("longitude").toString()));
            this.game.setLatitude(Double.valueOf(jsonobject.get("latitude").toString()));
            // Only rounds the player has played are asked for, so the own guess is a number. The
            // opponent's guess is an empty string while they have not played; it is kept as 0,
            // which callers read as "not played yet".
            this.game.setGuessedLongitude(Double.valueOf(jsonobject.get("own_guessed_longitude").toString()));
            this.game.setGuessedLatitude(Double.valueOf(jsonobject.get("own_guessed_latitude").toString()));
            // optDouble returns the fallback 0 both when the key is missing and when its text is
            // not a number. So an empty string and an absent field look the same.
            this.game.setOpponentGuessedLongitude(jsonobject.optDouble("opponent_guessed_longitude", 0));
            this.game.setOpponentGuessedLatitude(jsonobject.optDouble("opponent_guessed_latitude", 0));

        } catch (JSONException e) {
            throw new APIException(Language.get(R.string.network_json_parse_error));
        }
    }

    public Integer getStatus() {
        return this.status;
    }

    public String getErrorMsg() {
        return this.error_msg;
    }

    public Game getGame() {
        return this.game;
    }

}
