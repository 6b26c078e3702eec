/*
 * Resigns a versus match. The constructor packs the session id, action and match id, execute sends
 * them and stores the reply's status and error message, and the getters return those after
 * execute.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestResignVersusGame {
    private final String session;
    private final String action;
    private final String versusMatchID;

    private final ArrayList<RequestElement> parameters;
    private int status;
    private String error_msg;


    public RequestResignVersusGame(String session, String versusMatchID) {
        // Initialize constants
        this.session = session;
        action = "resign_versus_game";
        this.versusMatchID = versusMatchID;

        // Prepare the parameters
        parameters = new ArrayList<>();
        parameters.add(new RequestElement("session_id", this.session));
        parameters.add(new RequestElement("action", action));
        // The match id is a string and is sent as given; no game id is part of this request.
        parameters.add(new RequestElement("versus_match_id", this.versusMatchID));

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

        } catch (JSONException e) {
            // A missing status or error_message key, or unparsable JSON, is reported as an
            // APIException.
            throw new APIException(Language.get(R.string.network_json_parse_error));
        }
    }


    public Integer getStatus() {
        return this.status;
    }
    public String getErrorMsg() {
        return this.error_msg;
    }
}
