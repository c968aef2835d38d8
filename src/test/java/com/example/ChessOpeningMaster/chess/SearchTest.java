/*
 * Drives the Search tab of a MainActivity started under Robolectric. Before each test, "Ruy" is
 * typed into the search view and the first name button is clicked, so the explorer view shows the
 * Ruy Lopez line. The tests press the control buttons beside the Eval button and compare the
 * search board's FEN and square images with expected positions. They also check that going back to
 * the list hides the explorer, and run Eval on real threads until two squares turn cyan.
 */
package com.example.ChessOpeningMaster.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.SearchView;

import com.ChessOpeningMasterFree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Search tab lists lines by name, steps through one and evaluates it. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Expected both when a line first opens and after the restart button.
     */
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    /**
     * Expected as the first name listed for "Ruy" and as the title of the opened line.
     */
    private static final String RUY = "C60 Ruy Lopez (Spanish opening)";

    private MainActivity activity;
    private OpeningSearchFragment search;
    private GridLayout board;

    @Before
    public void openRuyLopez() {
        activity = TestApp.start();
        // Index 2 of the activity's fragments is the search fragment, and the tests read the
        // current position from its eBoard.game.
        search = (OpeningSearchFragment) activity.fragments.get(2);
        board = activity.findViewById(R.id.gridLayoutS);
        ((SearchView) activity.findViewById(R.id.searchViewS)).setQuery("Ruy", false);
        // The looper must run so that the list reflects the query before the first name button is
        // clicked.
        TestApp.idle();
        TestApp.click(activity, R.id.sname1);
    }

    /** A typed name lists the lines; one opens on the start position; the steps follow the FEN column. */
    @Test
    public void opensLineAndStepsThroughIt() {
        assertEquals(RUY, TestApp.text(activity, R.id.sname1));
        assertEquals("C88 Ruy Lopez: closed, 7.Bb3", TestApp.text(activity, R.id.sname6));
        // The seventh name button stays blank for this query, and
        // backToListAndEmptyNameDoesNothing clicks it.
        assertEquals("", TestApp.text(activity, R.id.sname7));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.explorerLayoutS).getVisibility());
        assertEquals(RUY, TestApp.text(activity, R.id.tvOpeningNameS));
        assertEquals("1. e4 e5 2. Nf3 Nc6 3. Bb5", TestApp.text(activity, R.id.tvOpeningPGNS));
        // Opening a line shows its first position, not its last.
        assertEquals(START, search.eBoard.game.getFen());
        assertEquals(R.mipmap.white_pawn, image("e2"));
        assertEquals(R.mipmap.black_king, image("e8"));

        control(2);
        // One forward press plays 1.e4, and the e3 en passant square is written.
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", search.eBoard.game.getFen());
        assertEquals(R.mipmap.white_pawn, image("e4"));
        for (int i = 0; i < 5; i++) {
            control(2); // the line has 5 positions: the last press stays at the end
        }
        // After six forward presses the board holds the position after 3.Bb5, with Black to move
        // and halfmove clock 3.
        assertEquals("r1bqkbnr/pppp1ppp/2n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R b KQkq - 3 3", search.eBoard.game.getFen());
        // Back steps to the position after 2...Nc6, with White to move.
        control(1);
        assertEquals("r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3", search.eBoard.game.getFen());
        control(0);
        assertEquals(START, search.eBoard.game.getFen());
        assertEquals(R.mipmap.white_pawn, image("e2"));
    }

    /** A line reaching move ten steps through each of its positions. */
    @Test
    public void stepsThroughLineReachingMoveTen() {
        // The returned list holds the FEN after each of the line's 20 half-moves, so its first
        // entry matches the first forward press.
        List<String> positions = TestApp.addBreyer(activity);
        // Returns to the list so that a new query can be typed.
        TestApp.click(activity, R.id.switchToSearchS);
        ((SearchView) activity.findViewById(R.id.searchViewS)).setQuery("Breyer", false);
        TestApp.idle();
        TestApp.click(activity, R.id.sname1);
        for (String position : positions) {
            control(2);
            assertEquals(position, search.eBoard.game.getFen());
        }
    }

    /** Back to the list; an empty name button leaves the list shown. */
    @Test
    public void backToListAndEmptyNameDoesNothing() {
        TestApp.click(activity, R.id.switchToSearchS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSearchQ).getVisibility());
        assertTrue(activity.findViewById(R.id.explorerLayoutS).getVisibility() != View.VISIBLE);

        // A blank name button opens nothing.
        TestApp.click(activity, R.id.sname7);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSearchQ).getVisibility());
        assertTrue(activity.findViewById(R.id.explorerLayoutS).getVisibility() != View.VISIBLE);
    }

    /** Eval colours the hint squares cyan; Eval again restores every square. */
    @Test
    public void evalColoursHintAndStops() throws InterruptedException {
        // Eval repeats engine searches, so tasks run on real threads while waitFor keeps polling
        // the main looper, for up to 20 seconds.
        TestApp.realThreads();
        TestApp.click(activity, R.id.btnEvalS);
        TestApp.waitFor(() -> cyanSquares() == 2);

        // The second click stops the evaluation.
        TestApp.click(activity, R.id.btnEvalS);
        int dark = activity.getColor(R.color.chessboardSquare);
        int light = activity.getColor(R.color.chessboardSquare2);
        for (int i = 0; i < 64; i++) {
            // For example, i = 0 gives file 0 and rank 0, an even sum, so dark (a1), while i = 8
            // gives file 1 and rank 0, so light (b1).
            int file = i / 8, rank = i % 8;
            assertEquals("square " + i, (file + rank) % 2 == 0 ? dark : light, TestApp.background(board.getChildAt(i)));
        }
        assertEquals("Eval", TestApp.text(activity, R.id.btnEvalS));
    }

    /**
     * TestApp.background casts to ColorDrawable, so every square needs a plain colour background.
     */
    private int cyanSquares() {
        int count = 0;
        for (int i = 0; i < 64; i++) {
            if (TestApp.background(board.getChildAt(i)) == Color.CYAN) {
                count++;
            }
        }
        return count;
    }

    /** Clicks the search board's control button at index 0 restart, 1 back, 2 forward. */
    private void control(int index) {
        ((ViewGroup) activity.findViewById(R.id.btnEvalS).getParent()).getChildAt(index).performClick();
        // Idling lets the board update before the next FEN is read.
        TestApp.idle();
    }

    private int image(String square) {
        // Returns the resource id the square's image was created from, as recorded by
        // Robolectric's shadow.
        return shadowOf(((ImageButton) TestApp.square(board, square)).getDrawable()).getCreatedFromResId();
    }
}
