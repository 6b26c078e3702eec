/*
 * Downloads the ranking table for a session. It keeps the player's own rank and parallel lists of
 * names and scores, read from keys name_1/score_1, name_2/score_2 and so on. Scores stay as text
 * rather than numbers. On a positive status the lists stay null and player_rank stays 0.
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取排名
 */
public class RequestGetRanking {

    private final String session;
    private final String action;
    private final ArrayList<RequestElement> parameters;
    private ArrayList<String> names;
    private ArrayList<String> scores;
    private int player_rank;
    private int status;
    private String error_msg;

    public RequestGetRanking(String session){
        this.session = session;

        this.action = "get_ranking";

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

            this.player_rank = Integer.valueOf(jsonobject.get("player_rank").toString());

            this.names = new ArrayList<String>();
            this.scores = new ArrayList<String>();
            int i = 1;
            // Reading stops at the first index lacking either name or score, so names and scores
            // always have the same size. List index i-1 holds the entry numbered i; for example,
            // name_1 lands at index 0.
            while(jsonobject.has("name_"+String.valueOf(i)) && jsonobject.has("score_"+String.valueOf(i))) {
                this.names.add(jsonobject.get("name_"+String.valueOf(i)).toString());
                this.scores.add(jsonobject.get("score_"+String.valueOf(i)).toString());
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

    public ArrayList<String> getNames(){
        return this.names;
    }

    public ArrayList<String> getScores(){
        return this.scores;
    }

    public Integer getPlayerRank(){
        return this.player_rank;
    }
}
