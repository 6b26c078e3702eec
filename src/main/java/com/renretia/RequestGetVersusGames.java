/*
 * Fetches the signed-in player's versus games from the server and sorts them into running, waiting
 * and finished lists. The constructor sets the session id and action as request parameters.
 * execute sends them through Network.request, parses the JSON reply and stores the results, and
 * the getters return what execute stored. Call execute before the getters: until then status is 0,
 * the message is null and all three lists are null.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestGetVersusGames {
    private final String session;
    private final String action;

    private final ArrayList<RequestElement> parameters;
    private int status;
    private String error_msg;

    /**
     * The three lists are replaced only when the reply status is zero or below. After a reply with
     * a positive status they keep whatever an earlier execute left, or stay null.
     */
    private ArrayList<VersusGame> runningGames;
    private ArrayList<VersusGame> waitingGames;
    private ArrayList<VersusGame> finishedGames;


    public RequestGetVersusGames(String session) {
        // Initialize constants
        this.session = session;
        action = "get_versus_games";

        // Prepare the parameters
        parameters = new ArrayList<>();
        parameters.add(new RequestElement("session_id", this.session));
        parameters.add(new RequestElement("action", action));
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

            // Only successful queries carry games
            if (this.status <= 0) {
                // Prepare the ArrayList
                this.runningGames = new ArrayList<>();
                // New lists are built on each successful execute, so a repeat call never appends
                // to games from an earlier reply.
                this.waitingGames = new ArrayList<>();
                this.finishedGames = new ArrayList<>();

                // Index i picks the category twice: here for the key prefix and again below for
                // the target list. Values 0, 1 and 2 must mean the same category in both switches.
                for (int i = 0; i <= 2; ++i) {
                    String gameType = null;
                    switch (i) {
                        case 0: gameType = "match_running_"; break;
                        case 1: gameType = "match_waiting_"; break;
                        case 2: gameType = "match_finished_"; break;
                    }
                    // Reads prefix + 0, prefix + 1 and so on, and stops at the first missing
                    // index. With match_running_0 and match_running_2 but no match_running_1, only
                    // the first game is read.
                    for (int j = 0; js.has(gameType + String.valueOf(j)); ++j) {
                        // Parse the resulting JSON object
                        JSONObject js2 = new JSONObject(js.get(gameType + String.valueOf(j)).toString());
                        // Create a new Versus Game object
                        VersusGame versusGame = new VersusGame();
                        versusGame.setID(Integer.valueOf(js2.get("id").toString()));
                        versusGame.setOpponentName(js2.get("opponent_name").toString());
                        // A game is the player's own turn only when current_turn is exactly the
                        // string self; any other value gives false.
                        versusGame.setIsOwnTurn(js2.get("current_turn").toString().equals("self"));
                        versusGame.setOwnScore(Integer.valueOf(js2.get("own_score").toString()));
                        versusGame.setOpponentScore(Integer.valueOf(js2.get("opponent_score").toString()));
                        versusGame.setWinner(Integer.valueOf(js2.get("winner").toString()));
                        versusGame.setWinReason(Integer.valueOf(js2.get("win_reason").toString()));
                        // An empty time_remaining becomes 0, so "" gives 0 and "120" gives 120.
                        // Other non-numeric text makes Integer.valueOf throw
                        // NumberFormatException, which this catch does not handle.
                        versusGame.setTimeRemaining(
                                (js2.get("time_remaining").toString().equals("") ? 0 : Integer.valueOf(js2.get("time_remaining").toString())));
                        // Add the object to the ArrayList
                        switch (i) {
                            case 0: this.runningGames.add(versusGame); break;
                            case 1: this.waitingGames.add(versusGame); break;
                            case 2: this.finishedGames.add(versusGame); break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or any missing key reaches callers as an APIException carrying the
            // localized parse-error text.
            throw new APIException(Language.get(R.string.network_json_parse_error));
        }
    }


    public Integer getStatus() {
        return this.status;
    }
    public String getErrorMsg() {
        return this.error_msg;
    }

    public ArrayList<VersusGame> getRunningGames() {
        return this.runningGames;
    }
    public ArrayList<VersusGame> getWaitingGames() {
        return this.waitingGames;
    }
    public ArrayList<VersusGame> getFinishedGames() {
        return this.finishedGames;
    }
}
