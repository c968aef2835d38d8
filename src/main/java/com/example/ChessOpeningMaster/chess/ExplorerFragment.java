/*
 * Runs an Android screen where the user plays moves on an 8x8 grid of image buttons, steps back
 * and forward through them, sees the opening lines that continue from the current position, and
 * can start a repeating engine search that highlights a best move. A ChessBoard object holds the
 * game, the move history and the selection state. Square taps handled by squareTappedE turn grid
 * indexes into board indexes (mirrored with 63 - i when flipped), then select a piece, play a
 * move, or open the promotion dialog. After a tapped move or a back or forward step, refreshBoard
 * redraws the grid from the game and loadOpenings starts an OpeningLoadTask; its background query
 * fills the shared openings list and title, which its onPostExecute then shows. The evaluation
 * button toggles the evaluating flag, and each finished EvalTask highlights the engine's best move
 * and starts the next task while the flag stays true.
 */
package com.example.ChessOpeningMaster.chess;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ChessOpeningMasterFree.R;
import com.example.ChessOpeningMaster.chess.engine.Piece;
import com.example.ChessOpeningMaster.chess.engine.Side;
import com.example.ChessOpeningMaster.chess.engine.EngineOptions;
import com.example.ChessOpeningMaster.chess.engine.EvalStats;
import com.example.ChessOpeningMaster.chess.engine.search.Engine;
import com.example.ChessOpeningMaster.chess.engine.search.SearchLimits;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment whose fields are shared by the UI-thread handlers and the two AsyncTask inner classes.
 * The views, the board and the counters are only set in onViewCreated (and boardState again in
 * restartE), so the button and tap handlers must not run before it.
 */
public class ExplorerFragment extends android.support.v4.app.Fragment {

    // Object referencing engine options
    EngineOptions engineOptions;

    // Game and board
    ChessBoard boardState;

    // Elements of the layout
    Button evalButton, flipButton, restartButton, backButton, forwardButton;
    /**
     * Grid buttons last painted cyan for the engine's best move. showEvaluation restores their
     * colors before painting the next pair, and both stay null until the first result arrives.
     */
    ImageButton lastStartSquare, lastEndSquare;
    /**
     * Header that applyOpenings sets to the name of an opening line that ends at the current
     * position.
     */
    TextView headerText;
    /**
     * Shows either the openings found in the database, the built-in first-move list, or nothing
     * when its adapter is set to null.
     */
    ListView openingList;
    /**
     * The 64 square buttons. Child index i is used as board index i when not flipped and as 63 - i
     * when flipped, as refreshBoard and squareTappedE both do.
     */
    GridLayout boardGrid;

    // Storing opening data
    ArrayList<Opening> openings;

    // Navigation counters
    int backSteps, forwardSteps, branchChanged;

    // Variable to know if the decoration on the board is filp
    Boolean flipped;

    // Current colors of the board squares (light or dark)
    int lightColor, darkColor;

    // Evaluation objects and variables
    EvalTask evalTask;
    /**
     * Receives the position and best move for each evaluation result and is reset afterwards;
     * evalE replaces it each time a session starts.
     */
    EvalStats moveHighlighter;
    /**
     * Written by OpeningLoadTask.doInBackground on a worker thread and read by applyOpenings on
     * the UI thread once the task finishes. openingTitle stays equal to the current_opening string
     * unless some database line ended at this position.
     */
    String openingTitle, pgnText, openingName, startFen;
    /**
     * Engine built by evalE for one evaluation session and handed to every EvalTask of that
     * session; evalE and restartE set it back to null when stopping.
     */
    Engine engine;
    /**
     * True while the evaluation loop should keep going. showEvaluation reads it to decide whether
     * to launch the next EvalTask, and clearEvaluation, evalE and restartE set it to false.
     */
    Boolean evaluating;

    /**
     * FEN strings from getFen(false), appended after each ordinary move played by tapping.
     */
    ArrayList<String> moveLog = new ArrayList<>();


    /**
     * Each call starts a new OpeningLoadTask. The list and header only change when that task's
     * onPostExecute runs on the UI thread, so until then the previous list stays on screen.
     */
    public void loadOpenings() {
        // Load openings from database to ListView
        new OpeningLoadTask().execute();
    }

