/*
 * Loads the state of one versus game into a VersusGame. That covers the picture, whose turn it is,
 * both players' scores and hints, the current own turn number, the winner code and both players'
 * turn records as strings. A fresh VersusGame is created right after the network call and filled
 * only on success. So after a positive status, getVersusGame() returns a blank object rather than
 * null.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取对战游戏
 */
public class RequestGetVersusGame {

    private final String session;
    private final ArrayList<RequestElement> parameters;
    private final String action;
    private final String versusGameID;
    private VersusGame newGame;
    private int status;
    private String error_msg;

    public RequestGetVersusGame(String session, String versusGameID) {
        this.session = session;
        this.action = "get_versus_game";
        this.versusGameID = versusGameID;

        this.parameters = new ArrayList<RequestElement>();
        this.parameters.add(new RequestElement("session_id", this.session));
        this.parameters.add(new RequestElement("action", this.action));
        this.parameters.add(new RequestElement("versus_game_id", this.versusGameID));
    }

    public void execute() throws APIException {
        String resp = Network.request(this.parameters);
        this.newGame = new VersusGame();

        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(resp);
            this.status = Integer.valueOf(jsonobject.get("status").toString());
            this.error_msg = jsonobject.get("error_message").toString();

            if (this.status > 0) return;

            // The image key is required, but an empty value is not stored; only a non-empty string
            // reaches setEncodedPic.
            if (!jsonobject.get("image").toString().equals("")) this.newGame.setEncodedPic(jsonobject.get("image").toString());
            // Only the exact text "self" marks the player's turn. Any other value sets it to
            // false.
            this.newGame.setIsOwnTurn(jsonobject.get("current_turn").toString().equals("self"));
            this.newGame.setCurrentGameID(Integer.valueOf(jsonobject.get("current_game_id").toString()));
            this.newGame.setOpponentName(jsonobject.get("opponent_name").toString());
            this.newGame.setOwnScore(Integer.valueOf(jsonobject.get("own_score").toString()));
            this.newGame.setOpponentScore(Integer.valueOf(jsonobject.get("opponent_score").toString()));
            this.newGame.setOwnHints(Integer.valueOf(jsonobject.get("own_hints").toString()));
            this.newGame.setCurrentOwnTurnNr(Integer.valueOf(jsonobject.get("current_own_turn_nr").toString()));
            // The winner is stored as a raw integer code. The turn records that follow are passed
            // on as text without further parsing.
            this.newGame.setWinner(Integer.valueOf(jsonobject.get("winner").toString()));
            this.newGame.setOwnTurns(jsonobject.get("own_turns").toString());
            this.newGame.setOpponentTurns(jsonobject.get("opponent_turns").toString());
            this.newGame.setOpponentHints(Integer.valueOf(jsonobject.get("opponent_hints").toString()));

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

    public VersusGame getVersusGame() {
        return this.newGame;
    }
}
