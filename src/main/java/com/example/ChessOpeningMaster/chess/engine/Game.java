package com.example.ChessOpeningMaster.chess.engine;

import static com.example.ChessOpeningMaster.chess.engine.rules.Ruleset.BLACK;
import static com.example.ChessOpeningMaster.chess.engine.rules.Ruleset.KING;
import static com.example.ChessOpeningMaster.chess.engine.rules.Ruleset.PAWN;

import com.example.ChessOpeningMaster.chess.engine.moves.Move;
import com.example.ChessOpeningMaster.chess.engine.rules.Ruleset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A game of chess: the position (board, side to move, castling rights, en passant square, clocks)
 * and the moves played, which can be taken back. Moves come in as {@link Move} objects; the search
 * uses the faster int moves of {@link Ruleset} through makeMove / unmakeMove.
 */
public class Game {
    private static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    /** FEN letters by piece type. */
    private static final String LETTERS = " PNBRQK";
    /** FEN letters by castling right bit. */
    private static final String RIGHTS = "KQkq";
    /** The castling rights that survive a move from or to each square (king and rook homes). */
    private static final int[] KEEP_RIGHTS = new int[64];

    static {
        // 15 keeps all four right bits; only the six king and rook home squares below clear any.
        Arrays.fill(KEEP_RIGHTS, 15);
        // A move from or to a1, including a capture there, drops White's queenside right.
        KEEP_RIGHTS[0] = ~Ruleset.WHITE_QUEENSIDE;
        KEEP_RIGHTS[4] = ~(Ruleset.WHITE_KINGSIDE | Ruleset.WHITE_QUEENSIDE);
        KEEP_RIGHTS[7] = ~Ruleset.WHITE_KINGSIDE;
        // Black's homes mirror White's: a8 = 56, e8 = 60, h8 = 63.
        KEEP_RIGHTS[56] = ~Ruleset.BLACK_QUEENSIDE;
        KEEP_RIGHTS[60] = ~(Ruleset.BLACK_KINGSIDE | Ruleset.BLACK_QUEENSIDE);
        KEEP_RIGHTS[63] = ~Ruleset.BLACK_KINGSIDE;
    }

    /** What makeMove changes beyond the board, saved so unmakeMove can restore it. */
    private static final class Undo {
        int move, captured, castling, ep, halfClock, moveNumber;
    }

    private final Ruleset rules;
    private final int[] board = new int[64];
    /** King square per side, -1 when a side has no king (e.g. the empty board). */
    private final int[] kings = {-1, -1};
    /**
     * side is 0 for White and 1 for Black; ep is the en passant square index or -1; moveNumber
     * counts half-moves from 1.
     */
    private int side, castling, ep = -1, halfClock, moveNumber = 1;
    /**
     * makeMove grows this when ply reaches its length; entries are reused, so a deep search
     * allocates them only once.
     */
    private Undo[] undo = new Undo[0];
    /**
     * ply counts every makeMove not yet taken back, search moves included; played holds only the
     * moves of doMove.
     */
    private int ply;
    /** The Move objects played through doMove, with their position keys. */
    private final List<Move> played = new ArrayList<Move>();

    /** standardStart: set up the start position; otherwise an empty board with White to move. */
    public Game(Ruleset rules, boolean standardStart) {
        this.rules = rules;
        if (standardStart) {
            // Without it every square is 0, no king is placed, there are no castling rights and ep
            // is -1.
            loadFen(START_FEN);
        }
    }

    public Piece getPiece(Square square) {
        return Piece.fromCode(board[square.ordinal()]);
    }

    public Side getTurn() {
        return side == 0 ? Side.WHITE : Side.BLACK;
    }

    /** The number of the next half-move: 1 at the start, 2 after 1.e4. */
    public int getMoveNumber() {
        return moveNumber;
    }

    public void setMoveCounter(int moveNumber) {
        this.moveNumber = moveNumber;
    }

