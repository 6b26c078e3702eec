/*
 * Logs in with an email and password and keeps the session key if the server returns one; other
 * requests send that key as session_id. Unlike those requests, this one sends no session_id. Call
 * execute before reading the getters.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLogIn {
    private final String action;
    private final String email;
    private final String password;

    private final ArrayList<RequestElement> parameters;
    private int status;
    private String error_msg;

    /**
     * Stays null when the reply has no session_key, so null here after execute means no session
     * was issued.
     */
    private String session_key;


    public RequestLogIn(String email, String password) {
        // Initialize constants
        this.action = "log_in";
        this.email = email;
        this.password = password;

        // Prepare the parameters
        parameters = new ArrayList<>();
        parameters.add(new RequestElement("action", this.action));
        parameters.add(new RequestElement("email", this.email));
        parameters.add(new RequestElement("password", this.password));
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

            // Optional session key
            if (js.has("session_key")==true) {
                this.session_key = js.get("session_key").toString();
            }
        } catch (JSONException e) {
            // Malformed JSON, or a missing status or error_message key, becomes an APIException.
            throw new APIException(Language.get(R.string.network_json_parse_error));
        }
    }


    public Integer getStatus() {
        return this.status;
    }
    public String getErrorMsg() {
        return this.error_msg;
    }

    public String getSessionKey() {
        return this.session_key;
    }
}
