package com.example.ChessOpeningMaster.chess.engine.moves;

import com.example.ChessOpeningMaster.chess.engine.Piece;
import com.example.ChessOpeningMaster.chess.engine.Square;

/**
 * A move from one square to another, with the piece a pawn promotes to (NONE otherwise). Castling
 * is the king's move (e1g1), en passant the pawn's. Two moves are equal when their squares and
 * promotion are; the position key is not part of that.
 */
public class Move {
    private final Square from;
    private final Square to;
    private final Piece promotion;
    private String positionKey;

    public Move(Square from, Square to) {
        this(from, to, Piece.NONE);
    }

    public Move(Square from, Square to, Piece promotion) {
        this.from = from;
        this.to = to;
        // A null promotion is stored as NONE, so equals and toString never see null.
        this.promotion = promotion == null ? Piece.NONE : promotion;
    }

    public Square getFrom() {
        return from;
    }

    public Square getTo() {
        return to;
    }

    public Piece getPromotion() {
        return promotion;
    }

    /** The key (FEN without counters) of the position the move was played from. */
    public String getPositionKey() {
        return positionKey;
    }

    /** Set by Game when the move is played. */
    public void setPositionKey(String positionKey) {
        this.positionKey = positionKey;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Move)) {
            return false;
        }
        Move m = (Move) o;
        return from == m.from && to == m.to && promotion == m.promotion;
    }

    @Override
    public int hashCode() {
        // The promotion ordinal is at most 12 (NONE), below 16, so moves that differ get different
        // hashes; the key is left out, as in equals.
        return (from.ordinal() * 64 + to.ordinal()) * 16 + promotion.ordinal();
    }

    /** Coordinate text: "e2e4", or "e7e8q" for a promotion. */
    @Override
    public String toString() {
        // Enum names are upper case (E2), hence the lowercasing.
        String text = from.toString().toLowerCase() + to.toString().toLowerCase();
        switch (promotion) {
            case WHITE_KNIGHT: case BLACK_KNIGHT: return text + "n";
            case WHITE_BISHOP: case BLACK_BISHOP: return text + "b";
            case WHITE_ROOK: case BLACK_ROOK: return text + "r";
            case WHITE_QUEEN: case BLACK_QUEEN: return text + "q";
            default: return text;
        }
    }
}
