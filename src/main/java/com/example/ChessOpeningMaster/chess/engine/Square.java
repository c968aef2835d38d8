package com.example.ChessOpeningMaster.chess.engine;

/**
 * The 64 squares, in index order rank * 8 + file: A1 = 0, B1 = 1 ... H8 = 63.
 */
public enum Square {
    /**
     * Declaration order is the board index; Game converts with ordinal() and fromIndex.
     */
    A1, B1, C1, D1, E1, F1, G1, H1,
    A2, B2, C2, D2, E2, F2, G2, H2,
    A3, B3, C3, D3, E3, F3, G3, H3,
    A4, B4, C4, D4, E4, F4, G4, H4,
    A5, B5, C5, D5, E5, F5, G5, H5,
    A6, B6, C6, D6, E6, F6, G6, H6,
    A7, B7, C7, D7, E7, F7, G7, H7,
    A8, B8, C8, D8, E8, F8, G8, H8;

    private static final Square[] ALL = values();

    public static Square fromIndex(int index) {
        // Throws for an index outside 0-63.
        return ALL[index];
    }

    /** a1 is dark: a square is dark when its file and rank (both from 0) add up to an even number. */
    public boolean isDarkSquare() {
        // For example, a1 gives 0 + 0 (dark) and b1 gives 1 + 0 (light).
        return (ordinal() % 8 + ordinal() / 8) % 2 == 0;
    }

    public boolean isLightSquare() {
        return !isDarkSquare();
    }
}
