/*
 * Loads the profile for a session: account details, notification settings, hint, game, score, rank
 * and upload counts, and three ranking snapshots for the leader, the next entry and the last
 * entry. The snapshots are kept as strings. execute() must run before the getters carry data. A
 * positive status leaves every profile field at its default: null strings, false flags and zero
 * counts. Flags arrive as text and count as true only when equal to "1".
 */
package com.renretia;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取个人资料
 */
public class RequestGetProfile {

    private final String session;
    private final String action;
    private final ArrayList<RequestElement> parameters;

    /**
     * These fields are filled only by a successful execute(). The getters box the primitive
     * fields, so they return 0 or false before success, never null.
     */
    private String name;
    private String email;
    private boolean isPasswordSet;
    private int distance_unit;
    private boolean email_notifications;
    private boolean app_notifications;
    private int hints;
    private int games;
    private int score;
    private int rank;
    private int uploadCount;
    /**
     * The ranking_* entries stay as the server's text, rank numbers included, and are never parsed
     * into integers.
     */
    private String ranking_first_name;
    private String ranking_first_score;
    private String ranking_next_rank;
    private String ranking_next_name;
    private String ranking_next_score;
    private String ranking_last_rank;
    private String ranking_last_name;
    private String ranking_last_score;

    private int status;
    private String error_msg;


    public RequestGetProfile(String session){
        this.session = session;

        this.action = "get_profile";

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

            // From here every key is required. A reply with status 0 but any missing key throws a
            // JSONException, which becomes an APIException. Fields assigned before the missing key
            // keep their new values.
            if (this.status > 0) return;

            this.name = jsonobject.get("name").toString();
            this.email = jsonobject.get("email").toString();
            // Any value other than the exact text "1", such as "0", "true" or an empty string,
            // sets the flag to false.
            this.isPasswordSet = (jsonobject.get("password_set").toString().equals("1"));
            // The distance unit arrives here as an integer code, while
            // RequestCreateTemporaryAccount sends its distance unit as a String parameter.
            this.distance_unit = Integer.valueOf(jsonobject.get("distance_unit").toString());
            this.email_notifications = jsonobject.get("email_notifications").toString().equals("1");
            this.app_notifications = jsonobject.get("app_notifications").toString().equals("1");
            this.hints = Integer.valueOf(jsonobject.get("hints").toString());
            this.games = Integer.valueOf(jsonobject.get("games").toString());
            this.score = Integer.valueOf(jsonobject.get("score").toString());
            this.rank = Integer.valueOf(jsonobject.get("rank").toString());
            this.uploadCount = Integer.valueOf(jsonobject.get("uploads").toString());
            this.ranking_first_name = jsonobject.get("ranking_first_name").toString();
            this.ranking_first_score = jsonobject.get("ranking_first_score").toString();
            this.ranking_next_rank = jsonobject.get("ranking_next_rank").toString();
            this.ranking_next_name = jsonobject.get("ranking_next_name").toString();
            this.ranking_next_score = jsonobject.get("ranking_next_score").toString();
            this.ranking_last_rank = jsonobject.get("ranking_last_rank").toString();
            this.ranking_last_name = jsonobject.get("ranking_last_name").toString();
            this.ranking_last_score = jsonobject.get("ranking_last_score").toString();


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

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public boolean isPasswordSet() {
        return this.isPasswordSet;
    }

    public Integer getDistanceUnit() {
        return distance_unit;
    }

    public Boolean getEmailNotifications() {
        return email_notifications;
    }

    public Boolean getAppNotifications() {
        return app_notifications;
    }

    public Integer getHints() {
        return hints;
    }

    public Integer getGames() {
        return games;
    }

    public Integer getScore() {
        return score;
    }

    public Integer getRank() {
        return rank;
    }

    public Integer getUploadCount() {
        return uploadCount;
    }

    public String getRankingFirstName() {
        return ranking_first_name;
    }

    public String getRankingFirstScore() {
        return ranking_first_score;
    }

    public String getRankingNextRank() {
        return ranking_next_rank;
    }

    public String getRankingNextName() {
        return ranking_next_name;
    }

    public String getRankingNextScore() {
        return ranking_next_score;
    }

    public String getRankingLastRank() {
        return ranking_last_rank;
    }

    public String getRankingLastName() {
        return ranking_last_name;
    }

    public String getRankingLastScore() {
        return ranking_last_score;
    }
}