    /** Sets up the position of a FEN (the two counters may be left out) and forgets the moves played. */
    public void loadFen(String fen) {
        // Fields: placement, side, castling, en passant, then the optional half-move clock and
        // full-move number.
        String[] fields = fen.trim().split("\\s+");
        if (fields.length < 4) {
            throw new IllegalArgumentException("Bad FEN: " + fen);
        }
        Arrays.fill(board, 0);
        // FEN lists rank 8 first, from the a-file, so placement starts at a8 = 56.
        int sq = 56;
        for (char c : fields[0].toCharArray()) {
            if (c == '/') {
                // After a full rank sq is 8 past that rank's start, so 16 back reaches the a-file
                // one rank down: 64 - 16 = 48 (a7).
                sq -= 16;
            } else if (c >= '1' && c <= '8') {
                sq += c - '0';
            } else {
                int type = LETTERS.indexOf(Character.toUpperCase(c));
                // Index 0 is the space in LETTERS and an unknown letter gives -1; sq out of range
                // means too many pieces for the board.
                if (type < 1 || sq < 0 || sq > 63) {
                    throw new IllegalArgumentException("Bad FEN: " + fen);
                }
                // For example, 'n' gives KNIGHT | BLACK = 10.
                board[sq++] = type | (Character.isLowerCase(c) ? BLACK : 0);
            }
        }
        // Any value other than "b" counts as White to move.
        side = fields[1].equals("b") ? 1 : 0;
        castling = 0;
        for (int i = 0; i < 4; i++) {
            // Bit i stands for RIGHTS.charAt(i): K = 1, Q = 2, k = 4, q = 8, matching the Ruleset
            // constants.
            castling |= fields[2].indexOf(RIGHTS.charAt(i)) >= 0 ? 1 << i : 0;
        }
        // For example, "e3" gives (3 - 1) * 8 + 4 = 20.
        ep = fields[3].equals("-") ? -1 : (fields[3].charAt(1) - '1') * 8 + fields[3].charAt(0) - 'a';
        halfClock = fields.length > 4 ? Integer.parseInt(fields[4]) : 0;
        int fullMove = fields.length > 5 ? Integer.parseInt(fields[5]) : 1;
        // Full moves become half-moves: move 1 with White to move gives 1, with Black gives 2;
        // move 10 with Black gives 20.
        moveNumber = (fullMove - 1) * 2 + side + 1;
        kings[0] = kings[1] = -1;
        for (sq = 0; sq < 64; sq++) {
            if ((board[sq] & 7) == KING) {
                // A king's colour bit (8) shifted right by 3 gives its side index, 0 or 1.
                kings[board[sq] >> 3] = sq;
            }
        }
        ply = 0;
        played.clear();
    }

    public String getFen() {
        return getFen(true);
    }

    /**
     * The FEN of the position; withCounters false leaves out the half-move clock and move number.
     * The en passant square is written after every double pawn step.
     */
    public String getFen(boolean withCounters) {
        StringBuilder fen = new StringBuilder();
        for (int rank = 7; rank >= 0; rank--) {
            int empty = 0;
            for (int file = 0; file < 8; file++) {
                int piece = board[rank * 8 + file];
                if (piece == 0) {
                    empty++;
                    continue;
                }
                if (empty > 0) {
                    fen.append(empty);
                    empty = 0;
                }
                char letter = LETTERS.charAt(piece & 7);
                fen.append((piece & BLACK) != 0 ? Character.toLowerCase(letter) : letter);
            }
            if (empty > 0) {
                fen.append(empty);
            }
            fen.append(rank > 0 ? "/" : side == 0 ? " w " : " b ");
        }
        for (int i = 0; i < 4; i++) {
            if ((castling & 1 << i) != 0) {
                fen.append(RIGHTS.charAt(i));
            }
        }
        if (castling == 0) {
            fen.append('-');
        }
        fen.append(' ').append(ep < 0 ? "-" : Square.fromIndex(ep).toString().toLowerCase());
        if (withCounters) {
            // Back to full moves: half-moves 1 and 2 give 1, and 3 gives 2.
            fen.append(' ').append(halfClock).append(' ').append((moveNumber + 1) / 2);
        }
        return fen.toString();
    }

    /** The key of the current position: its FEN without counters. */
    public String getPositionKey() {
        return getFen(false);
    }

