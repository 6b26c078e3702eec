/*
 * Asks the server to start password recovery for an email address, building the request from the
 * address alone with no session. execute() records the returned status and error message, which
 * are the only results.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码
 */
public class RequestForgotPassword {

    private final String action;
    private final String email;
    private final ArrayList<RequestElement> parameters;
    private String error_msg;
    private int status;

    public RequestForgotPassword(String email){
        this.action = "forgot_password";

        this.email = email;

        this.parameters = new ArrayList<RequestElement>();
        this.parameters.add(new RequestElement("action",this.action));
        // The address is forwarded unchanged; no length or format check happens here.
        this.parameters.add(new RequestElement("email",this.email));
    }

    public void execute() throws APIException {
        String resp = Network.request(this.parameters);

        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(resp);
            this.status = Integer.valueOf(jsonobject.get("status").toString());
            this.error_msg = jsonobject.get("error_message").toString();

        } catch (JSONException e) {
            // Unparseable replies or a missing status or error_message key end in an APIException
            // with the localized parse-error text.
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
