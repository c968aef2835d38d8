package com.example.ChessOpeningMaster.chess.engine.search;

/**
 * Limits for one {@link Engine#search}: the time it may take. 0 (the default) means no time limit:
 * the search then runs until stopped or a mate is found.
 */
public class SearchLimits {
    private long moveTime;

    /** The time the search may take, in milliseconds. */
    public void setMoveTime(long ms) {
        moveTime = ms;
    }

    /**
     * Package-private, so only code in this package reads the limit back.
     */
    long getMoveTime() {
        return moveTime;
    }
}