    /**
     * Whether move can be played now. kingSafe true: it may not leave the mover's king in check;
     * false: pseudo-legal only.
     */
    public boolean isLegal(Move move, boolean kingSafe) {
        return find(move, kingSafe) != 0;
    }

    /** The int form of move if it is (pseudo-)legal, else 0 (no real move has from == to). */
    private int find(Move move, boolean kingSafe) {
        int promotion = 0;
        if (move.getPromotion() != Piece.NONE) {
            // Only a knight, bishop, rook or queen of the mover's colour.
            promotion = move.getPromotion().code & 7;
            if (move.getPromotion().getSide() != getTurn() || promotion == PAWN || promotion == KING) {
                return 0;
            }
        }
        // This must match Ruleset's packing, since a promotion the generator does not produce
        // never matches.
        int wanted = Ruleset.move(move.getFrom().ordinal(), move.getTo().ordinal(), promotion);
        // The 256 slots are taken to exceed the pseudo-legal moves of any position.
        int[] moves = new int[256];
        int n = kingSafe ? legalMoves(moves) : generateMoves(moves, false);
        for (int i = 0; i < n; i++) {
            if (moves[i] == wanted) {
                return wanted;
            }
        }
        return 0;
    }

    /** Plays a legal move; throws IllegalArgumentException for an illegal one. */
    public void doMove(Move move) {
        int m = find(move, true);
        if (m == 0) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + getFen());
        }
        String key = getPositionKey();
        // The caller's object gets the key too, so it can tell which position it was played from.
        move.setPositionKey(key);
        // Keep an own copy: the caller may play the same Move object again later.
        Move copy = new Move(move.getFrom(), move.getTo(), move.getPromotion());
        copy.setPositionKey(key);
        played.add(copy);
        makeMove(m);
    }

    /** Takes back the last move played; does nothing when there is none. */
    public void undoMove() {
        // makeMove is public, so ply and played can differ in length; each is popped only when it
        // has an entry.
        if (ply > 0) {
            unmakeMove();
        }
        if (!played.isEmpty()) {
            played.remove(played.size() - 1);
        }
    }

    /**
     * The last move played, whose key is the position before it. Before any move: a move (a1a1)
     * whose key is the current position's.
     */
    public Move getLastMove() {
        if (!played.isEmpty()) {
            return played.get(played.size() - 1);
        }
        // This is built fresh on each call; equals makes any two of them equal.
        Move none = new Move(Square.A1, Square.A1);
        none.setPositionKey(getPositionKey());
        return none;
    }

    public boolean isCheck() {
        return inCheck(side);
    }

    public boolean isCheckmate() {
        // Both methods build the full legal list; a position with no legal moves is exactly one of
        // the two.
        return isCheck() && getLegalMoves().isEmpty();
    }

    public boolean isStalemate() {
        return !isCheck() && getLegalMoves().isEmpty();
    }

    private boolean inCheck(int who) {
        // With no king on the board, nothing counts as check.
        return kings[who] >= 0 && rules.isAttacked(board, kings[who], who ^ 1);
    }

    /** The legal moves of the side to move. */
    public List<Move> getLegalMoves() {
        int[] moves = new int[256];
        int n = legalMoves(moves);
        List<Move> legal = new ArrayList<Move>(n);
        for (int i = 0; i < n; i++) {
            legal.add(toMove(moves[i]));
        }
        return legal;
    }

    // ---- Int-level interface for the search ----

    /** The live board array (see {@link Ruleset}); read only. */
    public int[] getBoard() {
        return board;
    }

    /** Writes the pseudo-legal int moves of the side to move into out; returns their number. */
    public int generateMoves(int[] out, boolean capturesOnly) {
        return rules.generate(board, side, castling, ep, out, capturesOnly);
    }

    /** Writes the legal int moves of the side to move into out; returns their number. */
    public int legalMoves(int[] out) {
        int n = 0;
        // Kept moves are packed to the front of out; this is sound because n never passes i.
        for (int i = 0, count = generateMoves(out, false); i < count; i++) {
            // makeMove takes back a move that leaves the king attacked, so only accepted moves
            // need unmakeMove.
            if (makeMove(out[i])) {
                unmakeMove();
                out[n++] = out[i];
            }
        }
        return n;
    }

    /** The Move for an int move of the side to move in the current position. */
    public Move toMove(int m) {
        int promotion = Ruleset.promotion(m);
        // side << 3 is the BLACK bit for side 1, so the promotion piece takes the mover's colour.
        Piece piece = promotion == 0 ? Piece.NONE : Piece.fromCode(promotion | side << 3);
        return new Move(Square.fromIndex(Ruleset.from(m)), Square.fromIndex(Ruleset.to(m)), piece);
    }

    /**
     * Plays a pseudo-legal int move. If it leaves the mover's king attacked it is taken back and
     * false is returned.
     */
    public boolean makeMove(int m) {
        int from = Ruleset.from(m), to = Ruleset.to(m), promotion = Ruleset.promotion(m);
        int piece = board[from], type = piece & 7;
        // The array grows as ply * 2 + 16 when full: 16, then 48, then 112.
        if (ply == undo.length) {
            undo = Arrays.copyOf(undo, ply * 2 + 16);
            for (int i = ply; i < undo.length; i++) {
                undo[i] = new Undo();
            }
        }
        Undo u = undo[ply++];
        u.move = m;
        // For en passant this is 0, because the captured pawn is not on the target square.
        u.captured = board[to];
        u.castling = castling;
        u.ep = ep;
        u.halfClock = halfClock;
        u.moveNumber = moveNumber;

        board[from] = 0;
        board[to] = promotion != 0 ? promotion | (piece & BLACK) : piece;
        // A pawn reaching the en passant square takes the pawn one rank behind it; for example,
        // exd6 removes the pawn on d5.
        if (type == PAWN && to == ep) {
            board[to + (side == 0 ? -8 : 8)] = 0;           // en passant: the passed pawn goes
        } else if (type == KING && to - from == 2) {
            board[from + 1] = board[from + 3];              // castling kingside: h-rook to f
            board[from + 3] = 0;
        } else if (type == KING && from - to == 2) {
            board[from - 1] = board[from - 4];              // castling queenside: a-rook to d
            board[from - 4] = 0;
        }
        if (type == KING) {
            kings[side] = to;
        }
        // Moving a king or rook from home, or capturing on a rook's home square, drops the
        // matching right; a move from e1 clears K and Q.
        castling &= KEEP_RIGHTS[from] & KEEP_RIGHTS[to];
        // This is set after every double step, even when no enemy pawn can take: e2e4 gives (12 +
        // 28) / 2 = 20, which is e3.
        ep = type == PAWN && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
        // Any pawn move or capture resets the clock; en passant counts as a pawn move.
        halfClock = type == PAWN || u.captured != 0 ? 0 : halfClock + 1;
        moveNumber++;
        side ^= 1;
        // side is already flipped, so side ^ 1 is the mover; the whole move is undone before false
        // is returned.
        if (inCheck(side ^ 1)) {
            unmakeMove();
            return false;
        }
        return true;
    }

    /** Takes back the last makeMove exactly. */
    public void unmakeMove() {
        // This must mirror makeMove step by step; Undo holds what the board cannot give back.
        Undo u = undo[--ply];
        int from = Ruleset.from(u.move), to = Ruleset.to(u.move);
        // Flipping first makes side the mover again for the en passant and king updates.
        side ^= 1;
        // A promoted piece goes back as a pawn of its own colour.
        int piece = Ruleset.promotion(u.move) != 0 ? PAWN | (board[to] & BLACK) : board[to];
        int type = piece & 7;
        board[from] = piece;
        board[to] = u.captured;
        if (type == PAWN && to == u.ep) {
            // The pawn taken en passant belonged to the opponent: Black's when White took.
            board[to + (side == 0 ? -8 : 8)] = PAWN | (side == 0 ? BLACK : 0);
        } else if (type == KING && to - from == 2) {
            board[from + 3] = board[from + 1];
            board[from + 1] = 0;
        } else if (type == KING && from - to == 2) {
            board[from - 4] = board[from - 1];
            board[from - 1] = 0;
        }
        if (type == KING) {
            kings[side] = from;
        }
        castling = u.castling;
        ep = u.ep;
        halfClock = u.halfClock;
        moveNumber = u.moveNumber;
    }
}
