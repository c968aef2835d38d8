package com.example.ChessOpeningMaster.chess.engine.moves;

import java.util.ArrayList;

/**
 * The list of moves played on a board, kept by the caller for stepping back and forward.
 */
public class MoveHistory extends ArrayList<Move> {
    /**
     * ArrayList is Serializable, so the subclass declares its own version id.
     */
    private static final long serialVersionUID = 1L;
}
