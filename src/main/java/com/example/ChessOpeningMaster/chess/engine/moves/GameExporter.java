package com.example.ChessOpeningMaster.chess.engine.moves;

import com.example.ChessOpeningMaster.chess.engine.Game;

/**
 * Writes a game's legal moves as text.
 */
public final class GameExporter {
    private static final GameExporter INSTANCE = new GameExporter();

    private GameExporter() {
    }

    public static GameExporter getInstance() {
        return INSTANCE;
    }

    /**
     * The legal moves of the side to move in coordinate text separated by single spaces, e.g.
     * "e2e4 g1f3"; a promotion gives one entry per piece ("e7e8q e7e8r e7e8b e7e8n").
     */
    public String exportMoves(Game game) {
        StringBuilder text = new StringBuilder();
        // Moves come in the generator's order, by from-square with a1 first; with no legal moves
        // the result is an empty string.
        for (Move move : game.getLegalMoves()) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(move);
        }
        return text.toString();
    }
}
