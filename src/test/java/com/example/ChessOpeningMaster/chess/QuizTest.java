/*
 * Robolectric tests that start MainActivity, take the quiz page as fragment 0 and drive it through
 * its search view, the qname entries and the click handlers found by press. Each test checks
 * toasts, score texts, visibility and the lists, and compares the drawn board against a FEN with
 * assertBoard. For the guess-next mode, nextMove finds a right or a wrong answer by playing each
 * legal move on a separate Game loaded from the shown position. Delayed steps after an answer are
 * let through by advancing the main looper's clock with idleFor. The fields app and quiz are set
 * afresh before each test.
 */
package com.example.ChessOpeningMaster.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ChessOpeningMasterFree.R;
import com.example.ChessOpeningMaster.chess.engine.Game;
import com.example.ChessOpeningMaster.chess.engine.Square;
import com.example.ChessOpeningMaster.chess.engine.moves.GameExporter;
import com.example.ChessOpeningMaster.chess.engine.moves.Move;
import com.example.ChessOpeningMaster.chess.engine.rules.Ruleset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The quiz page, driven through its views. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    /**
     * The five answer views of Guess Opening, in the order options() reads them, so an index into
     * options() picks the matching view to click.
     */
    private static final int[] OPTIONS = {R.id.tvGO1, R.id.tvGO2, R.id.tvGO3, R.id.tvGO4, R.id.tvGO5};

    private MainActivity app;
    private QuizFragment quiz;

    @Before
    public void start() {
        app = TestApp.start();
        // Fragment 0 of the activity is the quiz page; the casts in the other tests rely on this
        // order.
        quiz = (QuizFragment) app.fragments.get(0);
    }

    /** Search, add and remove lines, the limit of five, removal from the list, clear. */
    @Test
    public void selectsUpToFiveOpenings() {
        search("French");
        TextView first = app.findViewById(R.id.qname1);
        assertTrue(first.getText().toString().contains("French"));
        // A "French" search fills at least six name slots but not a seventh.
        assertTrue(visible(R.id.qname6));
        assertFalse(visible(R.id.qname7));

        // The first pick of a name adds its line; picking the same name again removes it.
        pick(1);
        assertEquals(app.getString(R.string.opening_added), TestApp.toast());
        assertEquals(List.of(first.getText().toString()), listed());
        pick(1);
        assertEquals(first.getText() + " removed!", TestApp.toast());
        // Once the last line is removed, the list has no adapter at all rather than an empty one.
        assertNull(list().getAdapter());

        for (int i = 1; i <= 6; i++) {
            // The sixth pick goes past the limit of five and is refused with the upgrade toast.
            pick(i);
        }
        assertEquals("Upgrade to Pro to add more than 5 openings!", TestApp.toast());
        List<String> names = listed();
        assertEquals(5, names.size());

        ListAdapter rows = list().getAdapter();
        // Clicking row 0 removes that line, so the remaining four move up one place.
        list().performItemClick(rows.getView(0, null, list()), 0, rows.getItemId(0));
        TestApp.idle();
        assertEquals(names.get(0) + " removed!", TestApp.toast());
        assertEquals(names.subList(1, 5), listed());

        // Clear leaves the list with no adapter, and an empty search shows no name slots.
        press("clearSelectedQ");
        assertNull(list().getAdapter());
        search("");
        assertFalse(visible(R.id.qname1));
    }

    /** Guess Next needs a line, scores a right and a wrong move, steps, and goes back. */
    @Test
    public void guessesNextMove() {
        // With no line picked, switching to the game is refused with a toast.
        press("switchToGameQ");
        assertEquals("Please select at least 1 opening.", TestApp.toast());
        search("Italian");
        pick(1);
        press("switchToGameQ");
        assertTrue(visible(R.id.layoutGN));
        assertFalse(visible(R.id.layoutOptionsQ));
        GridLayout grid = app.findViewById(R.id.gridLayoutGN);
        List<String> line = quiz.currentOpening.getMoves();
        // The game starts at the position with index currentMoveIndex in the line's positions.
        assertEquals(line.get(quiz.currentMoveIndex), quiz.gameBoard.game.getFen());
        assertBoard(quiz.gameBoard.game.getFen(), grid);

        // A right move makes the score 1/1.
        TestApp.play(grid, nextMove(true));
        assertEquals("Correct!", TestApp.toast());
        assertEquals("Score: 1/1", TestApp.text(app, R.id.tvScoreGN));
        // Advances the main looper 1000 ms before the next move is played.
        idleFor(1000);
        TestApp.play(grid, nextMove(false));
        assertEquals(app.getString(R.string.wrong_displaying_correct_move), TestApp.toast());
        assertEquals("Score: 1/2", TestApp.text(app, R.id.tvScoreGN));
        // After 1700 ms the board shows the position that follows the asked one, which is the
        // correct move.
        idleFor(1700);
        assertBoard(line.get(quiz.currentMoveIndex + 1), grid);
        idleFor(1600);

        // The one line gives every question; back stays put when it asks from the start.
        int k = quiz.currentMoveIndex;
        press("backGN");
        assertBoard(line.get(Math.max(k - 1, 0)), grid);
        press("forwardGN");
        assertBoard(line.get(k), grid);
        press("restartGN");
        assertBoard(line.get(0), grid);
        press("switchToSearchGN");
        assertTrue(visible(R.id.layoutOptionsQ));
        assertFalse(visible(R.id.layoutGN));
    }

    /** The rows of listViewQ take an empty list, and show the names of a changed one. */
    @Test
    public void nameRowsFollowTheirList() {
        ArrayList<Opening> openings = new ArrayList<>();
        // The adapter and the test share one list, so changes to it show after
        // notifyDataSetChanged.
        NameListAdapter rows = new NameListAdapter(app, R.layout.adapter_view_layout_quiz, openings);
        list().setAdapter(rows);
        openings.add(TestApp.opening("A", " 1. e4"));
        openings.add(TestApp.opening("B", " 1. d4"));
        rows.notifyDataSetChanged();
        assertEquals(List.of("A", "B"), TestApp.rows(list(), R.id.lvNameQ));
        // Replacing row 0 and appending a fourth entry must both show: C, B, D.
        openings.set(0, TestApp.opening("C", " 1. c4"));
        openings.add(TestApp.opening("D", " 1. Nf3"));
        rows.notifyDataSetChanged();
        assertEquals(List.of("C", "B", "D"), TestApp.rows(list(), R.id.lvNameQ));
    }

    /** A picked line reaching move ten keeps each of its positions for the questions. */
    @Test
    public void keepsEveryPositionOfLineReachingMoveTen() {
        // The positions are copied into a new list, and the start position is placed in front,
        // because the line's moves begin at the start position.
        List<String> positions = new ArrayList<>(TestApp.addBreyer(app));
        positions.add(0, "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        search("Breyer");
        pick(1);
        press("switchToGameQ");
        // The line's kept positions must be all of these, in order, with none dropped before move
        // ten.
        assertEquals(positions, quiz.currentOpening.getMoves());
    }

    /** Guess Opening needs five lines, offers five names, scores, steps, and goes back. */
    @Test
    public void guessesOpeningName() {
        // Switches the quiz mode to Guess Opening before any line is picked.
        TestApp.click(app, R.id.guessOpeningQ);
        search("French");
        for (int i = 1; i <= 4; i++) {
            pick(i);
        }
        press("switchToGameQ");
        // Four lines are one short of the five this mode needs.
        assertEquals("Please select at least 5 openings.", TestApp.toast());
        pick(5);
        press("switchToGameQ");
        assertTrue(visible(R.id.layoutGO));
        GridLayout grid = app.findViewById(R.id.gridLayoutGO);
        List<String> line = quiz.currentOpening.getMoves();
        // The question shows the line's last position.
        assertBoard(line.get(line.size() - 1), grid);
        assertTrue(options().contains(quiz.currentOpening.getName()));

        Opening asked = quiz.currentOpening;
        TestApp.click(app, OPTIONS[options().indexOf(asked.getName())]);
        assertEquals("Correct!", TestApp.toast());
        assertEquals("Score: 1/1", TestApp.text(app, R.id.tvScoreGO));
        idleFor(1200);
        // After 1200 ms the next question is a different Opening object, its name among five
        // distinct options.
        assertNotSame(asked, quiz.currentOpening);
        assertTrue(options().contains(quiz.currentOpening.getName()));
        assertEquals(5, new HashSet<>(options()).size());

        String answer = quiz.currentOpening.getName();
        // The option after the answer, wrapping round: an answer at index 4 clicks index 0, so the
        // click is always wrong.
        TestApp.click(app, OPTIONS[(options().indexOf(answer) + 1) % 5]);
        assertEquals("Wrong! Correct answer: " + answer, TestApp.toast());
        assertEquals("Score: 1/2", TestApp.text(app, R.id.tvScoreGO));
        idleFor(1200);

        line = quiz.currentOpening.getMoves();
        press("backGO");
        // Back steps from the last position to the one before it, line.size() - 2.
        assertBoard(line.get(line.size() - 2), grid);
        press("forwardGO");
        assertBoard(line.get(line.size() - 1), grid);
        press("restartGO");
        assertBoard(line.get(0), grid);
        press("switchToSearchGO");
        assertTrue(visible(R.id.layoutOptionsQ));
        assertFalse(visible(R.id.layoutGO));
    }

    /** Play Opening stays locked in the free version. */
    @Test
    public void playOpeningIsLocked() {
        // Play Opening refuses to start, and the options layout stays visible.
        TestApp.click(app, R.id.playOpeningQ);
        press("switchToGameQ");
        assertEquals("Upgrade to Pro to unlock this quiz mode!", TestApp.toast());
        assertTrue(visible(R.id.layoutOptionsQ));
    }

    private void search(String text) {
        ((SearchView) app.findViewById(R.id.searchViewQ)).setQuery(text, false);
        TestApp.idle();
    }

    /** Taps the name qname{n}. */
    private void pick(int n) {
        // The id is looked up by name at run time, so pick(3) clicks the view with id qname3.
        TestApp.click(app, app.getResources().getIdentifier("qname" + n, "id", app.getPackageName()));
    }

    /** Clicks the quiz page's view whose android:onClick names handler. */
    private void press(String handler) {
        // A breadth-first walk: children are appended as the loop runs, so the list grows until
        // the whole view tree is covered.
        List<View> views = new ArrayList<>(List.of(quiz.getView()));
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            Object listener = shadowOf(view).getOnClickListener();
            // View uses DeclaredOnClickListener for handlers named in the layout's
            // android:onClick, and its mMethodName field holds that name.
            if (listener != null && listener.getClass().getSimpleName().equals("DeclaredOnClickListener")
                    && handler.equals(ReflectionHelpers.getField(listener, "mMethodName"))) {
                view.performClick();
                TestApp.idle();
                return;
            }
            for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) {
                views.add(((ViewGroup) view).getChildAt(c));
            }
        }
        // Reached only when no view in the tree names the handler.
        throw new AssertionError("no view calls " + handler);
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean visible(int id) {
        return app.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ListView list() {
        return app.findViewById(R.id.listViewQ);
    }

    /** The names the rows of listViewQ show. */
    private List<String> listed() {
        List<String> names = new ArrayList<>();
        // A null convertView makes the adapter build a fresh row for each index.
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = list().getAdapter().getView(i, null, list());
            names.add(((TextView) row.findViewById(R.id.lvNameQ)).getText().toString());
        }
        return names;
    }

    private List<String> options() {
        List<String> names = new ArrayList<>();
        for (int id : OPTIONS) {
            names.add(TestApp.text(app, id));
        }
        return names;
    }

    /** A legal move, like "e2e4", that reaches (or misses) the line's next position. */
    private String nextMove(boolean right) {
        String fen = quiz.gameBoard.game.getFen();
        String next = quiz.currentOpening.getMoves().get(quiz.currentMoveIndex + 1);
        // Each legal move comes as four characters such as "e2e4" and is played on a new Game, so
        // every try starts from the shown position.
        for (String move : GameExporter.getInstance().exportMoves(game(fen)).split(" ")) {
            Game copy = game(fen);
            copy.doMove(new Move(Square.valueOf(move.substring(0, 2).toUpperCase()),
                    Square.valueOf(move.substring(2, 4).toUpperCase())));
            String after = copy.getFen();
            // Both FENs lose their last two characters, the space and the one-digit move number,
            // as in "- 3 3" becoming "- 3"; the first move whose result matches (or, with right
            // false, does not match) is returned.
            if (after.substring(0, after.length() - 2).equals(next.substring(0, next.length() - 2)) == right) {
                return move;
            }
        }
        throw new AssertionError("no such move in " + fen);
    }

    private static Game game(String fen) {
        Game game = new Game(new Ruleset(), false);
        game.loadFen(fen);
        return game;
    }

    /** Asserts that the squares show the pieces of fen (a piece's tag, or no picture). */
    private static void assertBoard(String fen, GridLayout grid) {
        StringBuilder shown = new StringBuilder();
        // Ranks run from 8 down to 1 and files from a to h, the order of a FEN; the child index is
        // file * 8 + rank, so a8 is child 7 and h1 is child 56.
        for (int rank = 7; rank >= 0; rank--) {
            for (int file = 0; file < 8; file++) {
                ImageView square = (ImageView) grid.getChildAt(file * 8 + rank);
                // A square without a bitmap counts as empty and is written as "1".
                shown.append(square.getDrawable() instanceof BitmapDrawable ? square.getTag(R.id.piece) : "1");
            }
        }
        String pieces = fen.split(" ")[0].replace("/", "");
        // Each digit n from 2 to 8 becomes n ones, so "4P3" turns into "1111P111"; a 1 already
        // means one empty square.
        for (int n = 2; n <= 8; n++) {
            pieces = pieces.replace("" + n, "1".repeat(n));
        }
        assertEquals(pieces, shown.toString());
    }
}
