/*
 * Ends a session on the server. The constructor packs the session id with the log_out action,
 * execute sends it and records the reply's status and error message, and the getters return them
 * after execute has run.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLogOut {
    private final String session;
    private final String action;

    private final ArrayList<RequestElement> parameters;
    private int status;
    private String error_msg;


    public RequestLogOut(String session) {
        // Initialize constants
        this.session = session;
        action = "log_out";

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
            // The reply must contain both status and error_message. If either is missing, the
            // JSONException below is turned into an APIException.
            this.error_msg = js.get("error_message").toString();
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
}
