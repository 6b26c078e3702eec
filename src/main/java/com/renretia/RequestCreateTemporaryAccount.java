/*
 * Asks the server to create a temporary account for a distance unit. On success it keeps the
 * returned session key and the server's minimum and maximum lengths for names, emails and
 * passwords. The constructor only builds the parameter list; execute() sends it through
 * Network.request and fills the fields, so the getters carry data only afterwards. A positive
 * status stops parsing after the error message, leaving the session key null and every length at
 * 0.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建临时账户
 */
public class RequestCreateTemporaryAccount {

    private final String action;
    private final String distance_unit;
    private final ArrayList<RequestElement> parameters;
    private String error_msg;
    private int min_name_length;
    private int max_name_length;
    private int min_email_length;
    private int max_email_length;
    private int min_pw_length;
    private int max_pw_length;
    private int status;
    private String session_key;

    public RequestCreateTemporaryAccount(String distance_unit){
        this.action = "create_temporary_account";

        this.distance_unit = distance_unit;

        // No session id is sent, since the reply is where the session key comes from.
        this.parameters = new ArrayList<RequestElement>();
        this.parameters.add(new RequestElement("action",this.action));
        this.parameters.add(new RequestElement("distance_unit",distance_unit));
    }

    public void execute() throws APIException {
        String resp = Network.request(this.parameters);

        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(resp);
            // Status and error_message are read from every reply, success or not, so getStatus()
            // and getErrorMsg() are usable even when the remaining fields stay unset.
            this.status = Integer.valueOf(jsonobject.get("status").toString());
            this.error_msg = jsonobject.get("error_message").toString();

            if (this.status > 0) return;

            this.session_key = jsonobject.get("session_key").toString();
            this.min_name_length = Integer.valueOf(jsonobject.get("min_name_length").toString());
            this.max_name_length = Integer.valueOf(jsonobject.get("max_name_length").toString());
            this.min_email_length = Integer.valueOf(jsonobject.get("min_email_length").toString());
            this.max_email_length = Integer.valueOf(jsonobject.get("max_email_length").toString());
            this.min_pw_length = Integer.valueOf(jsonobject.get("min_pw_length").toString());
            this.max_pw_length = Integer.valueOf(jsonobject.get("max_pw_length").toString());

        } catch (JSONException e) {
            // Malformed JSON or a missing required key becomes an APIException carrying the
            // localized parse-error text in place of the JSONException.
            throw new APIException(Language.get(R.string.network_json_parse_error));
        }
    }

    public Integer getStatus(){
        return this.status;
    }

    public String getErrorMsg(){
        return this.error_msg;
    }

    public String getSessionKey(){
        return this.session_key;
    }

    public int getMinNameLength(){
        return this.min_name_length;
    }

    public int getMaxNameLength(){
        return this.max_name_length;
    }

    public int getMinEmailLength(){
        return this.min_email_length;
    }

    public int getMaxEmailLength(){
        return this.max_email_length;
    }

    public int getMinPasswordLength(){
        return this.min_pw_length;
    }

    public int getMaxPasswordLength(){
        return this.max_pw_length;
    }
}
