package com.example.ChessOpeningMaster.chess.engine.search;

import static com.example.ChessOpeningMaster.chess.engine.rules.Ruleset.BISHOP;
import static com.example.ChessOpeningMaster.chess.engine.rules.Ruleset.BLACK;
import static com.example.ChessOpeningMaster.chess.engine.rules.Ruleset.KING;
import static com.example.ChessOpeningMaster.chess.engine.rules.Ruleset.KNIGHT;
import static com.example.ChessOpeningMaster.chess.engine.rules.Ruleset.PAWN;
import static com.example.ChessOpeningMaster.chess.engine.rules.Ruleset.QUEEN;
import static com.example.ChessOpeningMaster.chess.engine.rules.Ruleset.ROOK;

import com.example.ChessOpeningMaster.chess.engine.EngineOptions;
import com.example.ChessOpeningMaster.chess.engine.Game;
import com.example.ChessOpeningMaster.chess.engine.Side;
import com.example.ChessOpeningMaster.chess.engine.rules.Ruleset;

/**
 * Finds a good move by iterative deepening alpha-beta (negamax) with a quiescence search over
 * captures. The evaluation is material plus piece-square bonuses (centralisation, development,
 * pawn advance, king shelter). The engine plays on its own Game built from the FEN, so a search
 * on a background thread never touches the caller's game; stop() may be called from any thread.
 */
public class Engine {
    /**
     * Mate scores are MATE - ply, so anything within MAX_PLY of MATE is a mate; INFINITY exceeds
     * every score.
     */
    private static final int MATE = 100000;
    private static final int INFINITY = 1000000;
    private static final int MAX_PLY = 64;
    /**
     * Indexed by piece type, PAWN = 1 up to KING = 6; the king adds no material.
     */
    private static final int[] VALUE = {0, 100, 320, 330, 500, 900, 0};
    /** Pawn bonus by square from White's side (a1 first): push the centre pawns, keep the king's. */
    private static final int[] PAWN_BONUS = {
        0, 0, 0, 0, 0, 0, 0, 0,
        5, 5, 5, -10, -10, 5, 5, 5,
        0, 0, 5, 5, 5, -5, 0, 0,
        0, 0, 10, 20, 20, 5, 0, 0,
        5, 5, 10, 25, 25, 10, 5, 5,
        10, 10, 20, 30, 30, 20, 10, 10,
        50, 50, 50, 50, 50, 50, 50, 50,
        0, 0, 0, 0, 0, 0, 0, 0,
    };
    /** Bonus by piece type and square from White's side; Black's squares are mirrored (sq ^ 56). */
    private static final int[][] BONUS = new int[7][];

    static {
        BONUS[PAWN] = PAWN_BONUS;
        for (int type = KNIGHT; type <= KING; type++) {
            BONUS[type] = new int[64];
        }
        for (int sq = 0; sq < 64; sq++) {
            int file = sq & 7, rank = sq >> 3;
            // 6 on the four centre squares down to 0 in the corners.
            int centre = 7 - (Math.abs(2 * file - 7) + Math.abs(2 * rank - 7)) / 2;
            // A knight scores +15 in the centre, down to -15 in a corner.
            BONUS[KNIGHT][sq] = centre * 5 - 15;
            // A bishop loses 10 while it stays on its home rank.
            BONUS[BISHOP][sq] = centre * 2 - (rank == 0 ? 10 : 0);
            BONUS[ROOK][sq] = rank == 6 ? 15 : 0;
            BONUS[QUEEN][sq] = centre;
            // The king stays home, best castled (b1, c1, g1).
            BONUS[KING][sq] = rank > 0 ? -20 * rank : file == 1 || file == 2 || file == 6 ? 20 : 5;
        }
    }

