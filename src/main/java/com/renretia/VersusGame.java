/*
 * Holds the state of one versus match as plain fields with getters and setters; no method checks
 * or derives a value. TabVersusOverview reads the ID, opponent name, scores, winner, win reason
 * and remaining time to build and act on each match entry.
 */
package com.renretia;

public class VersusGame extends Game {
    /**
     * Values for winner; TabVersusOverview refuses a resign long-press when winner is above
     * NO_WINNER, so every finished outcome needs a larger number.
     */
    public static final int NO_WINNER = 0;
    public static final int OWN_WIN = 1;
    public static final int OPPONENT_WIN = 2;
    public static final int DRAW = 3;

    private int id;
    private String opponentName;
    private Boolean ownTurn;
    private int ownScore;
    private int opponentScore;
    private int ownHints;
    private int opponentHints;
    private int winner;
    /**
     * TabVersusOverview shows reason 2 as a timeout and 3 as a resignation; any other value gets
     * the generic win or loss text.
     */
    private int winReason;
    /**
     * Shown as minutes and seconds, e.g. 125 becomes "2:05 left"; zero or below hides the time.
     */
    private int timeRemaining;
    private String ownTurns;
    private String opponentTurns;

    private int currentOwnTurnNr;
    private int currentGameID;

    public int getID() {
        return id;
    }
    public String getOpponentName() {
        return opponentName;
    }

    /**
     * ownTurn is a boxed Boolean that starts null, so calling this before setIsOwnTurn throws a
     * NullPointerException on unboxing.
     */
    public boolean isOwnTurn() {
        return ownTurn;
    }
    public int getOwnScore() {
        return ownScore;
    }
    public int getOpponentScore() {
        return opponentScore;
    }
    public int getOwnHints() {
        return ownHints;
    }
    public int getOpponentHints() {
        return opponentHints;
    }
    public int getWinner() {
        return winner;
    }
    public int getWinReason() {
        return winReason;
    }
    public int getTimeRemaining() {
        return timeRemaining;
    }
    public int getCurrentOwnTurnNr() {
        return currentOwnTurnNr;
    }
    public String getOwnTurns() {
        return ownTurns;
    }
    public String getOpponentTurns() {
        return opponentTurns;
    }
    public int getCurrentGameID() {
        return currentGameID;
    }

    public void setID(int x) {
        this.id = x;
    }
    public void setOpponentName(String x) {
        this.opponentName = x;
    }

    public void setIsOwnTurn(boolean x) {
        this.ownTurn = x;
    }
    public void setOwnScore(int x) {
        this.ownScore = x;
    }
    public void setOpponentScore(int x) {
        this.opponentScore = x;
    }
    public void setOwnHints(int x) {
        this.ownHints = x;
    }
    public void setOpponentHints(int x) {
        this.opponentHints = x;
    }
    public void setWinner(int x) {
        this.winner = x;
    }
    public void setWinReason(int x) {
        this.winReason = x;
    }
    public void setOwnTurns(String x) {
        this.ownTurns = x;
    }
    public void setOpponentTurns(String x) {
        this.opponentTurns = x;
    }
    public void setTimeRemaining(int x) {
        this.timeRemaining = x;
    }
    public void setCurrentOwnTurnNr(int x) {
        this.currentOwnTurnNr = x;
    }
    public void setCurrentGameID(int x) {
        this.currentGameID = x;
    }
}
