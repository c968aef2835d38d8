package com.example.ChessOpeningMaster.chess.engine;

/**
 * Holds the position last evaluated (a FEN) and the best move found for it ("e2e4").
 */
public class EvalStats {
    private String position;
    private String bestMove;

    public void setPosition(String fen) {
        position = fen;
    }

    public void setBestMove(String move) {
        bestMove = move;
    }

    /**
     * Null until setBestMove is called, and again after reset.
     */
    public String getBestMove() {
        return bestMove;
    }

    /** Clears the position and the best move. */
    public void reset() {
        position = null;
        bestMove = null;
    }
}
