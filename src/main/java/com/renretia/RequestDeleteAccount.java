/*
 * Sends a delete_account request that pairs the session id with the user's password. After
 * execute() only the server's status code and error message are available. Before execute() runs,
 * getStatus() returns 0 and getErrorMsg() returns null.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除帐户
 */
public class RequestDeleteAccount {

    private final String session;
    private final String action;
    private final String password;
    private final ArrayList<RequestElement> parameters;
    private String error_msg;
    private int status;

    public RequestDeleteAccount(String session, String password){
        this.session = session;

        this.action = "delete_account";

        this.password = password;

        this.parameters = new ArrayList<RequestElement>();
        this.parameters.add(new RequestElement("session_id",this.session));
        this.parameters.add(new RequestElement("action",this.action));
        this.parameters.add(new RequestElement("password",this.password));
    }

    public void execute() throws APIException {
        String resp = Network.request(this.parameters);

        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(resp);
            this.status = Integer.valueOf(jsonobject.get("status").toString());
            this.error_msg = jsonobject.get("error_message").toString();

        } catch (JSONException e) {
            // A reply that is not JSON, or that lacks status or error_message, surfaces as an
            // APIException with the localized parse-error text.
            throw new APIException(Language.get(R.string.network_json_parse_error));
        }
    }

    public Integer getStatus(){
        return this.status;
    }

    public String getErrorMsg(){
        return this.error_msg;
    }
}
