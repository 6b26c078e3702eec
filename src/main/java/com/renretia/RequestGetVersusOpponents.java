/*
 * Fetches the player's versus opponents with their win and loss counts. The constructor builds the
 * session and action parameters. execute sends them through Network.request and parses the reply
 * into a list, and the getters return what execute stored, so execute must run first.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestGetVersusOpponents {
    private final String session;
    private final String action;

    private final ArrayList<RequestElement> parameters;
    private int status;
    private String error_msg;

    /**
     * Null until a reply with a status of zero or below arrives. A later reply with a positive
     * status leaves the previous list in place.
     */
    private ArrayList<VersusOpponent> opponents;


    public RequestGetVersusOpponents(String session) {
        // Initialize constants
        this.session = session;
        action = "get_versus_opponents";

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

            // Only successful queries carry opponents
            if (this.status <= 0) {
                // Prepare the ArrayList
                this.opponents = new ArrayList<>();

                // Get the opponents
                for (int i = 0; js.has("opponent_" + String.valueOf(i)); ++i) {
                    // Parse the resulting JSON object
                    JSONObject js2 = new JSONObject(js.get("opponent_" + String.valueOf(i)).toString());
                    // Create a new opponent
                    VersusOpponent versusOpponent = new VersusOpponent();

                    // Entries are read as opponent_0, opponent_1 and so on, up to the first
                    // missing index. Each entry must carry opponent_name, won and lost, or the
                    // whole call fails with APIException.
                    versusOpponent.setOpponentName(js2.get("opponent_name").toString());
                    // won goes into the own-score slot and lost into the opponent-score slot. A
                    // record of 5 won and 3 lost therefore reads as own score 5 and opponent score
                    // 3.
                    versusOpponent.setOwnScore(Integer.valueOf(js2.get("won").toString()));
                    versusOpponent.setOpponentScore(Integer.valueOf(js2.get("lost").toString()));

                    // Add the opponent to the ArrayList
                    this.opponents.add(versusOpponent);
                }
            }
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

    public ArrayList<VersusOpponent> getOpponents() {
        return this.opponents;
    }
}
