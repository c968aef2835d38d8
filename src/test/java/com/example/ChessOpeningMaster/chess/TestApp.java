package com.example.ChessOpeningMaster.chess;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ChessOpeningMaster.chess.engine.Game;
import com.example.ChessOpeningMaster.chess.engine.Square;
import com.example.ChessOpeningMaster.chess.engine.moves.Move;
import com.example.ChessOpeningMaster.chess.engine.rules.Ruleset;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity under Robolectric and drives it as a user does. Background tasks run at once
 * on the calling thread, so a click has done its work once the main looper is idle; see realThreads.
 */
final class TestApp {

    /**
     * Static helpers only; no instances.
     */
    private TestApp() {
    }

    static MainActivity start() {
        // Set before the activity is built, so tasks started during creation also run inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup posted, so the first screen is complete on return.
        idle();
        return activity;
    }

    /** Runs background tasks on real threads, for the repeating engine searches. */
    static void realThreads() {
        // A cached pool makes threads as needed, so a repeating search never waits for a free
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds with a test failure instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The sleep lets background threads work; idle then runs the results they posted,
            // since the main looper does not advance by itself under the test.
            Thread.sleep(20);
            idle();
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idle after the click so work it posted is done before the caller checks the screen.
        idle();
    }

    /** Taps the squares of moves like "e2e4 e7e5" on a board whose child index is file * 8 + rank. */
    static void play(GridLayout board, String moves) {
        // Moves are separated by single spaces; each has from then to, and characters after the
        // fourth are ignored.
        for (String move : moves.split(" ")) {
            tap(board, move.substring(0, 2));
            tap(board, move.substring(2, 4));
        }
    }

    static void tap(GridLayout board, String square) {
        square(board, square).performClick();
        idle();
    }

    static View square(GridLayout board, String square) {
        // Column-major index. Example: "e4" is ('e' - 'a') * 8 + ('4' - '1') = 4 * 8 + 3 = 35.
        return board.getChildAt((square.charAt(0) - 'a') * 8 + square.charAt(1) - '1');
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int background(View view) {
        // Only plain colour backgrounds are supported; any other drawable fails the cast.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String clipboard(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Fails if nothing was copied, as getPrimaryClip then returns null.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Lays the list out and gives the text of the view textId in each row it shows. */
    static List<String> rows(ListView list, int textId) {
        // A list creates row views only once measured and laid out; 2000 pixels square fits short
        // lists, and rows beyond it are not returned.
        int size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 2000, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static Opening opening(String name, String pgn) {
        Opening opening = new Opening();
        opening.setName(name);
        opening.setPgn(pgn);
        return opening;
    }

    /** A line reaching move ten (Ruy Lopez, Breyer), whose last positions have two-digit counters. */
    static final String BREYER = "C95 Ruy Lopez: closed, Breyer defence";

    /** Adds BREYER to the app's database, its positions written by the project's Game; returns them. */
    static List<String> addBreyer(Context context) {
        // openDatabase below lacks CREATE_IF_NECESSARY, so chessDB.db must exist before it is
        // opened read-write.
        new DataAdapter(context).createDataBase();
        // true starts from the initial position, which the PGN below also assumes.
        Game game = new Game(new Ruleset(), true);
        List<String> positions = new ArrayList<>();
        // Twenty half-moves, matching the ten moves of the PGN; each FEN is taken after its move,
        // so the start position is not in the list.
        for (String move : ("e2e4 e7e5 g1f3 b8c6 f1b5 a7a6 b5a4 g8f6 e1g1 f8e7"
                + " f1e1 b7b5 a4b3 d7d6 c2c3 e8g8 h2h3 c6b8 d2d4 b8d7").split(" ")) {
            // Square constants are upper case, so "e2" becomes E2.
            game.doMove(new Move(Square.valueOf(move.substring(0, 2).toUpperCase()),
                    Square.valueOf(move.substring(2, 4).toUpperCase())));
            positions.add(game.getFen());
        }
        ContentValues row = new ContentValues();
        row.put("Name", BREYER);
        row.put("PGN", "1. e4 e5 2. Nf3 Nc6 3. Bb5 a6 4. Ba4 Nf6 5. O-O Be7 6. Re1 b5 7. Bb3 d6 8. c3 O-O 9. h3 Nb8 10. d4 Nbd7");
        // The FEN column holds every position of the line joined by single spaces.
        row.put("FEN", String.join(" ", positions));
        SQLiteDatabase database = SQLiteDatabase.openDatabase(
                context.getDatabasePath("chessDB.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Table and column names must match the app's schema or the row is never found.
        database.insert("myTable", null, row);
        database.close();
        return positions;
    }
}
