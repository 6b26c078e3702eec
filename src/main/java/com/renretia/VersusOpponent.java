/*
 * Holds an opponent's name together with the player's and that opponent's scores as plain settable
 * fields; nothing here computes or checks them.
 */
package com.renretia;

public class VersusOpponent {
    private String opponentName;
    private int ownScore;
    private int opponentScore;

    public String getOpponentName() {
        return opponentName;
    }
    public int getOwnScore() {
        return ownScore;
    }
    public int getOpponentScore() {
        return opponentScore;
    }

    public void setOpponentName(String x) {
        this.opponentName = x;
    }
    public void setOwnScore(int x) {
        this.ownScore = x;
    }
    public void setOpponentScore(int x) {
        this.opponentScore = x;
    }
}
