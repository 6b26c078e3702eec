/*
 * Uploads a picture together with an original image, a longitude and a latitude. The constructor
 * adds all six values to the parameter list in a fixed order. execute sends them with
 * Network.request and records only the reply's status and error message, and the getters return
 * those.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUploadPicture {
    private final String session;
    private final String action;
    private final String picture;
    private final String originalPicture;
    /**
     * The coordinates are strings here and are sent exactly as the caller formatted them.
     * RequestSubmitGuess, by contrast, converts doubles itself.
     */
    private final String longitude;
    private final String latitude;

    private final ArrayList<RequestElement> parameters;
    private int status;
    private String error_msg;


    public RequestUploadPicture(String session, String picture, String originalPicture, String longitude, String latitude) {
        // Initialize constants
        this.session = session;
        action = "upload_picture";
        this.picture = picture;
        this.originalPicture = originalPicture;
        this.longitude = longitude;
        this.latitude = latitude;

        // Prepare the parameters
        parameters = new ArrayList<>();
        parameters.add(new RequestElement("session_id", this.session));
        parameters.add(new RequestElement("action", action));
        parameters.add(new RequestElement("image", this.picture));
        parameters.add(new RequestElement("original_image", this.originalPicture));
        parameters.add(new RequestElement("longitude", this.longitude));
        parameters.add(new RequestElement("latitude", this.latitude));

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
            // An unparsable reply, or a missing status or error_message key, ends in an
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