    private final Game game = new Game(new Ruleset(), false);
    /** Move lists and their ordering scores per ply. */
    private final int[][] moves = new int[MAX_PLY][256];
    private final int[][] scores = new int[MAX_PLY][256];
    /** A quiet move that caused a cut-off at each ply, tried right after the captures. */
    private final int[] killers = new int[MAX_PLY];
    private volatile boolean stopped;
    private long deadline;
    private int nodes, depthReached;
    /**
     * These are volatile because other threads read the result.
     */
    private volatile String bestMove;
    private volatile Long evaluation;

    public Engine(EngineOptions options) {
    }

    /**
     * Searches the position of fen until the move time is used up, stop() is called or a mate is
     * found. The result is that of the last depth searched completely (the first legal move if
     * none was).
     */
    public void search(SearchLimits limits, String fen) {
        stopped = false;
        long start = System.currentTimeMillis();
        long moveTime = limits.getMoveTime();
        // With no move time, only stop(), a mate or depth MAX_PLY ends the search.
        deadline = moveTime > 0 ? start + moveTime : Long.MAX_VALUE;
        nodes = 0;
        depthReached = 0;
        game.loadFen(fen);
        int[] root = new int[256];
        int n = game.legalMoves(root);
        if (n == 0) {
            bestMove = null;
            // Mated scores -MATE and stalemate scores 0; no move is reported.
            evaluation = (long) (game.isCheck() ? -MATE : 0);
            return;
        }
        int best = root[0];
        // This is kept if not even depth 1 completes; best then stays the first legal move.
        int bestScore = evaluate();
        for (int depth = 1; depth < MAX_PLY && !stopped; depth++) {
            int alpha = -INFINITY, bestIndex = 0;
            for (int i = 0; i < n && !stopped; i++) {
                game.makeMove(root[i]);
                // The child window (-INFINITY, -alpha) lets a move that is no better than the best
                // so far stop early.
                int score = -negamax(depth - 1, -INFINITY, -alpha, 1);
                game.unmakeMove();
                // A score returned after a stop is 0 and must not be used.
                if (score > alpha && !stopped) {
                    alpha = score;
                    bestIndex = i;
                }
            }
            if (stopped) {
                break;                                  // an unfinished depth is not used
            }
            // The best move goes first, so the next depth searches it first.
            best = root[bestIndex];
            // This shifts root[0..bestIndex) up by one to free slot 0, keeping the other moves in
            // order.
            System.arraycopy(root, 0, root, 1, bestIndex);
            root[0] = best;
            bestScore = alpha;
            depthReached = depth;
            // This catches a mate by either side, with a score of MATE - ply or its negation.
            if (Math.abs(alpha) >= MATE - MAX_PLY) {
                break;                                  // a forced mate: deeper is no better
            }
            if (moveTime > 0 && System.currentTimeMillis() - start > moveTime / 2) {
                break;                                  // the next depth would not finish in time
            }
        }
        bestMove = game.toMove(best).toString();
        evaluation = (long) bestScore;
    }

    /** The best move found by the last search as coordinate text ("e2e4", "e7e8q"), or null. */
    public String getBestMove() {
        return bestMove;
    }

    /** The score of the last search in centipawns, from the side to move's point of view. */
    public Long getEvaluation() {
        return evaluation;
    }

    /** Ends a running search soon; it keeps its result so far. */
    public void stop() {
        stopped = true;
    }

    /** Counts a node; checks the clock now and then. True when the search must end. */
    private boolean timeUp() {
        // The clock is read only every 1024 nodes.
        if ((++nodes & 1023) == 0 && System.currentTimeMillis() >= deadline) {
            stopped = true;
        }
        return stopped;
    }