    /**
     * Passes false for attachToRoot because the fragment framework adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout
        return inflater.inflate(R.layout.explorer_fragment, container, false);
    }

    /**
     * Runs after onCreateView, so getView() already returns the inflated layout. Every view
     * reference and the initial board state are set up here before the opening list is filled.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Reference the UI elements
        openingList = (ListView) getView().findViewById(R.id.listView);

        // Create the engine options
        engineOptions = new EngineOptions();
        // Standard initial position. applyOpenings compares the game's full FEN against it to
        // decide whether an empty database result should show the built-in first-move list.
        startFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

        // Reference the buttons
        restartButton = (Button) getView().findViewById(R.id.btnRestartE);
        backButton = (Button) getView().findViewById(R.id.btnBackE);
        forwardButton = (Button) getView().findViewById(R.id.btnForwardE);
        evalButton = (Button) getView().findViewById(R.id.btnEvalE);
        flipButton = (Button) getView().findViewById(R.id.btnFlipE);

        // Set Flipped to false when page is first loaded
        flipped = false;

        // Set light and dark colors
        lightColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.chessboardSquare2);
        // Both colors are resolved once here, so each repaint loop can restore square colors
        // without looking up resources again.
        darkColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.chessboardSquare);

        // Create a board and gamestate
        boardState = new ChessBoard(getContext());
        // Puts the board in the starting position that the piece tags set below assume.
        boardState.reset();

        // Create a new move highlighter
        moveHighlighter = new EvalStats();

        // Not evaluating yet
        evaluating = false;

        // Set navigation steps to 0
        backSteps = 0;
        // backSteps counts undos and forwardSteps counts replays, and their difference is how many
        // stored moves lie ahead of the shown position. forwardE and squareTappedE both index
        // history with size - backSteps + forwardSteps.
        forwardSteps = 0;

        // Flag to know if the branch has changed
        branchChanged = 0;

        // Reference the header TextView
        headerText = (TextView) getView().findViewById(R.id.headerE);

        // Reference the board to an object
        boardGrid = (GridLayout)getView().findViewById(R.id.glChessboard);
        // The sthSelected tag on the grid starts at 0; restartE writes the same value.
        boardGrid.setTag(R.id.sthSelected, 0);
        // Tags record which piece letter each square button shows, uppercase for White and
        // lowercase for Black. These are the same letters refreshBoard writes, and they set the
        // starting back ranks before any refresh has run.
        getView().findViewById(R.id.btnA1).setTag(R.id.piece, "R");
        getView().findViewById(R.id.btnB1).setTag(R.id.piece, "N");
        getView().findViewById(R.id.btnC1).setTag(R.id.piece, "B");
        getView().findViewById(R.id.btnD1).setTag(R.id.piece, "Q");
        getView().findViewById(R.id.btnE1).setTag(R.id.piece, "K");
        getView().findViewById(R.id.btnF1).setTag(R.id.piece, "B");
        getView().findViewById(R.id.btnG1).setTag(R.id.piece, "N");
        getView().findViewById(R.id.btnH1).setTag(R.id.piece, "R");
        getView().findViewById(R.id.btnA8).setTag(R.id.piece, "r");
        getView().findViewById(R.id.btnB8).setTag(R.id.piece, "n");
        getView().findViewById(R.id.btnC8).setTag(R.id.piece, "b");
        getView().findViewById(R.id.btnD8).setTag(R.id.piece, "q");
        getView().findViewById(R.id.btnE8).setTag(R.id.piece, "k");
        getView().findViewById(R.id.btnF8).setTag(R.id.piece, "b");
        getView().findViewById(R.id.btnG8).setTag(R.id.piece, "n");
        getView().findViewById(R.id.btnH8).setTag(R.id.piece, "r");

        // Child indexes 1, 9, 17 up to 57 (i * 8 + 1) are tagged as White pawns, and in the next
        // loop 6, 14 up to 62 (i * 8 + 6) as Black pawns. Within each group of eight consecutive
        // children, the pawn squares therefore sit at offsets 1 and 6.
        for (int i = 0; i < 8; i++) {
            ImageButton square = (ImageButton) boardGrid.getChildAt(i * 8 + 1);
            square.setTag(R.id.piece, "P");
        }

        for (int i = 0; i < 8; i++) {
            ImageButton square = (ImageButton) boardGrid.getChildAt(i * 8 + 6);
            square.setTag(R.id.piece, "p");
        }

        // Initialize and fill opening list
        showOpenings(buildOpenings());

    }


    //----------------------------------------------------------------------
    //                    Display and current chess opening
    //----------------------------------------------------------------------


    // Show list of openings in chess position to the user
    public void showOpenings(ArrayList<Opening> openings) {

        // Create an openings adapter
        OpeningListAdapter openingListAdapter = new OpeningListAdapter(getActivity(), R.layout.adapter_view_layout_explorer, openings);
        // Replaces any previous adapter. The click listener is installed again on every call and
        // reads items through the adapter, so it works with the database list and the built-in
        // list alike.
        openingList.setAdapter(openingListAdapter);

        // Set listener for when an item in the list is pressed
        openingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Opens a dialog for the tapped opening that shows its name and move text, with OK to
            // close it and COPY to copy the moves.
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // getFen holds move text, not a position: the built-in list stores the PGN string
                // there, and OpeningLoadTask stores Arrays.toString of the split moves. Removing
                // commas and brackets turns "[1., e4, e5]" back into "1. e4 e5" and leaves "1. b4"
                // unchanged.
                String currentOpeningPGN = ((Opening)parent.getItemAtPosition(position)).getFen();
                currentOpeningPGN = currentOpeningPGN.replace(",","");
                currentOpeningPGN = currentOpeningPGN.replace("[","");
                currentOpeningPGN = currentOpeningPGN.replace("]","");
                // Copied into a final local so the COPY listener, which runs later, can capture
                // it.
                final String finalPGN = currentOpeningPGN;

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                // COPY shows a short toast and then places the cleaned move text on the system
                // clipboard under the label PGN.
                builder.setNegativeButton("COPY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getContext(), "Copied to clipboard!", Toast.LENGTH_SHORT).show();
                        ClipboardManager copyBoard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData text = ClipData.newPlainText("PGN", finalPGN);
                        copyBoard.setPrimaryClip(text);
                    }
                });

                // The dialog is created first and its custom layout is attached with setView
                // before show, so the layout is part of the displayed dialog.
                final android.support.v7.app.AlertDialog dialog = builder.create();

                //Inflate the custom layout
                View customHelpView = getActivity().getLayoutInflater().inflate(R.layout.opening_info_e, parent, false);

                // Get references to TextViews from custom layout
                TextView openingInfoName = (TextView) customHelpView.findViewById(R.id.openingInfoNameE);
                TextView openingInfoPGN = (TextView) customHelpView.findViewById(R.id.openingInfoPGNE);

                // Set text to the TextView
                openingInfoName.setText(((Opening)parent.getItemAtPosition(position)).getName());
                openingInfoPGN.setText(finalPGN);

                // Set the custom layout for the dialog box
                dialog.setView(customHelpView);
                dialog.show();

                // Buttons are styled only after show() because AlertDialog.getButton returns null
                // until the dialog has been shown.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.myMagenta));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(20);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.myMagenta));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20);

            }
        });

    }



    //----------------------------------------------------------------------
    //                               Board view
    //----------------------------------------------------------------------


    // Refresh the board after move has been made
    public void refreshBoard() {

        // Loop to iterate through each square of the 8x8 board
        for (int i = 0; i < 64; i++) {

            // When flipped, grid child i shows board square 63 - i, which turns the board half a
            // turn; otherwise child i shows square i.
            Piece occupyingPiece;
            if (flipped) {
                occupyingPiece  = boardState.game.getPiece(boardState.toSquare(63 - i));
            } else {
                occupyingPiece  = boardState.game.getPiece(boardState.toSquare(i));
            }
            ImageButton chessSquare = (ImageButton) boardGrid.getChildAt(i);
            // The image is cleared first, so a square whose piece name matches none of the cases
            // below ends up blank.
            chessSquare.setImageResource(android.R.color.transparent);

            // Get current square of chessboard and reset colors
            if (boardState.toSquare(boardGrid.indexOfChild(chessSquare)).isLightSquare()) {
                chessSquare.setBackgroundColor(lightColor);
            } else {
                chessSquare.setBackgroundColor(darkColor);
                chessSquare.setBackgroundColor(darkColor);
            }

            // Set drawable resource for pieces
            switch (occupyingPiece.toString()) {
                // Matches on the piece enum's string name. Each case sets the drawable and
                // rewrites the piece tag with the letters used in onViewCreated and flipE, and any
                // other name, such as an empty square, leaves the tag as it was.
                case "WHITE_PAWN":
                    chessSquare.setImageResource(R.mipmap.white_pawn);
                    chessSquare.setTag(R.id.piece, "P");
                    break;
                case "WHITE_KNIGHT":
                    chessSquare.setImageResource(R.mipmap.white_knight);
                    chessSquare.setTag(R.id.piece, "N");
                    break;
                case "WHITE_BISHOP":
                    chessSquare.setImageResource(R.mipmap.white_bishop);
                    chessSquare.setTag(R.id.piece, "B");
                    break;
                case "WHITE_ROOK":
                    chessSquare.setImageResource(R.mipmap.white_rook);
                    chessSquare.setTag(R.id.piece, "R");
                    break;
                case "WHITE_QUEEN":
                    chessSquare.setImageResource(R.mipmap.white_queen);
                    chessSquare.setTag(R.id.piece, "Q");
                    break;
                case "WHITE_KING":
                    chessSquare.setImageResource(R.mipmap.white_king);
                    chessSquare.setTag(R.id.piece, "K");
                    break;
                case "BLACK_PAWN":
                    chessSquare.setImageResource(R.mipmap.black_pawn);
                    chessSquare.setTag(R.id.piece, "p");
                    break;
                case "BLACK_KNIGHT":
                    chessSquare.setImageResource(R.mipmap.black_knight);
                    chessSquare.setTag(R.id.piece, "n");
                    break;
                case "BLACK_BISHOP":
                    chessSquare.setImageResource(R.mipmap.black_bishop);
                    chessSquare.setTag(R.id.piece, "b");
                    break;
                case "BLACK_ROOK":
                    chessSquare.setImageResource(R.mipmap.black_rook);
                    chessSquare.setTag(R.id.piece, "r");
                    break;
                case "BLACK_QUEEN":
                    chessSquare.setImageResource(R.mipmap.black_queen);
                    chessSquare.setTag(R.id.piece, "q");
                    break;
                case "BLACK_KING":
                    chessSquare.setImageResource(R.mipmap.black_king);
                    chessSquare.setTag(R.id.piece, "k");
                    break;
            }
        }
    }


    //----------------------------------------------------------------------
    //                    Buttons and functionality
    //----------------------------------------------------------------------


    // Hide the soft keyboard when the page becomes visible
    @Override
    public void setUserVisibleHint(boolean boardEditting) {
        // The boolean is the visible-to-user flag, so the keyboard is only hidden when the page
        // becomes visible.
        super.setUserVisibleHint(boardEditting);

        if (boardEditting) {
            // Hides the keyboard for both the fragment's window token and the focused view's
            // token. A null activity, view or focus throws, and the empty catch ignores it.
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                View view = getActivity().getCurrentFocus();
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {

            }
        }

    }


    // Clear any formatting left by move evaluation
    public void clearEvaluation() {

        // Every step runs inside one try. Any exception is logged with tag xx and stops the
        // remaining steps.
        try {

            // The flag is cleared first, so showEvaluation will not start another task even if a
            // result is still delivered.
            evaluating = false;

            // Restores every square's normal color, which removes both the cyan best-move pair and
            // any legal-move highlights.
            for (int i = 0; i < 64; i++) {
                ImageButton chessSquare = (ImageButton) boardGrid.getChildAt(i);
                if (boardState.toSquare(boardGrid.indexOfChild(chessSquare)).isLightSquare()) {
                    chessSquare.setBackgroundColor(lightColor);
                } else {
                    chessSquare.setBackgroundColor(darkColor);
                }

                // Cancel the evaluation task
                if (evalTask != null) {
                    // A cancelled AsyncTask does not get onPostExecute, so no further
                    // showEvaluation runs for it.
                    evalTask.cancel(true);
                }

                // Stop the engine
                if (engine != null) {
                    engine.stop();
                }

                // Reset the evaluation button
                evalButton.setText(getResources().getString(R.string.eval));
                evalButton.setTextColor(lightColor);

            }

        } catch (Exception e) {
            Log.v("xx", ""+e);
        }

    }


    // Evaluate current position
    public void startEvaluation() {

        // A new task object is needed for each run because an AsyncTask instance can only be
        // executed once.
        try {
            evalTask = new EvalTask();
        } catch (Exception e) {

        }

        try {
            // The FEN is read here on the UI thread and passed to the task together with the
            // engine. The empty catch covers failures raised by execute itself.
            evalTask.execute(engine, boardState.game.getFen());
        } catch (Exception e) {

        }

    }


    // Build openings to load mannually
    public ArrayList<Opening> buildOpenings () {

        // Builds the fixed list of eighteen single first moves shown for the starting position.
        // Each entry's fen field is set to its own PGN text because the list dialog reads and
        // copies that field, while the position field holds the FEN after the move.
        ArrayList<Opening> openings = new ArrayList<>();

        Opening polishOpening = new Opening();
        polishOpening.setName("A00 Polish (Sokolsky) opening");
        polishOpening.setPgn("1. b4");
        polishOpening.setFen(polishOpening.getPgn());
        // The en passant target b3 is recorded because b4 is a two-square pawn push; single pushes
        // such as 1. g3 put a dash there.
        polishOpening.setPosition("rnbqkbnr/pppppppp/8/8/1P6/8/P1PPPPPP/RNBQKBNR b KQkq b3 0 1");
        openings.add(polishOpening);

        Opening afBenko = new Opening();
        afBenko.setName("A00 Benko's opening");
        afBenko.setPgn("1. g3");
        afBenko.setFen(afBenko.getPgn());
        afBenko.setPosition("rnbqkbnr/pppppppp/8/8/8/6P1/PPPPPP1P/RNBQKBNR b KQkq - 0 1");
        openings.add(afBenko);

        Opening afGrob = new Opening();
        afGrob.setName("A00 Grob's attack");
        afGrob.setPgn("1. g4");
        afGrob.setFen(afGrob.getPgn());
        afGrob.setPosition("rnbqkbnr/pppppppp/8/8/6P1/8/PPPPPP1P/RNBQKBNR b KQkq g3 0 1");
        openings.add(afGrob);

        Opening afMead = new Opening();
        afMead.setName("A00 Clemenz (Mead's, Basman's or de Klerk's) opening");
        afMead.setPgn("1. h3");
        afMead.setFen(afMead.getPgn());
        afMead.setPosition("rnbqkbnr/pppppppp/8/8/8/7P/PPPPPPP1/RNBQKBNR b KQkq - 0 1");
        openings.add(afMead);

        Opening afAmar = new Opening();
        afAmar.setName("A00 Amar (Paris) opening");
        afAmar.setPgn("1. Nh3");
        afAmar.setFen(afAmar.getPgn());
        // The halfmove clock reads 1 after a knight move, while pawn moves such as 1. b4 reset it
        // to 0.
        afAmar.setPosition("rnbqkbnr/pppppppp/8/8/8/7N/PPPPPPPP/RNBQKB1R b KQkq - 1 1");
        openings.add(afAmar);

        Opening afDunst = new Opening();
        afDunst.setName("A00 Dunst (Sleipner, Heinrichsen) opening");
        afDunst.setPgn("1. Nc3");
        afDunst.setFen(afDunst.getPgn());
        afDunst.setPosition("rnbqkbnr/pppppppp/8/8/8/2N5/PPPPPPPP/R1BQKBNR b KQkq - 1 1");
        openings.add(afDunst);

        Opening afArs = new Opening();
        afArs.setName("A00 Anderssen's opening");
        afArs.setPgn("1. a3");
        afArs.setFen(afArs.getPgn());
        afArs.setPosition("rnbqkbnr/pppppppp/8/8/8/P7/1PPPPPPP/RNBQKBNR b KQkq - 0 1");
        openings.add(afArs);

        Opening afAas = new Opening();
        afAas.setName("A00 Ware (Meadow Hay) opening");
        afAas.setPgn("1. a4");
        afAas.setFen(afAas.getPgn());
        afAas.setPosition("rnbqkbnr/pppppppp/8/8/P7/8/1PPPPPPP/RNBQKBNR b KQkq a3 0 1");
        openings.add(afAas);

        Opening afAar = new Opening();
        afAar.setName("A00 Saragossa opening");
        afAar.setPgn("1. c3");
        afAar.setFen(afAar.getPgn());
        afAar.setPosition("rnbqkbnr/pppppppp/8/8/8/2P5/PP1PPPPP/RNBQKBNR b KQkq - 0 1");
        openings.add(afAar);

        Opening afAaq = new Opening();
        afAaq.setName("A00 Mieses opening");
        afAaq.setPgn("1. d3");
        afAaq.setFen(afAaq.getPgn());
        afAaq.setPosition("rnbqkbnr/pppppppp/8/8/8/3P4/PPP1PPPP/RNBQKBNR b KQkq - 0 1");
        openings.add(afAaq);

        Opening afAap = new Opening();
        afAap.setName("A00 Van't Kruijs opening");
        afAap.setPgn("1. e3");
        afAap.setFen(afAap.getPgn());
        afAap.setPosition("rnbqkbnr/pppppppp/8/8/8/4P3/PPPP1PPP/RNBQKBNR b KQkq - 0 1");
        openings.add(afAap);

        Opening afAao = new Opening();
        afAao.setName("A00 Gedult's opening");
        afAao.setPgn("1. f3");
        afAao.setFen(afAao.getPgn());
        afAao.setPosition("rnbqkbnr/pppppppp/8/8/8/5P2/PPPPP1PP/RNBQKBNR b KQkq - 0 1");
        openings.add(afAao);

        Opening afAan = new Opening();
        afAan.setName("A00 Anti-Borg (Desprez) opening");
        afAan.setPgn("1. h4");
        afAan.setFen(afAan.getPgn());
        afAan.setPosition("rnbqkbnr/pppppppp/8/8/7P/8/PPPPPPP1/RNBQKBNR b KQkq h3 0 1");
        openings.add(afAan);

        Opening afAcp = new Opening();
        afAcp.setName("A01 Nimzovitch-Larsen attack");
        afAcp.setPgn("1. b3");
        afAcp.setFen(afAcp.getPgn());
        afAcp.setPosition("rnbqkbnr/pppppppp/8/8/8/1P6/P1PPPPPP/RNBQKBNR b KQkq - 0 1");
        openings.add(afAcp);

        Opening birdsOpening = new Opening();
        birdsOpening.setName("A02 Bird's opening");
        birdsOpening.setPgn("1. f4");
        birdsOpening.setFen(birdsOpening.getPgn());
        birdsOpening.setPosition("rnbqkbnr/pppppppp/8/8/5P2/8/PPPPP1PP/RNBQKBNR b KQkq f3 0 1");
        openings.add(birdsOpening);

        Opening englishOpening = new Opening();
        englishOpening.setName("A10 English: Opening");
        englishOpening.setPgn("1. c4");
        englishOpening.setFen(englishOpening.getPgn());
        englishOpening.setPosition("rnbqkbnr/pppppppp/8/8/2P5/8/PP1PPPPP/RNBQKBNR b KQkq c3 0 1");
        openings.add(englishOpening);

        Opening queensPawn = new Opening();
        queensPawn.setName("A40 Queen's pawn");
        queensPawn.setPgn("1. d4");
        queensPawn.setFen(queensPawn.getPgn());
        queensPawn.setPosition("rnbqkbnr/pppppppp/8/8/3P4/8/PPP1PPPP/RNBQKBNR b KQkq d3 0 1");
        openings.add(queensPawn);

        Opening kingsPawn = new Opening();
        kingsPawn.setName("B00 King's pawn opening");
        kingsPawn.setPgn("1. e4");
        kingsPawn.setFen(kingsPawn.getPgn());
        kingsPawn.setPosition("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
        openings.add(kingsPawn);

        return openings;
    }


    // Backwards move
    public void backE(){

        // Undoes only when the last move's position key differs from the game's current key. backE
        // itself leaves boardState.history alone, so forwardE can replay the undone move from it.
        if (!boardState.game.getLastMove().getPositionKey().equals(boardState.game.getPositionKey())) {

            // Make backwards move
            boardState.game.undoMove();

            // increase counter
            backSteps++;

            // Load openings in database
            loadOpenings();

            // Refresh board
            refreshBoard();
        }

    }


    // Evaluate initial position and go
    public void evalE() {

        // Toggles the evaluation session. One tap starts a repeating search with a fresh engine
        // and EvalStats; the next tap stops it and clears the highlights.
        if (!evaluating) {

            evaluating = true;

            moveHighlighter = new EvalStats();

            // A new Engine is built for each session from the shared engineOptions, and the stop
            // branch discards it.
            engine = new Engine(engineOptions);

            // Show evaluation begun and change color of TextView
            evalButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.engineButtonRunning));
            // The dots mark a running search; the stop branch puts the eval string back.
            evalButton.setText(". . .");

            // Begin evaluation in background
            startEvaluation();

        } else {

            // The engine is stopped before the task is cancelled. Any exception, for example when
            // a field is already null, is logged and the method goes on to reset the UI.
            try {
                engine.stop();
                evalTask.cancel(true);
                engine = null;
                evalTask = null;
            } catch (Exception e) {
                Log.v("xx", "explorer engine " + e);
            }

            evaluating = false;

            evalButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.chessboardSquare2));
            evalButton.setText(getResources().getString(R.string.eval));

            // Repaints all squares to their normal colors, removing the cyan pair left by
            // showEvaluation.
            for (int i = 0; i < boardGrid.getChildCount(); i++) {
                ImageButton chessSquare = (ImageButton) boardGrid.getChildAt(i);
                if (boardState.toSquare(boardGrid.indexOfChild(chessSquare)).isLightSquare()) {
                    chessSquare.setBackgroundColor(lightColor);
                } else {
                    chessSquare.setBackgroundColor(darkColor);
                }
            }

        }

    }


    // Flip board
    public void flipE() {

        // Any pending selection is dropped, so the next tap starts a fresh selection in the new
        // orientation. refreshBoard below also repaints the square colors, which clears the
        // legal-move highlights.
        boardState.pieceSelected = false;

        if (flipped) {

            flipped = false;

            // Unflipping restores the same starting tags as onViewCreated; refreshBoard then
            // rewrites the tag of every occupied square from the game.
            getView().findViewById(R.id.btnA1).setTag(R.id.piece, "R");
            getView().findViewById(R.id.btnB1).setTag(R.id.piece, "N");
            getView().findViewById(R.id.btnC1).setTag(R.id.piece, "B");
            getView().findViewById(R.id.btnD1).setTag(R.id.piece, "Q");
            getView().findViewById(R.id.btnE1).setTag(R.id.piece, "K");
            getView().findViewById(R.id.btnF1).setTag(R.id.piece, "B");
            getView().findViewById(R.id.btnG1).setTag(R.id.piece, "N");
            getView().findViewById(R.id.btnH1).setTag(R.id.piece, "R");
            getView().findViewById(R.id.btnA8).setTag(R.id.piece, "r");
            getView().findViewById(R.id.btnB8).setTag(R.id.piece, "n");
            getView().findViewById(R.id.btnC8).setTag(R.id.piece, "b");
            getView().findViewById(R.id.btnD8).setTag(R.id.piece, "q");
            getView().findViewById(R.id.btnE8).setTag(R.id.piece, "k");
            getView().findViewById(R.id.btnF8).setTag(R.id.piece, "b");
            getView().findViewById(R.id.btnG8).setTag(R.id.piece, "n");
            getView().findViewById(R.id.btnH8).setTag(R.id.piece, "r");

            for (int i = 0; i < 8; i++) {
                ImageButton square = (ImageButton) boardGrid.getChildAt(i * 8 + 1);
                square.setTag(R.id.piece, "P");
            }

            for (int i = 0; i < 8; i++) {
                ImageButton square = (ImageButton) boardGrid.getChildAt(i * 8 + 6);
                square.setTag(R.id.piece, "p");
            }

            refreshBoard();

        } else {

            flipped = true;

            // Flipping swaps the case of every starting tag, so the buttons holding the White back
            // rank and pawns in the normal layout are tagged as Black pieces. This matches the
            // half turn that refreshBoard shows.
            getView().findViewById(R.id.btnA1).setTag(R.id.piece, "r");
            getView().findViewById(R.id.btnB1).setTag(R.id.piece, "n");
            getView().findViewById(R.id.btnC1).setTag(R.id.piece, "b");
            getView().findViewById(R.id.btnD1).setTag(R.id.piece, "q");
            getView().findViewById(R.id.btnE1).setTag(R.id.piece, "k");
            getView().findViewById(R.id.btnF1).setTag(R.id.piece, "b");
            getView().findViewById(R.id.btnG1).setTag(R.id.piece, "n");
            getView().findViewById(R.id.btnH1).setTag(R.id.piece, "r");
            getView().findViewById(R.id.btnA8).setTag(R.id.piece, "R");
            getView().findViewById(R.id.btnB8).setTag(R.id.piece, "N");
            getView().findViewById(R.id.btnC8).setTag(R.id.piece, "B");
            getView().findViewById(R.id.btnD8).setTag(R.id.piece, "Q");
            getView().findViewById(R.id.btnE8).setTag(R.id.piece, "K");
            getView().findViewById(R.id.btnF8).setTag(R.id.piece, "B");
            getView().findViewById(R.id.btnG8).setTag(R.id.piece, "N");
            getView().findViewById(R.id.btnH8).setTag(R.id.piece, "R");

            for (int i = 0; i < 8; i++) {
                ImageButton square = (ImageButton) boardGrid.getChildAt(i * 8 + 1);
                square.setTag(R.id.piece, "p");
            }

            for (int i = 0; i < 8; i++) {
                ImageButton square = (ImageButton) boardGrid.getChildAt(i * 8 + 6);
                square.setTag(R.id.piece, "P");
            }

            refreshBoard();
        }

    }


    // Forward move
    public void forwardE() {

        // Replays only while undone moves remain. Example: with five stored moves, backSteps 2 and
        // forwardSteps 0, the move at index 5 - 2 + 0 = 3 is replayed and forwardSteps becomes 1.
        // The next call replays index 4, after which backSteps equals forwardSteps and the method
        // does nothing.
        if (backSteps != forwardSteps) {

                // An index out of range or a failing doMove is swallowed by the empty catch, which
                // leaves the counters unchanged.
                try {
                // Make forward move
                boardState.game.doMove(boardState.history.get(boardState.history.size()-backSteps+forwardSteps));

                // Increase counter
                forwardSteps++;

                loadOpenings();

                // Refresh board
                refreshBoard();
            } catch (Exception e) {

            }
        }

    }


    // Restart game
    public void restartE() {

        // Create a board and gamestate
        boardState = new ChessBoard(getContext());
        // A new ChessBoard replaces the old one together with its history. The flipped orientation
        // is kept and applied to the tags below.
        boardState.reset();

        // Create a new move highlighter
        moveHighlighter = new EvalStats();

        // Not evaluating
        evaluating = false;

        // Set navigation steps to 0
        backSteps = 0;
        forwardSteps = 0;

        // Flag to know if the branch has changed
        branchChanged = 0;

        // Reference the board to an object
        boardGrid = (GridLayout)getView().findViewById(R.id.glChessboard);
        boardGrid.setTag(R.id.sthSelected, 0);

        // Engine and task are stopped as in evalE. Any failure, including null fields when no
        // evaluation ran, is ignored.
        try {
            engine.stop();
            evalTask.cancel(true);
            engine = null;
            evalTask = null;
        } catch (Exception e) {

        }

        evaluating = false;

        evalButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.chessboardSquare2));
        evalButton.setText(getResources().getString(R.string.eval));

        // Repaints every square to its normal color, clearing both engine and legal-move
        // highlights.
        for (int i = 0; i < boardGrid.getChildCount(); i++) {
            ImageButton chessSquare = (ImageButton) boardGrid.getChildAt(i);
            if (boardState.toSquare(boardGrid.indexOfChild(chessSquare)).isLightSquare()) {
                chessSquare.setBackgroundColor(lightColor);
            } else {
                chessSquare.setBackgroundColor(darkColor);
            }
        }

        if (flipped) {

            getView().findViewById(R.id.btnA1).setTag(R.id.piece, "r");
            getView().findViewById(R.id.btnB1).setTag(R.id.piece, "n");
            getView().findViewById(R.id.btnC1).setTag(R.id.piece, "b");
            getView().findViewById(R.id.btnD1).setTag(R.id.piece, "q");
            getView().findViewById(R.id.btnE1).setTag(R.id.piece, "k");
            getView().findViewById(R.id.btnF1).setTag(R.id.piece, "b");
            getView().findViewById(R.id.btnG1).setTag(R.id.piece, "n");
            getView().findViewById(R.id.btnH1).setTag(R.id.piece, "r");
            getView().findViewById(R.id.btnA8).setTag(R.id.piece, "R");
            getView().findViewById(R.id.btnB8).setTag(R.id.piece, "N");
            getView().findViewById(R.id.btnC8).setTag(R.id.piece, "B");
            getView().findViewById(R.id.btnD8).setTag(R.id.piece, "Q");
            getView().findViewById(R.id.btnE8).setTag(R.id.piece, "K");
            getView().findViewById(R.id.btnF8).setTag(R.id.piece, "B");
            getView().findViewById(R.id.btnG8).setTag(R.id.piece, "N");
            getView().findViewById(R.id.btnH8).setTag(R.id.piece, "R");

            for (int i = 0; i < 8; i++) {
                ImageButton square = (ImageButton) boardGrid.getChildAt(i * 8 + 1);
                square.setTag(R.id.piece, "p");
            }

            for (int i = 0; i < 8; i++) {
                ImageButton square = (ImageButton) boardGrid.getChildAt(i * 8 + 6);
                square.setTag(R.id.piece, "P");
            }

            // The built-in list is shown directly, without a database query, because the board was
            // just reset to the starting position.
            showOpenings(buildOpenings());

            refreshBoard();

        } else {

            getView().findViewById(R.id.btnA1).setTag(R.id.piece, "R");
            getView().findViewById(R.id.btnB1).setTag(R.id.piece, "N");
            getView().findViewById(R.id.btnC1).setTag(R.id.piece, "B");
            getView().findViewById(R.id.btnD1).setTag(R.id.piece, "Q");
            getView().findViewById(R.id.btnE1).setTag(R.id.piece, "K");
            getView().findViewById(R.id.btnF1).setTag(R.id.piece, "B");
            getView().findViewById(R.id.btnG1).setTag(R.id.piece, "N");
            getView().findViewById(R.id.btnH1).setTag(R.id.piece, "R");
            getView().findViewById(R.id.btnA8).setTag(R.id.piece, "r");
            getView().findViewById(R.id.btnB8).setTag(R.id.piece, "n");
            getView().findViewById(R.id.btnC8).setTag(R.id.piece, "b");
            getView().findViewById(R.id.btnD8).setTag(R.id.piece, "q");
            getView().findViewById(R.id.btnE8).setTag(R.id.piece, "k");
            getView().findViewById(R.id.btnF8).setTag(R.id.piece, "b");
            getView().findViewById(R.id.btnG8).setTag(R.id.piece, "n");
            getView().findViewById(R.id.btnH8).setTag(R.id.piece, "r");

            for (int i = 0; i < 8; i++) {
                ImageButton square = (ImageButton) boardGrid.getChildAt(i * 8 + 1);
                square.setTag(R.id.piece, "P");
            }

            for (int i = 0; i < 8; i++) {
                ImageButton square = (ImageButton) boardGrid.getChildAt(i * 8 + 6);
                square.setTag(R.id.piece, "p");
            }

            showOpenings(buildOpenings());

            // Redraws from the new game, which also rewrites the tags of occupied squares.
            refreshBoard();
        }

    }



    //----------------------------------------------------------------------
    //                             Board Input
    //----------------------------------------------------------------------


    // An auxillary function for deciding what happens on square tap
    public void squareTappedE(View view) {

        // boardState.selectedSquare is in board coordinates, as stored by setSelectedSquare.
        // Grid indexes must be mirrored with 63 - i whenever the board is flipped.
        int startSquare = boardState.selectedSquare;

        if (flipped) {
            startSquare = 63 - startSquare;
        }

        // boardState.pieceSelected is set when the player taps a piece of the side to move, and
        // it is toggled off after a move or a cancelled selection.
        if (boardState.pieceSelected) {

            // The tapped button is looked up by id to find its child index in the grid.
            int squareId = view.getId();
            ImageButton endSquare = (ImageButton) getView().findViewById(squareId);
            int endSquareIndex = boardGrid.indexOfChild(endSquare);

            // startSquare was already mirrored at the top of the method, so mirroring it again
            // returns it to board coordinates, while endSquareIndex goes from grid to board
            // coordinates. From here on both are board indexes.
            if (flipped) {
                startSquare = 63 - startSquare;
                endSquareIndex = 63 - endSquareIndex;
            }

            // A plain legal move is tried first; a move that is only legal with a promotion piece
            // falls through to the next branch.
            if (boardState.isLegalMove(startSquare, endSquareIndex)) {

                boardState.makeMove(startSquare, endSquareIndex);

                // Treats the last history entry as the move just made and compares it with the
                // entry at the position being played from. Example: with five moves stored,
                // backSteps 2 and forwardSteps 0, the new move lands at index 5 and branchCheck is
                // 3. If entries 3 and 5 differ, the loop removes indexes 4 and 3, leaving 0, 1, 2
                // and the new move at index 3.
                int currentMove = boardState.history.size()-1;
                int branchCheck = currentMove-backSteps+forwardSteps;
                // An index outside the list throws, and the empty catch leaves the counters and
                // branchChanged as they were.
                try {
                    if (boardState.history.size() > 1 && !boardState.history.get(branchCheck).equals(boardState.history.get(currentMove))) {
                        branchChanged = 1;
                        // Every move kept below is played, so nothing is left to step forward to.
                        forwardSteps = backSteps;
                        for (int j = currentMove - 1; j > branchCheck - 1; j--) {
                            boardState.history.remove(j);
                        }
                    } else {
                        branchChanged = 0;
                    }
                } catch (Exception e) {}

                // Deselects, records the new FEN, redraws the board and then queries the openings
                // for the new position.
                boardState.toggleSelection();
                moveLog.add(boardState.game.getFen(false));
                refreshBoard();
                loadOpenings();
            } else if (boardState.isLegalMove(startSquare, endSquareIndex, Piece.WHITE_QUEEN) ||
                    boardState.isLegalMove(startSquare, endSquareIndex, Piece.BLACK_QUEEN)) {

                // Create a dialog builder
                android.support.v7.app.AlertDialog.Builder promotionMenuBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());

                // Provide title of the dialog
                promotionMenuBuilder.setTitle("Promote to..");

                // Get ready to show the dialog
                final android.support.v7.app.AlertDialog dialog = promotionMenuBuilder.create();

                //Inflate the custom layout
                View promotionLayout = getActivity().getLayoutInflater().inflate(R.layout.promotion_menu, null);

                // Get references to TextViews from custom layout
                TextView promoteQueen = (TextView) promotionLayout.findViewById(R.id.tvPromoteQueen);
                // This branch is entered when the move is legal with a queen of either color,
                // which marks a promotion. The dialog lists the four pieces a pawn can become.
                TextView promoteRook = (TextView) promotionLayout.findViewById(R.id.tvPromoteRook);
                TextView promoteBishop = (TextView) promotionLayout.findViewById(R.id.tvPromoteBishop);
                TextView promoteKnight = (TextView) promotionLayout.findViewById(R.id.tvPromoteKnight);

                // Set on-click listener for possible promotions using anonymous class instances
                final int finalStartSquare = startSquare;
                // The squares are copied into finals so the four listeners, which run later when
                // an option is tapped, capture the board indexes computed above.
                final int finalEndSquareIndex = endSquareIndex;

                // Each option looks up the side to move when it is tapped and passes the piece of
                // that color, then closes the dialog, redraws and clears the selection.
                promoteQueen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (boardState.game.getTurn().equals(Side.WHITE)) {
                            boardState.makeMove(finalStartSquare, finalEndSquareIndex, Piece.WHITE_QUEEN);
                        } else {
                            boardState.makeMove(finalStartSquare, finalEndSquareIndex, Piece.BLACK_QUEEN);
                        }

                        // Dismiss dialog
                        dialog.dismiss();

                        // Refresh board
                        refreshBoard();

                        // Reset the selection state
                        boardState.toggleSelection();


                    }
                });

                // The rook, bishop and knight options repeat the queen handler with their own
                // pieces.
                promoteRook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (boardState.game.getTurn().equals(Side.WHITE)) {
                            boardState.makeMove(finalStartSquare, finalEndSquareIndex, Piece.WHITE_ROOK);
                        } else {
                            boardState.makeMove(finalStartSquare, finalEndSquareIndex, Piece.BLACK_ROOK);
                        }

                        // Dismiss dialog
                        dialog.dismiss();

                        // Refresh board
                        refreshBoard();

                        // Reset the selection state
                        boardState.toggleSelection();


                    }
                });

                promoteBishop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (boardState.game.getTurn().equals(Side.WHITE)) {
                            boardState.makeMove(finalStartSquare, finalEndSquareIndex, Piece.WHITE_BISHOP);
                        } else {
                            boardState.makeMove(finalStartSquare, finalEndSquareIndex, Piece.BLACK_BISHOP);
                        }

                        // Dismiss dialog
                        dialog.dismiss();

                        // Refresh board
                        refreshBoard();

                        // Reset the selection state
                        boardState.toggleSelection();


                    }
                });

                promoteKnight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (boardState.game.getTurn().equals(Side.WHITE)) {
                            boardState.makeMove(finalStartSquare, finalEndSquareIndex, Piece.WHITE_KNIGHT);
                        } else {
                            boardState.makeMove(finalStartSquare, finalEndSquareIndex, Piece.BLACK_KNIGHT);
                        }

                        // Dismiss dialog
                        dialog.dismiss();

                        // Refresh board
                        refreshBoard();

                        // Reset the selection state
                        boardState.toggleSelection();


                    }
                });

                // Set the custom layout for the dialog box
                dialog.setView(promotionLayout);

                // Show the dialog
                dialog.show();

            } else {

                // Tapping another piece of the same side switches the selection: colors are reset,
                // the tapped square becomes the new start, and its legal targets are highlighted.
                if (boardState.game.getPiece(boardState.toSquare(startSquare)).getSide().equals(boardState.game.getPiece(boardState.toSquare(endSquareIndex)).getSide()) && startSquare != endSquareIndex) {

                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            ImageButton chessSquare = (ImageButton) boardGrid.getChildAt(i * 8 + j);

                            // Reset colors
                            if (boardState.toSquare(boardGrid.indexOfChild(chessSquare)).isLightSquare()) {
                                chessSquare.setBackgroundColor(lightColor);
                            } else {
                                chessSquare.setBackgroundColor(darkColor);
                            }
                        }
                    }

                    // The new start is the tapped button's child index, mirrored to a board index
                    // when flipped.
                    int  endSquareId = view.getId();
                    ImageButton square1 = (ImageButton) getView().findViewById(endSquareId);

                    if (flipped) {
                        startSquare = 63 - boardGrid.indexOfChild(square1);
                    } else {
                        startSquare = boardGrid.indexOfChild(square1);
                    }


                    // Legal moves are board indexes. Each one is read through its string form, so
                    // every element must print as a whole number, and is mirrored back to a grid
                    // index when flipped before its square is painted.
                    ArrayList legalMoves = boardState.getLegalMoves(startSquare);

                    for (int i = 0; i < legalMoves.size(); i++) {
                        int legalMove;
                        if (flipped) {
                            legalMove = 63-Integer.valueOf(String.valueOf(legalMoves.get(i))).intValue();
                        } else {
                            legalMove = Integer.valueOf(String.valueOf(legalMoves.get(i))).intValue();
                        }

                        ImageButton chessSquare = (ImageButton) boardGrid.getChildAt(legalMove);
                        chessSquare.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.legalMoves));

                    }

                    // Stored in board coordinates, which the mirroring at the top of the method
                    // depends on.
                    boardState.setSelectedSquare(startSquare);

                } else if (!boardState.game.getPiece(boardState.toSquare(startSquare)).getSide().equals(boardState.game.getPiece(boardState.toSquare(endSquareIndex)).getSide())) {

                    // Reached when the tapped square holds a piece of a different side from the
                    // selected one and the move was not legal. Highlights are cleared and the
                    // selection is cancelled.
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            ImageButton chessSquare = (ImageButton) boardGrid.getChildAt(i * 8 + j);

                            // Reset colors
                            if (boardState.toSquare(boardGrid.indexOfChild(chessSquare)).isLightSquare()) {
                                chessSquare.setBackgroundColor(lightColor);
                            } else {
                                chessSquare.setBackgroundColor(darkColor);
                            }
                        }
                    }

                    boardState.toggleSelection();

                } else if (startSquare == endSquareIndex) {
                    // Tapping the selected square again also clears the highlights and deselects.
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 8; j++) {
                            ImageButton chessSquare = (ImageButton) boardGrid.getChildAt(i * 8 + j);

                            // Reset colors
                            if (boardState.toSquare(boardGrid.indexOfChild(chessSquare)).isLightSquare()) {
                                chessSquare.setBackgroundColor(lightColor);
                            } else {
                                chessSquare.setBackgroundColor(darkColor);
                            }
                        }
                    }

                    boardState.toggleSelection();
                }

            }

        } else {

            // No piece is selected yet, so the tapped button's child index is converted to a board
            // index.
            int i = view.getId();
            ImageButton square1 = (ImageButton) getView().findViewById(i);

            int startSquareForPiece;

            if (flipped) {
                startSquareForPiece = 63 - boardGrid.indexOfChild(square1);
            } else {
                startSquareForPiece = boardGrid.indexOfChild(square1);
            }

            // Selection only turns on when the tapped piece belongs to the side to move; any other
            // tap just clears the colors below.
            if (boardState.game.getTurn().equals(boardState.game.getPiece(boardState.toSquare(startSquareForPiece)).getSide())) {
                boardState.toggleSelection();
            }

            // Colors are reset on every first tap, clearing highlights left from a previous
            // selection or from the engine.
            for (int j = 0; j < 8; j++) {
                for (int k = 0; k < 8; k++) {
                    ImageButton chessSquare = (ImageButton) boardGrid.getChildAt(j * 8 + k);

                    // Reset colors
                    if (boardState.toSquare(boardGrid.indexOfChild(chessSquare)).isLightSquare()) {
                        chessSquare.setBackgroundColor(lightColor);
                    } else {
                        chessSquare.setBackgroundColor(darkColor);
                    }
                }
            }


            // Legal targets are painted only after a successful selection, and setSelectedSquare
            // stores the board index that the next tap starts from.
            if (boardState.pieceSelected) {

                ArrayList legalMoves = boardState.getLegalMoves(startSquareForPiece);

                for (int j = 0; j < legalMoves.size(); j++) {
                    int legalMove;
                    if (flipped) {
                        legalMove = 63-Integer.valueOf(String.valueOf(legalMoves.get(j))).intValue();
                    } else {
                        legalMove = Integer.valueOf(String.valueOf(legalMoves.get(j))).intValue();
                    }

                    ImageButton chessSquare = (ImageButton) boardGrid.getChildAt(legalMove);
                    chessSquare.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.legalMoves));

                }

                boardState.setSelectedSquare(startSquareForPiece);

            }
        }

    }


    //----------------------------------------------------------------------
    //                             OPENING DATABASE
    //----------------------------------------------------------------------


    public class OpeningLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on a worker thread and reads the board and resources from there. Its results are
         * left in the fragment fields openings, openingTitle and openingName for applyOpenings to
         * use.
         */
        @Override
        public Void doInBackground(Void... arg0) {

            // Background priority raised by one more-favorable step.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

            // Set default opening title
            openingTitle = getResources().getString(R.string.current_opening);

            // Create new opening datbase
            DataAdapter openingDatabase = new DataAdapter(getActivity().getApplicationContext());
            // The database object is created, prepared and opened again on every run of the task.
            openingDatabase.createDataBase();
            openingDatabase.open();

            // Get data on openings from database according to the current position
            Cursor cursor = openingDatabase.searchFen(boardState.game.getFen(false));

            openingDatabase.close();

            // Store new opening found in array
            openings = new ArrayList<>();
            // Half of the game's move number is used as the full-move index into the PGN tokens,
            // which come in groups of three: number, White move, Black move. For "1. e4 e5 2. Nf3"
            // with moveNumber 1, Black to move reads token (1 - 1) * 3 + 2 = 2 and shows " 1.
            // ..e5"; White to move reads token 1 * 3 + 1 = 4 and shows " 2. Nf3".
            int moveNumber = boardState.game.getMoveNumber() / 2;

            // A null cursor leaves openings empty, so applyOpenings falls back to the built-in
            // list or to an empty list.
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    do {

                        // Get opening name from database
                        openingName = cursor.getString(cursor.getColumnIndex("Name"));

                        // Get move sequence in SAN from database
                        String pgnMoves = cursor.getString(cursor.getColumnIndex("PGN"));
                        // Moves are split on single spaces, so each move number and each move
                        // becomes a token of its own.
                        String[] splitMoves = pgnMoves.split(" ");
                        pgnText = Arrays.toString(splitMoves);

                        // Lines with fewer than three tokens hold at most one move and are
                        // skipped.
                        if (splitMoves.length > 2) {

                            try {
                                Opening opening = new Opening();
                                opening.setName(openingName);
                                // The joined token array goes into the fen field, which the list
                                // dialog later strips of brackets and commas to show and copy.
                                opening.setFen(Arrays.toString(splitMoves));

                                // The side to move decides which move is shown: Black's reply
                                // within the current move number, or White's move in the next one.
                                if (boardState.game.getTurn().equals(Side.BLACK)) {
                                    opening.setPgn(" " + moveNumber + ". .." + splitMoves[(moveNumber - 1) * 3 + 2]);
                                } else {
                                    opening.setPgn(" " + (moveNumber + 1) + ". " + splitMoves[((moveNumber + 1) - 1) * 3 + 1]);
                                }

                                openings.add(opening);
                            } catch (Exception e){
                                // When the line has no token at the needed index, it ends at or
                                // before this position and the array access throws. This opening's
                                // name then becomes the header title instead of a list entry, and
                                // if several lines end here, the last one read wins.
                                openingTitle = getResources().getString(R.string.current_opening) + " " + openingName;
                            }
                        }

                    }
                    while (cursor.moveToNext());
                }

