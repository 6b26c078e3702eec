/*
 * Sends purchase data to the server to redeem it for hints, and reads back the resulting hint
 * count. The constructor places the session, action, purchase JSON, signature and price into the
 * parameter list as given. execute posts them and parses the reply, and the getters return the
 * status, message and hints.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestRedeemPurchase {
    private final String session;
    private final String action;
    private final String requestJSON;
    private final String signature;
    private final String price;


    private final ArrayList<RequestElement> parameters;
    private int status;
    private String error_msg;

    /**
     * Stays 0 unless a reply contained the hints key, so a value of 0 alone does not show whether
     * the server reported a count.
     */
    private int hints;


    public RequestRedeemPurchase(String session, String requestJSON, String signature, String price) {
        // Initialize constants
        this.session = session;
        action = "redeem_purchase";
        this.requestJSON = requestJSON;
        this.signature = signature;
        this.price = price;


        // Prepare the parameters
        parameters = new ArrayList<>();
        parameters.add(new RequestElement("session_id", this.session));
        parameters.add(new RequestElement("action", action));
        // requestJSON, signature and price are sent as plain string parameters; nothing here
        // parses or checks them first.
        parameters.add(new RequestElement("requestJSON", requestJSON));
        parameters.add(new RequestElement("signature", signature));
        parameters.add(new RequestElement("price", price));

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

            // Optional hint count
            if (js.has("hints")) {
                this.hints = Integer.valueOf(js.get("hints").toString());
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

    public int getHints() {
        return this.hints;
    }

}
