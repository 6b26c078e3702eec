package com.renretia;

/**
 * One row of a ranking. All values are kept as the text shown; an empty name marks an empty row.
 */
public class RankingElement {
    private String rank;
    private String name;
    private String score;

    public String getRank() {
        return rank;
    }
    public String getName() {
        return name;
    }
    public String getScore() {
        return score;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setScore(String score) {
        this.score = score;
    }
}