                // The cursor is closed once every row has been read.
                cursor.close();
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. The header only changes when a finished line
         * has set a title.
         */
        protected void applyOpenings(Void _params) {

            if (!openingTitle.equals(getResources().getString(R.string.current_opening))) {
                headerText.setText(openingTitle);
            }

            // A non-empty result replaces the list. Otherwise the built-in first moves appear only
            // at the exact starting FEN, and any other position shows an empty list.
            if (openings.size() != 0) {
                showOpenings(openings);
            } else {

                if(boardState.game.getFen().equals(startFen)) {
                    showOpenings(buildOpenings());
                } else {

                    // Set adapter to null
                    openingList.setAdapter(null);
                }
            }
        }

        /**
         * Not called for a cancelled task, so a cancelled load leaves the list untouched.
         */
        @Override
        protected void onPostExecute(Void _params) {
            applyOpenings(_params);
        }

    }


    //----------------------------------------------------------------------
    //                             EVALUATION
    //----------------------------------------------------------------------

    public class EvalTask extends AsyncTask<Object, Void, Long> {

        /**
         * Holds the score read after the last search, which doInBackground returns.
         */
        Long integerPositionValue;

        /**
         * Runs the search on a worker thread with the engine and FEN passed from the UI thread;
         * params must be an Engine followed by a String.
         */
        @Override
        public Long doInBackground(Object... params) {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

            // Retreive parameters
            Engine localEngine = (Engine) params[0];
            // The FEN is taken on the UI thread, since moves may change the game while this runs
            String fen = (String) params[1];

            // Create and initialize search limits
            SearchLimits optimalLimits = new SearchLimits();
            // Each search gets a move-time limit of 1000, and the evaluation loop runs one such
            // search per task.
            optimalLimits.setMoveTime(1000);

            // Evaluate current position
            localEngine.search(optimalLimits, fen);
            // The score is read after search returns. showEvaluation reads the best move from the
            // fragment's engine field, which is the object passed in here unless the field has
            // been replaced since.
            integerPositionValue = localEngine.getEvaluation();

            return integerPositionValue;
        }

        /**
         * Runs on the UI thread when a search finishes. It restores the previous cyan pair, paints
         * the new best move, and then either starts the next task or winds down.
         */
        protected void showEvaluation(Long result) {

            // Reset the colors of the previously highlighted squares (if no piece is selected)
            if (!boardState.pieceSelected) {
                // Highlights are left alone while a piece is selected, so the legal-move colors
                // stay visible. On the first result lastStartSquare is still null, and the catch
                // ignores that.
                try {
                    if (boardState.toSquare(boardGrid.indexOfChild(lastStartSquare)).isLightSquare()) {
                        lastStartSquare.setBackgroundColor(lightColor);
                    } else {
                        lastStartSquare.setBackgroundColor(darkColor);
                    }

                    if (boardState.toSquare(boardGrid.indexOfChild(lastEndSquare)).isLightSquare()) {
                        lastEndSquare.setBackgroundColor(lightColor);
                    } else {
                        lastEndSquare.setBackgroundColor(darkColor);
                    }
                } catch (Exception e) {
                }
            }


            moveHighlighter.setPosition(boardState.game.getFen());

            // Get best move and highlight squares
            moveHighlighter.setBestMove(engine.getBestMove());

            try {
                // parseMove gives board indexes for the move's start and end squares at positions
                // 0 and 1; they are mirrored to grid indexes when flipped.
                ArrayList<Integer> chessSquares = boardState.parseMove(moveHighlighter.getBestMove());

                if (!boardState.pieceSelected) {
                    if (flipped) {
                        lastStartSquare = (ImageButton) boardGrid.getChildAt(63 - chessSquares.get(0));
                        lastStartSquare.setBackgroundColor(Color.CYAN);

                        lastEndSquare = (ImageButton) boardGrid.getChildAt(63 - chessSquares.get(1));
                        lastEndSquare.setBackgroundColor(Color.CYAN);
                    } else {
                        lastStartSquare = (ImageButton) boardGrid.getChildAt(chessSquares.get(0));
                        lastStartSquare.setBackgroundColor(Color.CYAN);

                        lastEndSquare = (ImageButton) boardGrid.getChildAt(chessSquares.get(1));
                        lastEndSquare.setBackgroundColor(Color.CYAN);
                    }
                }

            } catch (Exception e) {
            }

            // Cleared so the next result starts from an empty EvalStats.
            moveHighlighter.reset();

            // While evaluating stays true, each result starts the next task with a fresh FEN,
            // forming a loop that only ends when the flag is cleared. evalTask is replaced so
            // later cancel calls reach the task that is running.
            if (evaluating) {
                evalTask = new EvalTask();
                evalTask.execute(engine, boardState.game.getFen());
            } else {

                // Once evaluation has ended, the last pair is repainted by child-index parity,
                // even indexes dark and odd indexes light, and the button label returns to the
                // eval text.
                try {
                    if (boardGrid.indexOfChild(lastStartSquare) % 2 == 0) {
                        lastStartSquare.setBackgroundColor(darkColor);
                    } else {
                        lastStartSquare.setBackgroundColor(lightColor);
                    }

                    if (boardGrid.indexOfChild(lastEndSquare) % 2 == 0) {
                        lastEndSquare.setBackgroundColor(darkColor);
                    } else {
                        lastEndSquare.setBackgroundColor(lightColor);
                    }
                } catch (Exception e) {
                }

                evalButton.setText(getResources().getString(R.string.eval));

                // Cancel the task
                try {
                    evalTask.cancel(true);
                } catch (Exception e) {

                }


            }
        }

        /**
         * Not called for a cancelled task, so cancelling breaks the evaluation loop.
         */
        @Override
        protected void onPostExecute(Long result) {
            showEvaluation(result);
        }

    }


}
