/*
 * Lists the pictures uploaded under the session. Each numbered entry in the reply becomes an
 * UploadedPicture with its id, coordinates, city, country, coordinates text, average distance,
 * status and checksum. execute() walks keys pic_0, pic_1 and so on until one is missing. A
 * positive status returns before the list is created, so getPictures() then returns null. A
 * successful reply with no pictures gives an empty list.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取上传的图片
 */
public class RequestGetUploadedPictures {

    private final String session;
    private final String action;
    private final ArrayList<RequestElement> parameters;
    private ArrayList<UploadedPicture> pictures;
    private int status;
    private String error_msg;

    public RequestGetUploadedPictures(String session){
        this.session = session;

        this.action = "get_uploaded_pictures";

        this.parameters = new ArrayList<RequestElement>();
        this.parameters.add(new RequestElement("session_id",this.session));
        this.parameters.add(new RequestElement("action",this.action));
    }

    public void execute() throws APIException {
        String resp = Network.request(this.parameters);

        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(resp);
            this.status = Integer.valueOf(jsonobject.get("status").toString());
            this.error_msg = jsonobject.get("error_message").toString();

            if (this.status > 0) return;

            this.pictures = new ArrayList<>();
            // Numbering starts at 0 here, while the ranking and hint replies start at 1.
            int i = 0;
            // Each pic_i value is converted to text and parsed again as its own object. That
            // accepts either a nested JSON object or a string holding JSON.
            while(jsonobject.has("pic_"+String.valueOf(i))) {
                // Erstelle die picture
                JSONObject picture_info = new JSONObject(jsonobject.get("pic_"+String.valueOf(i)).toString());

                UploadedPicture pic = new UploadedPicture();
                pic.setId(Integer.valueOf(picture_info.get("id").toString()));
                pic.setLongitude(Double.valueOf(picture_info.get("longitude").toString()));
                pic.setLatitude(Double.valueOf(picture_info.get("latitude").toString()));
                pic.setCity(picture_info.get("city").toString());
                pic.setCountry(picture_info.get("country").toString());
                pic.setCoordinates(picture_info.get("coordinates").toString());
                // Every field of an entry is required. One missing key aborts execute() with an
                // APIException, and the pictures parsed before it stay in the list.
                // average_distance is read as an integer.
                pic.setAverageDistance(Integer.valueOf(picture_info.get("average_distance").toString()));
                pic.setStatus(Integer.valueOf(picture_info.get("status").toString()));
                pic.setChecksum(picture_info.get("checksum").toString());

                // Füge sie ans Array hin
                this.pictures.add(pic);

                i++;
            }

        } catch (JSONException e) {
            throw new APIException(Language.get(R.string.network_json_parse_error));
        }
    }

    public Integer getStatus(){
        return this.status;
    }

    public String getErrorMsg(){
        return this.error_msg;
    }

    public ArrayList<UploadedPicture> getPictures(){
        return this.pictures;
    }
}
