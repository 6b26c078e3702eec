/*
 * Starts a single-player game for a session and keeps the image the server returns with it. The
 * constructor builds the session and action parameters. execute sends them and reads the status,
 * the error message and the optional image field, and the getters return those values.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestNewSinglePlayerGame {
    private final String session;
    private final String action;

    private final ArrayList<RequestElement> parameters;
    private int status;
    private String error_msg;

    /**
     * Holds the image value as text exactly as received. It is null if no reply has carried an
     * image key.
     */
    private String pic_encoded;


    public RequestNewSinglePlayerGame(String session) {
        // Initialize constants
        this.session = session;
        action = "new_singleplayer_game";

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

            // Optional encoded image
            if (js.has("image")==true) {
                this.pic_encoded = js.get("image").toString();
            }
        } catch (JSONException e) {
            // A malformed reply or a missing status field becomes an APIException, and pic_encoded
            // then keeps its earlier value.
            throw new APIException(Language.get(R.string.network_json_parse_error));
        }
    }


    public Integer getStatus() {
        return this.status;
    }
    public String getErrorMsg() {
        return this.error_msg;
    }

    public String getEncodedPic() {
        return this.pic_encoded;
    }
}
