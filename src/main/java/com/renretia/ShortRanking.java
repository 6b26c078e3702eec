package com.renretia;

/**
 * ShortRanking
 *
 * <br><br>
 * A shortened ranking with the first place, the next place and the last place.
 */

public class ShortRanking {

    /**
     * All three places start as null; callers that read them without a null check need them set
     * first.
     */
    private RankingElement firstPlace = null;
    private RankingElement nextPlace = null;
    private RankingElement lastPlace = null;

    public RankingElement getFirstPlace() {
        return firstPlace;
    }
    public RankingElement getNextPlace() {
        return nextPlace;
    }
    public RankingElement getLastPlace() {
        return lastPlace;
    }

    public void setFirstPlace(RankingElement firstPlace) {
        this.firstPlace = firstPlace;
    }
    public void setNextPlace(RankingElement nextPlace) {
        this.nextPlace = nextPlace;
    }
    public void setLastPlace(RankingElement lastPlace) {
        this.lastPlace = lastPlace;
    }
}
