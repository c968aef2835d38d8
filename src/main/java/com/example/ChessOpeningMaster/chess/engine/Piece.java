package com.example.ChessOpeningMaster.chess.engine;

import com.example.ChessOpeningMaster.chess.engine.rules.Ruleset;

/**
 * A piece of either colour, or NONE for an empty square. Each constant carries the int code the
 * board array uses (see {@link Ruleset}).
 */
public enum Piece {
    WHITE_PAWN(Ruleset.PAWN),
    WHITE_KNIGHT(Ruleset.KNIGHT),
    WHITE_BISHOP(Ruleset.BISHOP),
    WHITE_ROOK(Ruleset.ROOK),
    WHITE_QUEEN(Ruleset.QUEEN),
    WHITE_KING(Ruleset.KING),
    BLACK_PAWN(Ruleset.PAWN | Ruleset.BLACK),
    BLACK_KNIGHT(Ruleset.KNIGHT | Ruleset.BLACK),
    BLACK_BISHOP(Ruleset.BISHOP | Ruleset.BLACK),
    BLACK_ROOK(Ruleset.ROOK | Ruleset.BLACK),
    BLACK_QUEEN(Ruleset.QUEEN | Ruleset.BLACK),
    BLACK_KING(Ruleset.KING | Ruleset.BLACK),
    NONE(0);

    /**
     * The 16 slots cover every code up to KING | BLACK = 14.
     */
    private static final Piece[] BY_CODE = new Piece[16];

    static {
        for (Piece p : values()) {
            BY_CODE[p.code] = p;
        }
    }

    final int code;

    Piece(int code) {
        this.code = code;
    }

    /**
     * A code with no constant (7, 8, 15) gives null; a code outside 0-15 throws.
     */
    static Piece fromCode(int code) {
        return BY_CODE[code];
    }

    /** The piece's side, or null for NONE. */
    public Side getSide() {
        if (this == NONE) {
            return null;
        }
        return (code & Ruleset.BLACK) == 0 ? Side.WHITE : Side.BLACK;
    }
}
