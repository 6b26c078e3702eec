/*
 * Fetches one uploaded picture by id for a session and keeps its image as the encoded string the
 * server returns under "image". execute() records the status and error message first. It then
 * takes the image whenever the key is present, without looking at the status.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取上传的图片
 */
public class RequestGetUploadedPicture {

    private final String session;
    private final String action;
    private final String pic_id;
    private final ArrayList<RequestElement> parameters;
    private String pic_encoded;
    private String error_msg;
    private int status;

    public RequestGetUploadedPicture(String session, String pic_id){
        this.session = session;

        this.action = "get_uploaded_picture";

        this.pic_id = pic_id;

        this.parameters = new ArrayList<RequestElement>();
        this.parameters.add(new RequestElement("session_id",this.session));
        this.parameters.add(new RequestElement("action",this.action));
        this.parameters.add(new RequestElement("pic_id",this.pic_id));
    }

    public void execute() throws APIException {
        String resp = Network.request(this.parameters);

        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(resp);
            this.status = Integer.valueOf(jsonobject.get("status").toString());
            this.error_msg = jsonobject.get("error_message").toString();

            // Without an image key, pic_encoded keeps its previous value, null for a new request.
            // So getEncodedPic() can return null even when the status is 0.
            if (jsonobject.has("image")) this.pic_encoded = jsonobject.get("image").toString();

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

    public String getEncodedPic(){
        return this.pic_encoded;
    }
}
