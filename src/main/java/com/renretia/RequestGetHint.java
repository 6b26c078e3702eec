/*
 * Fetches hint coordinates for the current round, optionally tied to a versus game and match. On
 * success it keeps the remaining hint count and two parallel lists of longitudes and latitudes.
 * execute() reads the numbered keys longitude_1/latitude_1, longitude_2/latitude_2 and so on until
 * a pair is incomplete. A positive status returns early and leaves both lists null.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获得提示
 */
public class RequestGetHint {

    private final String session;
    private final ArrayList<RequestElement> parameters;
    private final String action;
    private String versusGameID;
    private String versusMatchID;
    private int status;
    private String error_msg;
    private ArrayList<Double> longitudes;
    private ArrayList<Double> latitudes;
    private int hints;

    public RequestGetHint(String session, String versusGameID, String versusMatchID) {
        this.session = session;
        this.action = "get_hint";
        this.versusGameID = versusGameID;
        this.versusMatchID = versusMatchID;

        this.parameters = new ArrayList<RequestElement>();
        this.parameters.add(new RequestElement("session_id", this.session));
        this.parameters.add(new RequestElement("action", this.action));
        // versusGameID must not be null. An empty string marks a game outside versus mode, and
        // then neither versus id is sent, even if versusMatchID is set.
        if (!versusGameID.equals("")) {
            this.parameters.add(new RequestElement("versus_game_id", this.versusGameID)); // 仅在对战游戏中发送
            this.parameters.add(new RequestElement("versus_match_id", this.versusMatchID));
        }
    }

    public void execute() throws APIException {
        String resp = Network.request(this.parameters);

        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(resp);
            this.status = Integer.valueOf(jsonobject.get("status").toString());
            this.error_msg = jsonobject.get("error_message").toString();

            if (this.status > 0) return;

            // hints is optional in the reply. When it is absent the field keeps its earlier value,
            // which is 0 on a fresh request.
            if (jsonobject.has("hints")) this.hints = Integer.valueOf(jsonobject.get("hints").toString());
            this.longitudes = new ArrayList<>();
            this.latitudes = new ArrayList<>();
            int i = 1;
            // The loop stops at the first index missing either key, so both lists always have
            // equal length. For example, keys for 1 and 2 plus only longitude_3 yield two entries.
            while (jsonobject.has("longitude_" + String.valueOf(i)) && jsonobject.has("latitude_" + String.valueOf(i))) {
                this.longitudes.add(Double.valueOf(jsonobject.get("longitude_" + String.valueOf(i)).toString()));
                this.latitudes.add(Double.valueOf(jsonobject.get("latitude_" + String.valueOf(i)).toString()));
                i++;
            }

        } catch (JSONException e) {
            throw new APIException(Language.get(R.string.network_json_parse_error));
        }
    }

    public int getStatus() {
        return this.status;
    }

    public String getErrorMsg() {
        return this.error_msg;
    }

    public ArrayList<Double> getLongitudes() {
        return this.longitudes;
    }

    public ArrayList<Double> getLatitudes() {
        return this.latitudes;
    }

    public Integer getHints() {
        return this.hints;
    }
}
