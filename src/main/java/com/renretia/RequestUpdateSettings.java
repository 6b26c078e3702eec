/*
 * Updates account settings and notification choices in one request, and reads back whatever values
 * the server confirms. The constructor always sends session and action, and adds each optional
 * setting only when its argument is not null. execute posts them and fills a response field only
 * for keys present in the reply. The getters return those fields, where null means the reply did
 * not include that setting.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUpdateSettings {
    private final String session;
    private final String fcmToken;
    private final String measurement_unit;
    private final String email_notifications;
    private final String app_notifications;
    private final String action;
    private final String name;
    private final String email;
    private final String password;
    private final String current_password;
    /**
     * Must not be null: it is unboxed in the constructor, so a null Boolean throws
     * NullPointerException there.
     */
    private final Boolean finishRegistration;

    private final ArrayList<RequestElement> parameters;
    private int status;
    private String error_msg;

    /**
     * Response fields start null and are set only by execute. This lets callers tell a setting
     * that was not returned from one that was.
     */
    private Integer measurement_response = null;
    private Integer email_notifications_response = null;
    private Integer app_notifications_response = null;
    private String name_response = null;
    private String email_response = null;
    private String session_key_response = null;


    /**
     * Pass null for any setting to leave it out of the request. For example, setting only name
     * sends session_id, action and name.
     */
    RequestUpdateSettings(String session, String fcmToken, String measurement_unit, String email_notifications, String app_notifications, String name, String email, String password, String current_password, Boolean finishRegistration) {
        // Initialize constants
        this.session = session;
        action = "update_settings";
        this.fcmToken = fcmToken;
        this.measurement_unit = measurement_unit;
        this.email_notifications = email_notifications;
        this.app_notifications = app_notifications;
        this.name = name;
        this.email = email;
        this.password = password;
        this.current_password = current_password;
        this.finishRegistration = finishRegistration;

        // Prepare the parameters
        parameters = new ArrayList<>();
        parameters.add(new RequestElement("session_id", this.session));
        parameters.add(new RequestElement("action", action));

        // Null checks, not emptiness checks, decide what is included: an empty string is still
        // sent as an empty value.
        if (fcmToken != null) {
            parameters.add(new RequestElement("fcm_token", this.fcmToken));
        }
        if (this.measurement_unit != null) {
            parameters.add(new RequestElement("measurement", this.measurement_unit));
        }
        if (email_notifications != null) {
            parameters.add(new RequestElement("email_notifications", this.email_notifications));
        }
        if (this.app_notifications != null) {
            parameters.add(new RequestElement("app_notifications", this.app_notifications));
        }
        if (this.name != null) {
            parameters.add(new RequestElement("name", this.name));
        }
        if (this.email != null) {
            parameters.add(new RequestElement("email", this.email));
        }
        if (this.password != null) {
            parameters.add(new RequestElement("password", this.password));
        }
        if (this.current_password != null) {
            parameters.add(new RequestElement("current_password", this.current_password));
        }
        // finish_registration is sent as 1 only when the flag is true; false adds nothing.
        if (this.finishRegistration) {
            parameters.add(new RequestElement("finish_registration", "1"));
        }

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

            // Optional updated settings
            if (js.has("measurement")==true) {
                // These three settings are sent as strings but parsed back as integers. A
                // non-numeric value throws NumberFormatException rather than APIException.
                this.measurement_response = Integer.valueOf(js.get("measurement").toString());
            }
            if (js.has("email_notifications")==true) {
                this.email_notifications_response = Integer.valueOf(js.get("email_notifications").toString());
            }
            if (js.has("app_notifications")==true) {
                this.app_notifications_response = Integer.valueOf(js.get("app_notifications").toString());
            }
            if (js.has("name")==true) {
                this.name_response = js.get("name").toString();
            }
            if (js.has("email")==true) {
                this.email_response = js.get("email").toString();
            }
            // The reply may carry a new session_key. This class only stores it, and getSessionKey
            // is how a caller receives it.
            if (js.has("session_key")==true) {
                this.session_key_response = js.get("session_key").toString();
            }
        } catch (JSONException e) {
            // On a parse failure, keys read before the failing one keep their new values and later
            // fields keep their old ones.
            throw new APIException(Language.get(R.string.network_json_parse_error));
        }
    }


    public Integer getStatus() {
        return this.status;
    }
    public String getErrorMsg() {
        return this.error_msg;
    }

    public Integer getMeasurementUnit() {
        return this.measurement_response;
    }
    public Integer getEmailNotifications() {
        return this.email_notifications_response;
    }
    public Integer getAppNotifications() {
        return this.app_notifications_response;
    }
    public String getName() {
        return this.name_response;
    }
    public String getEmail() {
        return this.email_response;
    }
    public String getSessionKey() {
        return this.session_key_response;
    }
}
