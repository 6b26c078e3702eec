/*
 * Asks the server whether a name is free for the given session. The answer comes back only through
 * the status and error message that execute stores, and no other reply field is read. Callers
 * therefore decide availability from getStatus after execute.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestNameAvailable {
    private final String session;
    private final String action;
    private final String name;

    private final ArrayList<RequestElement> parameters;
    private int status;
    private String error_msg;


    public RequestNameAvailable(String session, String name) {
        // Initialize constants
        this.session = session;
        action = "name_available";
        this.name = name;

        // Prepare the parameters
        parameters = new ArrayList<>();
        parameters.add(new RequestElement("session_id", this.session));
        parameters.add(new RequestElement("action", action));
        // The name is passed unchanged to RequestElement, with no trimming or case change here.
        parameters.add(new RequestElement("name", this.name));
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
            throw new APIException(Language.get(R.string.network_json_parse_error));
        }
    }


    /**
     * Returns 0 until execute has stored a reply status.
     */
    public Integer getStatus() {
        return this.status;
    }
    public String getErrorMsg() {
        return this.error_msg;
    }
}
