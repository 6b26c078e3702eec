/*
 * Sends an "upload_picture_allowed" request for the given session and stores the server's answer.
 * execute() posts the session id and action through Network.request and parses the JSON reply into
 * a status code and an error message, which the getters then return.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUploadPictureAllowed {
	private final String session;
	private final String action;
	private final ArrayList<RequestElement> parameters;
	
	private int status;
	private String error_msg;
	
	public RequestUploadPictureAllowed(String session) {
		this.session = session;
		this.action = "upload_picture_allowed";
		
		this.parameters = new ArrayList<>();
		this.parameters.add(new RequestElement("session_id", this.session));
		this.parameters.add(new RequestElement("action", this.action));
	}
	
	/**
	 * Executes the request.
     * @throws APIException, if there is a problem with the network or the request
	 */
	public void execute() throws APIException {
		String resp = Network.request(this.parameters);
		JSONObject jsonobject;
		
		try {
			jsonobject = new JSONObject(resp);
			// A reply that is not JSON, or that lacks "status" or "error_message", raises
			// JSONException, which is rethrown as an APIException carrying the localized
			// parse-error text.
			this.status = Integer.valueOf(jsonobject.get("status").toString());
			this.error_msg = jsonobject.get("error_message").toString();
		} catch (JSONException e) {
			throw new APIException(Language.get(R.string.network_json_parse_error));
		}
	}
	
	/**
	 * Returns 0 until execute() has completed, because the int field is never set before then.
	 */
	public Integer getStatus() {
		return this.status;
	}
	public String getErrorMsg() {
		return this.error_msg;
	}
}
