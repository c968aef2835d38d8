package com.example.ChessOpeningMaster.chess.engine.rules;

import java.util.Arrays;

/**
 * How the pieces move and attack, on a board of 64 ints indexed rank * 8 + file (a1 = 0). A square
 * holds 0 when empty, else a piece type (PAWN ... KING) plus BLACK for Black's pieces. A side is 0
 * for White, 1 for Black. Moves are ints packing from | to << 6 | promotion type << 12.
 */
public class Ruleset {
    public static final int PAWN = 1, KNIGHT = 2, BISHOP = 3, ROOK = 4, QUEEN = 5, KING = 6;
    /** Colour bit of Black's pieces. */
    public static final int BLACK = 8;
    /** Castling right bits; each queenside bit is its kingside bit shifted left by one. */
    public static final int WHITE_KINGSIDE = 1, WHITE_QUEENSIDE = 2, BLACK_KINGSIDE = 4, BLACK_QUEENSIDE = 8;

    private static final int[][] KNIGHT_TARGETS = new int[64][];
    private static final int[][] KING_TARGETS = new int[64][];
    /** RAYS[square][direction]: squares outward from square; directions 0-3 straight, 4-7 diagonal. */
    private static final int[][][] RAYS = new int[64][8][];

    static {
        // Offsets are (file, rank); the king reuses the eight directions.
        int[][] knightSteps = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
        // Order matters: 0-3 are straight and 4-7 diagonal, and slidingMoves and isAttacked split
        // on 4.
        int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        for (int sq = 0; sq < 64; sq++) {
            KNIGHT_TARGETS[sq] = jumps(sq, knightSteps);
            KING_TARGETS[sq] = jumps(sq, directions);
            for (int d = 0; d < 8; d++) {
                RAYS[sq][d] = ray(sq, directions[d][0], directions[d][1], 7);
            }
        }
    }

    /** Squares reached from sq stepping (df, dr) up to max times without leaving the board. */
    private static int[] ray(int sq, int df, int dr, int max) {
        // No ray on the board is longer than 7 squares.
        int[] squares = new int[7];
        int n = 0;
        int f = sq % 8 + df, r = sq / 8 + dr;
        // File and rank are checked separately, so a ray never wraps from the h-file onto the
        // a-file.
        while (n < max && f >= 0 && f < 8 && r >= 0 && r < 8) {
            squares[n++] = r * 8 + f;
            f += df;
            r += dr;
        }
        return Arrays.copyOf(squares, n);
    }

    private static int[] jumps(int sq, int[][] steps) {
        int[] squares = new int[8];
        int n = 0;
        for (int[] step : steps) {
            // A ray of length 1 gives the step's square if it is on the board, and nothing
            // otherwise.
            for (int target : ray(sq, step[0], step[1], 1)) {
                squares[n++] = target;
            }
        }
        return Arrays.copyOf(squares, n);
    }

    public static int move(int from, int to, int promotion) {
        // e2e4 packs as 12 | 28 << 6 = 1804, and e7e8q adds 5 << 12; from and to take 6 bits each.
        return from | to << 6 | promotion << 12;
    }

    public static int from(int move) {
        return move & 63;
    }

    public static int to(int move) {
        return move >> 6 & 63;
    }

    public static int promotion(int move) {
        // No mask is needed, because nothing is packed above the promotion.
        return move >> 12;
    }

    /**
     * Writes the pseudo-legal moves of side into out and returns their number: moves that may still
     * leave the own king attacked. Castling is included only when the king is not in check and does
     * not pass through an attacked square. capturesOnly keeps captures and promotions.
     */
    public int generate(int[] board, int side, int castling, int ep, int[] out, boolean capturesOnly) {
        int n = 0;
        // own is compared with (piece & BLACK) to pick out the mover's pieces.
        int own = side == 0 ? 0 : BLACK;
        for (int sq = 0; sq < 64; sq++) {
            int piece = board[sq];
            if (piece == 0 || (piece & BLACK) != own) {
                continue;
            }
            switch (piece & 7) {
                case PAWN:
                    n = pawnMoves(board, sq, side, ep, out, n, capturesOnly);
                    break;
                case KNIGHT:
                    n = jumpMoves(board, sq, KNIGHT_TARGETS[sq], own, out, n, capturesOnly);
                    break;
                case KING:
                    n = jumpMoves(board, sq, KING_TARGETS[sq], own, out, n, capturesOnly);
                    if (!capturesOnly) {
                        n = castlingMoves(board, sq, side, castling, out, n);
                    }
                    break;
                // This case covers bishop, rook and queen.
                default:
                    n = slidingMoves(board, sq, piece & 7, own, out, n, capturesOnly);
            }
        }
        return n;
    }