    /**
     * Negamax alpha-beta. At depth 0 it turns into the quiescence search: the side to move may stand
     * on the evaluation or try captures only, so no position is scored in the middle of an exchange.
     */
    private int negamax(int depth, int alpha, int beta, int ply) {
        if (timeUp()) {
            // The caller checks stopped before using this value.
            return 0;
        }
        // At MAX_PLY - 1 the evaluation is returned, so no list index past the arrays is ever
        // used.
        boolean quiescence = depth <= 0 || ply >= MAX_PLY - 1;
        if (quiescence) {
            int standPat = evaluate();
            // Stand pat: the side to move may decline every capture, so the static score is a
            // lower bound.
            if (standPat >= beta || ply >= MAX_PLY - 1) {
                return standPat;
            }
            alpha = Math.max(alpha, standPat);
        }
        int[] list = moves[ply];
        // In quiescence only captures and promotions are generated.
        int n = game.generateMoves(list, quiescence);
        scoreMoves(list, n, ply);
        int legal = 0;
        for (int i = 0; i < n; i++) {
            int m = pickNext(list, n, i, ply);
            // makeMove itself takes back a pseudo-legal move that leaves the king attacked.
            if (!game.makeMove(m)) {
                continue;
            }
            legal++;
            int score = -negamax(depth - 1, -beta, -alpha, ply + 1);
            game.unmakeMove();
            if (stopped) {
                return 0;
            }
            if (score > alpha) {
                alpha = score;
                if (alpha >= beta) {
                    // After pickNext's swap, scores[ply][i] belongs to m; 0 marks a quiet move
                    // that was not the killer.
                    if (!quiescence && scores[ply][i] == 0) {
                        killers[ply] = m;
                    }
                    break;
                }
            }
        }
        // In quiescence, no moves means standing pat because quiet moves were not generated; mate
        // is seen only at full depth.
        if (legal == 0 && !quiescence) {
            return game.isCheck() ? -MATE + ply : 0;      // mated (sooner is worse) or stalemate
        }
        return alpha;
    }

    /** Ordering: captures by most valuable victim then least valuable attacker, promotions, the killer. */
    private void scoreMoves(int[] list, int n, int ply) {
        int[] board = game.getBoard();
        for (int i = 0; i < n; i++) {
            int m = list[i];
            int victim = board[Ruleset.to(m)] & 7;
            // The most valuable victim comes first, with the cheapest attacker breaking ties: PxQ
            // gives 100 + 50 - 1 = 149, QxP gives 100 + 10 - 5 = 105. En passant scores 0, since
            // its target square is empty.
            int score = victim != 0 ? 100 + victim * 10 - (board[Ruleset.from(m)] & 7) : 0;
            score += Ruleset.promotion(m) == QUEEN ? 90 : 0;
            // The killer gets 50, below any capture, and only when it is quiet here.
            scores[ply][i] = score == 0 && m == killers[ply] ? 50 : score;
        }
    }

    /** Swaps the best-scored move of list[i..n) into place i and returns it. */
    private int pickNext(int[] list, int n, int i, int ply) {
        // Each call is one selection step, so the list is sorted only as far as the loop gets
        // before a cut-off.
        int[] s = scores[ply];
        int best = i;
        for (int j = i + 1; j < n; j++) {
            // With strict >, the earliest move wins among equal scores.
            if (s[j] > s[best]) {
                best = j;
            }
        }
        int m = list[best], score = s[best];
        list[best] = list[i];
        s[best] = s[i];
        list[i] = m;
        s[i] = score;
        return m;
    }

    /** Material and square bonuses, from the side to move's point of view. */
    private int evaluate() {
        int[] board = game.getBoard();
        int score = 0;
        for (int sq = 0; sq < 64; sq++) {
            int piece = board[sq];
            if (piece == 0) {
                continue;
            }
            boolean white = (piece & BLACK) == 0;
            // Black's squares are mirrored by rank: e7 (52) ^ 56 = 12, which is e2.
            int value = VALUE[piece & 7] + BONUS[piece & 7][white ? sq : sq ^ 56];
            score += white ? value : -value;
        }
        // Negamax needs the score from the point of view of the side to move.
        return game.getTurn() == Side.WHITE ? score : -score;
    }
}
