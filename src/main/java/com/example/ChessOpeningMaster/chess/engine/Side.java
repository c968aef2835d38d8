package com.example.ChessOpeningMaster.chess.engine;

/**
 * The two sides.
 */
public enum Side {
    /**
     * Game maps its side 0 to WHITE and its side 1 to BLACK.
     */
    WHITE, BLACK
}
