/*
 * Checks Game against the rules of chess. Each test loads a position from FEN, or builds the start
 * position with Game(ruleset, true), then plays moves written as from-square and to-square
 * strings. It asserts legality, board contents, FEN output, the half-move count and the move list
 * exported by GameExporter.
 */
package com.example.ChessOpeningMaster.chess.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.ChessOpeningMaster.chess.engine.moves.GameExporter;
import com.example.ChessOpeningMaster.chess.engine.moves.Move;
import com.example.ChessOpeningMaster.chess.engine.rules.Ruleset;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChessRulesTest {

    private static Game game(String fen) {
        // The false flag skips the start position, since loadFen supplies the board.
        Game game = new Game(new Ruleset(), false);
        game.loadFen(fen);
        return game;
    }

    private static Move move(String text) {
        return move(text, Piece.NONE);
    }

    private static Move move(String text, Piece promotion) {
        // Upper-casing turns "e7" into Square.E7, so lowercase coordinates are accepted. The
        // one-argument overload passes Piece.NONE as the promotion.
        return new Move(Square.valueOf(text.substring(0, 2).toUpperCase()),
                Square.valueOf(text.substring(2, 4).toUpperCase()), promotion);
    }

    private static void play(Game game, String... moves) {
        for (String m : moves) {
            // Moves go straight to doMove, without calling isLegal first.
            game.doMove(move(m));
        }
    }

    // ---- Move generation ----

    @Test
    public void startPositionHasTwentyMoves() {
        String text = GameExporter.getInstance().exportMoves(new Game(new Ruleset(), true));
        List<String> moves = Arrays.asList(text.split(" "));
        // From the start there are 16 pawn moves and 4 knight moves, exported as one
        // space-separated string.
        assertEquals(20, moves.size());
        assertTrue(moves.contains("e2e4") && moves.contains("g1f3") && moves.contains("b1a3"));
    }

    // ---- Castling ----

    @Test
    public void castlingBothWays() {
        Game game = game("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        assertTrue(game.isLegal(move("e1c1"), true));
        play(game, "e1g1");
        assertEquals(Piece.WHITE_KING, game.getPiece(Square.G1));
        assertEquals(Piece.WHITE_ROOK, game.getPiece(Square.F1));
        play(game, "e8c8");
        // After both sides castle, the rights field becomes "-", the halfmove clock is 2 and the
        // fullmove number is 2.
        assertEquals("2kr3r/8/8/8/8/8/8/R4RK1 w - - 2 2", game.getFen());
    }

    @Test
    public void castlingRefusedThroughOrOutOfCheck() {
        // The black rook on f8 attacks f1, so only castling kingside is refused.
        Game through = game("4kr2/8/8/8/8/8/8/R3K2R w KQ - 0 1");
        assertFalse(through.isLegal(move("e1g1"), true));
        assertTrue(through.isLegal(move("e1c1"), true));
        // The rook on e8 gives check, so neither side may castle.
        Game inCheck = game("4r1k1/8/8/8/8/8/8/R3K2R w KQ - 0 1");
        assertFalse(inCheck.isLegal(move("e1g1"), true));
        assertFalse(inCheck.isLegal(move("e1c1"), true));
    }

    @Test
    public void castlingRefusedAfterKingMoved() {
        Game game = game("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        play(game, "e1f1", "e8d8", "f1e1", "d8e8");
        assertFalse(game.isLegal(move("e1g1"), true));
        assertFalse(game.isLegal(move("e1c1"), true));
        // The king returns home, but the rights are gone, and four quiet half-moves give halfmove
        // 4 and fullmove 3.
        assertEquals("r3k2r/8/8/8/8/8/8/R3K2R w - - 4 3", game.getFen());
    }

    // ---- En passant ----

    @Test
    public void enPassantCapture() {
        Game game = game("4k3/8/8/8/3p4/8/4P3/4K3 w - - 0 1");
        play(game, "e2e4");
        assertEquals("4k3/8/8/8/3pP3/8/8/4K3 b - e3 0 1", game.getFen());
        assertTrue(game.isLegal(move("d4e3"), true));
        play(game, "d4e3");
        // The captured pawn leaves e4, not the landing square e3.
        assertEquals(Piece.NONE, game.getPiece(Square.E4));
        assertEquals(Piece.BLACK_PAWN, game.getPiece(Square.E3));
    }

    @Test
    public void enPassantSquareWrittenAfterEveryDoubleStep() {
        Game game = new Game(new Ruleset(), true);
        play(game, "e2e4");
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", game.getFen());
        // Passing false leaves out the two move counters.
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3", game.getFen(false));
        play(game, "g8f6");
        // A single step clears the en passant field to "-".
        assertEquals("rnbqkb1r/pppppppp/5n2/8/4P3/8/PPPP1PPP/RNBQKBNR w KQkq - 1 2", game.getFen());
    }

    // ---- Promotion ----

    @Test
    public void promotionOnlyWithOwnPiece() {
        Game game = game("8/4P3/8/8/8/8/k7/4K3 w - - 0 1");
        // A pawn reaching the last rank needs a promotion piece.
        assertFalse(game.isLegal(move("e7e8"), true));
        assertFalse(game.isLegal(move("e7e8", Piece.BLACK_QUEEN), true));
        assertFalse(game.isLegal(move("e7e8", Piece.WHITE_KING), true));
        // A promotion piece given on a non-pawn move is refused.
        assertFalse(game.isLegal(move("e1d1", Piece.WHITE_QUEEN), true));
        assertTrue(game.isLegal(move("e7e8", Piece.WHITE_QUEEN), true));
        // The exporter lists the four promotions in queen, rook, bishop, knight order.
        assertTrue(GameExporter.getInstance().exportMoves(game).contains("e7e8q e7e8r e7e8b e7e8n"));
        game.doMove(move("e7e8", Piece.WHITE_KNIGHT));
        assertEquals(Piece.WHITE_KNIGHT, game.getPiece(Square.E8));
    }

    // ---- Mate and stalemate ----

    @Test
    public void foolsMate() {
        Game game = new Game(new Ruleset(), true);
        play(game, "f2f3", "e7e5", "g2g4", "d8h4");
        assertTrue(game.isCheck());
        assertTrue(game.isCheckmate());
        assertFalse(game.isStalemate());
        // A mated side has no moves, so the export is empty.
        assertEquals("", GameExporter.getInstance().exportMoves(game));
    }

    @Test
    public void stalemate() {
        // The black king on h8 is not in check, but the queen and king cover g8, g7 and h7.
        Game game = game("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1");
        assertTrue(game.isStalemate());
        assertFalse(game.isCheckmate());
        assertFalse(game.isCheck());
    }

    // ---- FEN ----

    @Test
    public void fenWrittenBackAsRead() {
        String[] fens = {
            "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
            "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1",
            "rnbqkbnr/ppp1pppp/8/3p4/4P3/8/PPPP1PPP/RNBQKBNR w KQkq d6 0 2",
            "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b Kq - 3 3",
            "8/8/8/8/8/8/8/4K2k b - - 49 120",
        };
        for (String fen : fens) {
            assertEquals(fen, game(fen).getFen());
        }
        // The move number counts half-moves: 2 × fullmove with Black to move, one less with White.
        // Here Black at fullmove 1 gives 2, and fens[4] gives 2 × 120 = 240.
        assertEquals(2, game(fens[2].replace(" w ", " b ").replace(" 2", " 1")).getMoveNumber());
        assertEquals(240, game(fens[4]).getMoveNumber());
    }

    // ---- Undo ----

    @Test
    public void undoRestoresPositionAndMoveCounter() {
        // The b7 pawn later promotes on a8, and the d4 pawn can take en passant after e2e4. White
        // at fullmove 10 starts at move number 19.
        Game game = game("r3k2r/1P3p2/8/8/3p4/8/4P3/R3K2R w KQkq - 5 10");
        String[] moves = {"e2e4", "d4e3", "e1g1", "e8g8"};
        String[] fens = new String[moves.length];
        for (int i = 0; i < moves.length; i++) {
            // Records the FEN before each move so that the undos can be checked in reverse.
            fens[i] = game.getFen();
            play(game, moves[i]);
        }
        game.doMove(move("b7a8", Piece.WHITE_QUEEN));
        // Five half-moves from 19 give 24.
        assertEquals(24, game.getMoveNumber());
        // The first undo removes the promotion, and the loop then undoes the four recorded moves.
        game.undoMove();
        for (int i = moves.length - 1; i >= 0; i--) {
            game.undoMove();
            assertEquals(fens[i], game.getFen());
        }
        assertEquals(19, game.getMoveNumber());
    }

    @Test
    public void lastMoveKeysThePositionBeforeIt() {
        Game game = new Game(new Ruleset(), true);
        String start = game.getPositionKey();
        // A fresh game's last move already carries the start position's key.
        assertEquals(start, game.getLastMove().getPositionKey());
        play(game, "e2e4");
        // The key belongs to the position before the move, not after it.
        assertEquals(start, game.getLastMove().getPositionKey());
        assertEquals(move("e2e4"), game.getLastMove());
    }
}
