/*
 * Creates a versus game, optionally against a named opponent, and reads back the new game's id.
 * The constructor decides which parameters to send. execute posts them and parses the status,
 * error message and game_id, and getGameID returns the stored id.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestNewVersusGame {
    private final String session;
    private final String action;
    private final String username;

    private final ArrayList<RequestElement> parameters;
    private int status;
    private String error_msg;

    /**
     * Stays 0 when no reply has contained game_id, so check the status before using the id.
     */
    private int game_id;


    public RequestNewVersusGame(String session, String username) {
        // Initialize constants
        this.session = session;
        action = "new_versus_game";
        this.username = username;

        // Prepare the parameters
        parameters = new ArrayList<>();
        parameters.add(new RequestElement("session_id", this.session));
        parameters.add(new RequestElement("action", action));

        // An empty username leaves out opponent_name, so the request carries only the session and
        // action. The username must not be null, because equals is called on it.
        if (!username.equals("")) {
            parameters.add(new RequestElement("opponent_name", username));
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

            // Optional game id
            if (js.has("game_id")) {
                this.game_id = Integer.valueOf(js.get("game_id").toString());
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

    public int getGameID() {
        return this.game_id;
    }
}