    private static int pawnMoves(int[] board, int sq, int side, int ep, int[] out, int n,
            boolean capturesOnly) {
        int ahead = sq + (side == 0 ? 8 : -8);
        // Guards a pawn standing on its last rank, which a FEN can set up.
        if (ahead < 0 || ahead > 63) {
            return n;
        }
        // A rank of 7 (White) or 0 (Black) for the square ahead means the step promotes.
        int rank = ahead >> 3;
        boolean promotes = rank == (side == 0 ? 7 : 0);
        // In capture-only mode, a straight promotion still counts.
        if (board[ahead] == 0 && (!capturesOnly || promotes)) {
            n = pawnMove(sq, ahead, promotes, out, n);
            int twoAhead = ahead + (side == 0 ? 8 : -8);
            // A double step is allowed when the square ahead is on the mover's third rank: e2 (12)
            // gives ahead 20 (rank 2) and twoAhead 28.
            if (!capturesOnly && rank == (side == 0 ? 2 : 5) && board[twoAhead] == 0) {
                out[n++] = move(sq, twoAhead, 0);
            }
        }
        int enemy = side == 0 ? BLACK : 0;
        for (int df = -1; df <= 1; df += 2) {
            // The file check keeps an a-file pawn from capturing onto the h-file, and the reverse.
            int file = (ahead & 7) + df;
            if (file < 0 || file > 7) {
                continue;
            }
            int target = ahead + df;
            int victim = board[target];
            // The en passant square counts only on the rank an enemy double step passes over.
            boolean enPassant = target == ep && rank == (side == 0 ? 5 : 2);
            // An empty target counts only when it is the en passant square.
            if ((victim != 0 && (victim & BLACK) == enemy) || enPassant) {
                n = pawnMove(sq, target, promotes, out, n);
            }
        }
        return n;
    }

    /** Adds one pawn move, or four when it promotes (queen, rook, bishop, knight). */
    private static int pawnMove(int from, int to, boolean promotes, int[] out, int n) {
        // A promotion adds codes 5, 4, 3, 2 in turn; otherwise one move with 0 is added, after
        // which piece is -1 and the loop ends.
        int piece = promotes ? QUEEN : 0;
        do {
            out[n++] = move(from, to, piece--);
        } while (piece >= KNIGHT);
        return n;
    }

    private static int jumpMoves(int[] board, int sq, int[] targets, int own, int[] out, int n,
            boolean capturesOnly) {
        for (int target : targets) {
            int victim = board[target];
            // An empty square is added only when quiet moves are wanted; an occupied one only when
            // it holds an enemy.
            if (victim == 0 ? !capturesOnly : (victim & BLACK) != own) {
                out[n++] = move(sq, target, 0);
            }
        }
        return n;
    }

    private static int slidingMoves(int[] board, int sq, int type, int own, int[] out, int n,
            boolean capturesOnly) {
        // A bishop uses directions 4-7, a rook 0-3, and a queen 0-7.
        int first = type == BISHOP ? 4 : 0;
        int last = type == ROOK ? 4 : 8;
        for (int d = first; d < last; d++) {
            for (int target : RAYS[sq][d]) {
                int victim = board[target];
                if (victim == 0) {
                    if (!capturesOnly) {
                        out[n++] = move(sq, target, 0);
                    }
                    continue;
                }
                if ((victim & BLACK) != own) {
                    out[n++] = move(sq, target, 0);
                }
                // Any piece ends the ray, after a capture if it is an enemy.
                break;
            }
        }
        return n;
    }

    private int castlingMoves(int[] board, int sq, int side, int castling, int[] out, int n) {
        int home = side == 0 ? 4 : 60;
        int rook = side == 0 ? ROOK : ROOK | BLACK;
        int kingside = side == 0 ? WHITE_KINGSIDE : BLACK_KINGSIDE;
        // kingside << 1 is the same side's queenside bit (1 to 2, 4 to 8); castling out of check
        // is refused here.
        if (sq != home || (castling & (kingside | kingside << 1)) == 0 || isAttacked(board, home, side ^ 1)) {
            return n;
        }
        // The king passes home + 1 (f1 or f8), which must not be attacked; the landing square is
        // left to makeMove's check test.
        if ((castling & kingside) != 0 && board[home + 3] == rook && board[home + 1] == 0
                && board[home + 2] == 0 && !isAttacked(board, home + 1, side ^ 1)) {
            out[n++] = move(home, home + 2, 0);
        }
        // home - 3 (the b-file square) must be empty but may be attacked; only home - 1 (d1 or d8)
        // is tested.
        if ((castling & kingside << 1) != 0 && board[home - 4] == rook && board[home - 1] == 0
                && board[home - 2] == 0 && board[home - 3] == 0 && !isAttacked(board, home - 1, side ^ 1)) {
            out[n++] = move(home, home - 2, 0);
        }
        return n;
    }

    /** Whether any piece of bySide attacks sq. */
    public boolean isAttacked(int[] board, int sq, int bySide) {
        int colour = bySide == 0 ? 0 : BLACK;
        // A pawn attacks sq from the rank behind it (seen from the pawn's side), one file either way.
        int pawnRank = sq + (bySide == 0 ? -8 : 8);
        if (pawnRank >= 0 && pawnRank < 64) {
            // File checks stop pawns on the a-file and h-file from wrapping across the board.
            if ((sq & 7) > 0 && board[pawnRank - 1] == (PAWN | colour)) {
                return true;
            }
            if ((sq & 7) < 7 && board[pawnRank + 1] == (PAWN | colour)) {
                return true;
            }
        }
        // Knight steps are symmetric: the squares a knight on sq reaches are the squares from
        // which a knight attacks sq.
        for (int from : KNIGHT_TARGETS[sq]) {
            if (board[from] == (KNIGHT | colour)) {
                return true;
            }
        }
        for (int from : KING_TARGETS[sq]) {
            if (board[from] == (KING | colour)) {
                return true;
            }
        }
        for (int d = 0; d < 8; d++) {
            int slider = d < 4 ? ROOK : BISHOP;
            // The walk goes outward from sq; the first piece met either attacks along this line or
            // blocks it.
            for (int from : RAYS[sq][d]) {
                int piece = board[from];
                if (piece == 0) {
                    continue;
                }
                if ((piece & BLACK) == colour && ((piece & 7) == slider || (piece & 7) == QUEEN)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
}
