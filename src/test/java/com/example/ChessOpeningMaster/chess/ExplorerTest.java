package com.example.ChessOpeningMaster.chess;

import static com.example.ChessOpeningMaster.chess.TestApp.background;
import static com.example.ChessOpeningMaster.chess.TestApp.click;
import static com.example.ChessOpeningMaster.chess.TestApp.play;
import static com.example.ChessOpeningMaster.chess.TestApp.square;
import static com.example.ChessOpeningMaster.chess.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ChessOpeningMasterFree.R;
import com.example.ChessOpeningMaster.chess.engine.Piece;
import com.example.ChessOpeningMaster.chess.engine.Square;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The explorer page, driven through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {

    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    private static final String AFTER_E4 = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1";

    private MainActivity activity;
    private ExplorerFragment explorer;
    private GridLayout board;
    private ListView list;

    @Before
    public void start() {
        activity = TestApp.start();
        // Page 1 is the explorer; page 0 is the quiz.
        explorer = (ExplorerFragment) activity.fragments.get(1);
        board = activity.findViewById(R.id.glChessboard);
        list = activity.findViewById(R.id.listView);
    }

    private String fen() {
        return explorer.boardState.game.getFen();
    }

    private boolean anySquareHas(int color) {
        // The grid has 64 children, one per square.
        for (int i = 0; i < 64; i++) {
            if (background(board.getChildAt(i)) == color) {
                return true;
            }
        }
        return false;
    }

    /** A tapped piece shows its legal targets, a tapped target plays the move, elsewhere cancels. */
    @Test
    public void tapsSelectAndPlayMoves() {
        int legal = activity.getResources().getColor(R.color.legalMoves);
        tap(board, "e2");
        assertEquals(legal, background(square(board, "e3")));
        assertEquals(legal, background(square(board, "e4")));
        // e5 is three squares from e2, so it is not a target.
        assertFalse(background(square(board, "e5")) == legal);

        tap(board, "e4");
        assertEquals(AFTER_E4, fen());
        assertEquals("P", square(board, "e4").getTag(R.id.piece));
        assertFalse(anySquareHas(legal));

        // Black to move; g5 is no knight move from g8, so this tap only cancels the selection.
        tap(board, "g8");
        tap(board, "g5");
        assertFalse(anySquareHas(legal));
        assertEquals(AFTER_E4, fen());
    }

    /** Check, checkmate and stalemate are announced, one message a move. */
    @Test
    public void announcesCheckCheckmateAndStalemate() {
        // 1. e4 f5 2. Qh5+ gives check without mate.
        play(board, "e2e4 f7f5 d1h5");
        assertEquals("Check!", TestApp.toast());
        click(activity, R.id.btnRestartE);
        // Mate in two: 1. f3 e5 2. g4 Qh4#.
        play(board, "f2f3 e7e5 g2g4 d8h4");
        assertEquals("Checkmate!", TestApp.toast());
        click(activity, R.id.btnRestartE);
        // Ends with Black to move, not in check and with no legal move.
        play(board, "e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6 c8e6");
        assertEquals("Stalemate!", TestApp.toast());
    }

    /** A pawn reaching the last rank opens the promotion dialog and plays the choice. */
    @Test
    public void promotionDialogPlaysTheChosenPiece() {
        // White's pawn reaches c7 while Black's knight moves away, leaving c7xd8 capturing the
        // queen.
        play(board, "a2a4 b7b5 a4b5 g8f6 b5b6 f6e4 b6c7 e4c3");
        tap(board, "c7");
        tap(board, "d8");
        // Before a piece is chosen, d8 still holds Black's queen.
        assertEquals(Piece.BLACK_QUEEN, explorer.boardState.game.getPiece(Square.D8));
        TestApp.dialog().findViewById(R.id.tvPromoteKnight).performClick();
        TestApp.idle();
        assertEquals(Piece.WHITE_KNIGHT, explorer.boardState.game.getPiece(Square.D8));
        assertEquals("N", square(board, "d8").getTag(R.id.piece));
        assertFalse(TestApp.dialog().isShowing());
    }

    /** The list shows the database lines through the position, and names the line at its end. */
    @Test
    public void openingListFollowsThePosition() {
        play(board, "e2e4");
        boolean ruyLopez = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Opening opening = (Opening) list.getAdapter().getItem(i);
            // After 1. e4 each line lists only the moves still to come, from Black's reply.
            assertTrue(opening.getPgn().startsWith(" 1. .."));
            ruyLopez |= opening.getName().equals("C60 Ruy Lopez (Spanish opening)") && opening.getPgn().equals(" 1. ..e5");
        }
        assertTrue(ruyLopez);

        click(activity, R.id.btnBackE);
        // Back at the start the list holds every line of the database: 18.
        assertEquals(18, list.getAdapter().getCount());

        play(board, "e2e4 e7e5 g1f3 b8c6 f1b5");
        assertEquals("Current opening: C60 Ruy Lopez (Spanish opening)",
                TestApp.text(activity, R.id.headerE));
    }

    /** A list item opens a dialog with the line's name and moves; COPY puts the moves on the clipboard. */
    @Test
    public void listItemDialogCopiesTheMoves() {
        play(board, "e2e4 e7e5 g1f3 b8c6 f1b5 a7a6");
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Opening) list.getAdapter().getItem(i)).getName().equals("C70 Ruy Lopez: Morphy defence")) {
                row = i;
            }
        }
        // Row stays -1 if the line is not listed, and getView then fails.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AlertDialog dialog = TestApp.dialog();
        assertEquals("C70 Ruy Lopez: Morphy defence", ((TextView) dialog.findViewById(R.id.openingInfoNameE)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        // The line's full moves, including 4. Ba4, one move past the position on the board.
        assertEquals("1. e4 e5 2. Nf3 Nc6 3. Bb5 a6 4. Ba4", TestApp.clipboard(activity));
    }

    /** Back undoes a move (nothing at the start), forward replays it, restart returns to the start. */
    @Test
    public void backForwardAndRestart() {
        // Back at the start changes nothing.
        click(activity, R.id.btnBackE);
        assertEquals(START, fen());
        play(board, "e2e4 e7e5");
        click(activity, R.id.btnBackE);
        assertEquals(AFTER_E4, fen());
        click(activity, R.id.btnForwardE);
        // Forward restores e5; e6 is the en passant square it leaves.
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", fen());
        click(activity, R.id.btnRestartE);
        assertEquals(START, fen());
        assertEquals("R", square(board, "a1").getTag(R.id.piece));
    }

    /** A new move two steps back starts a new line, which back and forward then walk. */
    @Test
    public void newMoveAfterStepsBackStartsNewLine() {
        play(board, "e2e4 e7e5 g1f3");
        click(activity, R.id.btnBackE);
        click(activity, R.id.btnBackE);
        // Two steps back is the position after 1. e4; d5 replaces e5 and the Nf3 after it.
        play(board, "d7d5");
        String afterD5 = fen();
        // The new line has no later move, so forward changes nothing.
        click(activity, R.id.btnForwardE);
        assertEquals(afterD5, fen());
        play(board, "g1f3");
        String afterNf3 = fen();
        // Two steps back and two forward must walk d5 and Nf3 of the new line, not the old e5.
        click(activity, R.id.btnBackE);
        click(activity, R.id.btnBackE);
        click(activity, R.id.btnForwardE);
        click(activity, R.id.btnForwardE);
        assertEquals(afterNf3, fen());
    }

    /** The rows of the opening list take an empty list, and show the lines of a changed one. */
    @Test
    public void openingRowsFollowTheirList() {
        ArrayList<Opening> openings = new ArrayList<>();
        OpeningListAdapter rows = new OpeningListAdapter(activity, R.layout.adapter_view_layout_explorer, openings);
        list.setAdapter(rows);
        openings.add(TestApp.opening("A", " 1. e4"));
        openings.add(TestApp.opening("B", " 1. d4"));
        rows.notifyDataSetChanged();
        assertEquals(List.of("A", "B"), TestApp.rows(list, R.id.lvNameE));
        openings.set(0, TestApp.opening("C", " 1. c4"));
        openings.add(TestApp.opening("D", " 1. Nf3"));
        rows.notifyDataSetChanged();
        assertEquals(List.of("C", "B", "D"), TestApp.rows(list, R.id.lvNameE));
        assertEquals(List.of(" 1. c4", " 1. d4", " 1. Nf3"), TestApp.rows(list, R.id.lvPGNE));
    }

    /** Flip draws the board from Black's side, and taps still play the right squares. */
    @Test
    public void flippedBoardPlaysTheRightSquares() {
        click(activity, R.id.btnFlipE);
        // Flipped, the view at a1 shows h8, the one at d7 shows e2 and the one at d5 shows e4.
        assertEquals("r", square(board, "a1").getTag(R.id.piece));
        assertEquals("P", square(board, "d7").getTag(R.id.piece));
        tap(board, "d7");
        tap(board, "d5");
        assertEquals(AFTER_E4, fen());
        assertEquals("P", square(board, "d5").getTag(R.id.piece));
    }

    /** Eval repeats a search that colours the best move's squares cyan; Eval again restores them. */
    @Test
    public void evalHighlightsTheBestMoveUntilStopped() throws InterruptedException {
        // The search runs on another thread, so real threads are needed for it to finish.
        TestApp.realThreads();
        click(activity, R.id.btnEvalE);
        TestApp.waitFor(() -> anySquareHas(Color.CYAN));
        click(activity, R.id.btnEvalE);
        // The second click removes the highlight at once, with no wait.
        assertFalse(anySquareHas(Color.CYAN));
        assertEquals("Eval", TestApp.text(activity, R.id.btnEvalE));
    }

    /** The menu's "copy FEN" puts the explorer position's FEN on the clipboard. */
    @Test
    public void menuCopiesTheFen() {
        play(board, "e2e4");
        shadowOf(activity).clickMenuItem(R.id.copyFENToClipboard);
        assertEquals(AFTER_E4, TestApp.clipboard(activity));
    }
}
