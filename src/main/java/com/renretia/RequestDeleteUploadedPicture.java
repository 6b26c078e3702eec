/*
 * Requests deletion of one uploaded picture, identified by pic_id as a string, under the given
 * session. execute() sends the three parameters and records only the status code and error message
 * from the reply. Both fields keep their defaults, 0 and null, until a response has been parsed.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除上传的图片
 */
public class RequestDeleteUploadedPicture {

    private final String session;
    private final String action;
    private final String pic_id;
    private final ArrayList<RequestElement> parameters;
    private String error_msg;
    private int status;

    public RequestDeleteUploadedPicture(String session, String pic_id){
        this.session = session;

        this.action = "delete_uploaded_picture";

        this.pic_id = pic_id;

        this.parameters = new ArrayList<RequestElement>();
        this.parameters.add(new RequestElement("session_id",this.session));
        this.parameters.add(new RequestElement("action",this.action));
        // RequestGetUploadedPictures parses picture ids as integers, so an id taken from there has
        // to be turned into text before it is passed here.
        this.parameters.add(new RequestElement("pic_id",this.pic_id));
    }

    public void execute() throws APIException {
        String resp = Network.request(this.parameters);

        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(resp);
            this.status = Integer.valueOf(jsonobject.get("status").toString());
            this.error_msg = jsonobject.get("error_message").toString();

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
}
