package com.renretia;

import java.util.ArrayList;

/**
 * The full ranking as last loaded from the server. Index i of names and scores holds rank i + 1.
 */
public class Ranking {
    private static ArrayList<String> names = null;
    private static ArrayList<String> scores = null;
    private static int playerRank = 0;

    /**
     * False until the ranking is loaded, and again after the names are cleared.
     */
    public static boolean isAvailable() {
        return names != null;
    }

    public static ArrayList<String> getNames() {
        return names;
    }
    public static ArrayList<String> getScores() {
        return scores;
    }
    /**
     * The player's rank, 1-based.
     */
    public static int getPlayerRank() {
        return playerRank;
    }

    public static void setNames(ArrayList<String> x) {
        names = x;
    }
    public static void setScores(ArrayList<String> x) {
        scores = x;
    }
    public static void setPlayerRank(int x) {
        playerRank = x;
    }

    /**
     * Rebuilds Player's short ranking from the full list the way the server builds it: the first
     * place (empty when the player is first), the place above the player as "next" and the place
     * below the player as "last" (empty when there is none).
     */
    public static void updateShortRanking() {
        int i = playerRank - 1;
        ShortRanking shortRanking = new ShortRanking();
        shortRanking.setFirstPlace(element(i > 0 ? 0 : -1));
        shortRanking.setNextPlace(element(i - 1));
        shortRanking.setLastPlace(element(i + 1));
        Player.setCurrentShortRanking(shortRanking);
    }

    private static RankingElement element(int index) {
        boolean there = index >= 0 && index < names.size();
        RankingElement element = new RankingElement();
        element.setRank(there ? String.valueOf(index + 1) : "");
        element.setName(there ? names.get(index) : "");
        element.setScore(there ? scores.get(index) : "");
        return element;
    }
}
