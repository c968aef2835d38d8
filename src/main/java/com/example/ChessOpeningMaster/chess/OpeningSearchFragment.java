/*
 * Lets the user pick an opening by name, loads its stored line from the database and steps through
 * it on a 64-button grid, with an optional engine loop that highlights a suggested move.
 * searchOpeningS splits the line's FEN text into the positions list and calls showPosition, which
 * swaps the search layout for the explorer layout and draws the start position. forwardS, backS
 * and restartS then load entries of positions into eBoard.game and call redrawBoard. evalS toggles
 * evaluation: each EvalTask searches the current FEN in the background, and its updateEvaluation
 * colours the best move's two squares cyan, then starts another task while evalRunning stays true.
 * The navigation methods use eBoard without a null check, so showPosition must have run first.
 */
package com.example.ChessOpeningMaster.chess;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ChessOpeningMasterFree.R;
import com.example.ChessOpeningMaster.chess.engine.Piece;
import com.example.ChessOpeningMaster.chess.engine.EngineOptions;
import com.example.ChessOpeningMaster.chess.engine.EvalStats;
import com.example.ChessOpeningMaster.chess.engine.search.Engine;
import com.example.ChessOpeningMaster.chess.engine.search.SearchLimits;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds both the search layout and the explorer layout; showPosition and switchToSearchS decide
 * which one is visible.
 */
public class OpeningSearchFragment extends Fragment {

    ConstraintLayout eLayout;
    LinearLayout qLayout;
    ImageButton qButton;
    TextView tvOpeningName;
    TextView tvOpeningPGN;
    ImageButton eHintFrom, eHintTo;
    String openingName, openingPGN;

    /**
     * FEN strings of the chosen line in order, filled by searchOpeningS; entry k is shown when
     * eMoveIndex - eBackSteps equals k + 1.
     */
    ArrayList<String> positions;

    ChessBoard eBoard;
    GridLayout explorerGridLayout;
    /**
     * eMoveIndex counts forward steps and eBackSteps counts back steps; both only rise until a
     * reset, and their difference is how many stored positions have been reached, 0 meaning the
     * start position.
     */
    int eMoveIndex, eBackSteps;
    /**
     * True while the EvalTask chain should keep restarting itself; clearing it lets the current
     * round finish and stop.
     */
    boolean evalRunning;
    EvalStats evalStats;
    /**
     * Replaced with a new Engine each time evalS turns evaluation on and set to null when it turns
     * off, so other methods reach it behind null checks or try blocks.
     */
    Engine chessEngine = new Engine(new EngineOptions());
    SearchLimits searchLimits;
    EvalTask eval;
    Button eEval;
    /**
     * Square colours read in onViewCreated, used to restore squares after a cyan hint.
     */
    int dark, light;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public OpeningSearchFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.search_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        positions = new ArrayList<>();

        searchLimits = new SearchLimits();

        //Get square colors from resource list
        dark = ContextCompat.getColor(getContext(), R.color.chessboardSquare);
        light = ContextCompat.getColor(getContext(), R.color.chessboardSquare2);

        //Assign views
        qLayout = (LinearLayout) getView().findViewById(R.id.layoutSearchQ);
        eLayout = (ConstraintLayout) getView().findViewById(R.id.explorerLayoutS);
        qButton = (ImageButton) getView().findViewById(R.id.switchToSearchS);
        tvOpeningName = (TextView) getView().findViewById(R.id.tvOpeningNameS);
        tvOpeningPGN = (TextView) getView().findViewById(R.id.tvOpeningPGNS);
        explorerGridLayout = (GridLayout) getView().findViewById(R.id.gridLayoutS);
        eEval = (Button) getView().findViewById(R.id.btnEvalS);
        eMoveIndex = 0;
        eBackSteps = 0;

        evalRunning = false;

    }

    public void showPosition(){

        eLayout.setVisibility(View.VISIBLE);
        qLayout.setVisibility(View.GONE);

        tvOpeningName.setText(openingName);
        tvOpeningPGN.setText(openingPGN);

        // A fresh board for each opening, reset to the start position, which is the position
        // before the first entry of positions.
        eBoard = new ChessBoard(getContext());
        eBoard.reset();
        eMoveIndex = 0;
        eBackSteps = 0;

        // Grid child i is drawn from the square eBoard.toSquare(i) maps it to;
        // indexOfChild(button) below gives back the same i.
        for(int i=0;i<64;i++) {
            Piece piece = eBoard.game.getPiece(eBoard.toSquare(i));
            ImageButton button = (ImageButton) explorerGridLayout.getChildAt(i);

            // Cleared first, so a square whose piece name matches none of the cases below is shown
            // empty.
            button.setImageResource(android.R.color.transparent);

            // Both colours are set, so no hint highlight is left from an earlier line
            if(eBoard.toSquare(explorerGridLayout.indexOfChild(button)).isDarkSquare())
                button.setBackgroundColor(dark);
            else
                button.setBackgroundColor(light);

            // Tags use the FEN piece letters, upper case for white and lower case for black.
            if (piece.toString().equals("WHITE_PAWN")) {
                button.setImageResource(R.mipmap.white_pawn);
                button.setTag(R.id.piece, "P");
            }
            else if (piece.toString().equals("WHITE_KNIGHT")) {
                button.setImageResource(R.mipmap.white_knight);
                button.setTag(R.id.piece, "N");
            }
            else if (piece.toString().equals("WHITE_BISHOP")) {
                button.setImageResource(R.mipmap.white_bishop);
                button.setTag(R.id.piece, "B");
            }
            else if (piece.toString().equals("WHITE_ROOK")) {
                button.setImageResource(R.mipmap.white_rook);
                button.setTag(R.id.piece, "R");
            }
            else if (piece.toString().equals("WHITE_QUEEN")) {
                button.setImageResource(R.mipmap.white_queen);
                button.setTag(R.id.piece, "Q");
            }
            else if (piece.toString().equals("WHITE_KING")) {
                button.setImageResource(R.mipmap.white_king);
                button.setTag(R.id.piece, "K");
            }

            else if (piece.toString().equals("BLACK_PAWN")) {
                button.setImageResource(R.mipmap.black_pawn);
                button.setTag(R.id.piece, "p");
            }
            else if (piece.toString().equals("BLACK_KNIGHT")) {
                button.setImageResource(R.mipmap.black_knight);
                button.setTag(R.id.piece, "n");
            }
            else if (piece.toString().equals("BLACK_BISHOP")) {
                button.setImageResource(R.mipmap.black_bishop);
                button.setTag(R.id.piece, "b");
            }
            else if (piece.toString().equals("BLACK_ROOK")) {
                button.setImageResource(R.mipmap.black_rook);
                button.setTag(R.id.piece, "r");
            }
            else if (piece.toString().equals("BLACK_QUEEN")) {
                button.setImageResource(R.mipmap.black_queen);
                button.setTag(R.id.piece, "q");
            }
            else if (piece.toString().equals("BLACK_KING")) {
                button.setImageResource(R.mipmap.black_king);
                button.setTag(R.id.piece, "k");
            }
        }

    }

    //FUNCTIONS-------------------------------------------------------------------------------------

    public void stopEvaluation() {

        // The catch also covers calls made before showPosition, while eBoard is still null.
        try {

            evalRunning = false;

            for (int i = 0; i < 64; i++) {
                ImageButton button = (ImageButton) explorerGridLayout.getChildAt(i);
                if (eBoard.toSquare(explorerGridLayout.indexOfChild(button)).isDarkSquare())
                    button.setBackgroundColor(dark);
                else
                    button.setBackgroundColor(light);

                if (eval != null)
                    eval.cancel(true);
                if (chessEngine != null)
                    chessEngine.stop();
                eEval.setText(getResources().getString(R.string.eval));
                eEval.setTextColor(dark);
            }
        }catch (Exception e) {Log.v("xx", ""+e);}

    }

    /**
     * Same drawing as showPosition, but on the existing board; called after every position change.
     */
    public void redrawBoard(){
        for(int i=0;i<64;i++) {
            Piece piece = eBoard.game.getPiece(eBoard.toSquare(i));
            ImageButton button = (ImageButton) explorerGridLayout.getChildAt(i);

            button.setImageResource(android.R.color.transparent);

            if(eBoard.toSquare(explorerGridLayout.indexOfChild(button)).isDarkSquare())
                button.setBackgroundColor(dark);
            else
                button.setBackgroundColor(light);
            if (piece.toString().equals("WHITE_PAWN")) {
                button.setImageResource(R.mipmap.white_pawn);
                button.setTag(R.id.piece, "P");
            }
            else if (piece.toString().equals("WHITE_KNIGHT")) {
                button.setImageResource(R.mipmap.white_knight);
                button.setTag(R.id.piece, "N");
            }
            else if (piece.toString().equals("WHITE_BISHOP")) {
                button.setImageResource(R.mipmap.white_bishop);
                button.setTag(R.id.piece, "B");
            }
            else if (piece.toString().equals("WHITE_ROOK")) {
                button.setImageResource(R.mipmap.white_rook);
                button.setTag(R.id.piece, "R");
            }
            else if (piece.toString().equals("WHITE_QUEEN")) {
                button.setImageResource(R.mipmap.white_queen);
                button.setTag(R.id.piece, "Q");
            }
            else if (piece.toString().equals("WHITE_KING")) {
                button.setImageResource(R.mipmap.white_king);
                button.setTag(R.id.piece, "K");
            }
            else if (piece.toString().equals("BLACK_PAWN")) {
                button.setImageResource(R.mipmap.black_pawn);
                button.setTag(R.id.piece, "p");
            }
            else if (piece.toString().equals("BLACK_KNIGHT")) {
                button.setImageResource(R.mipmap.black_knight);
                button.setTag(R.id.piece, "n");
            }
            else if (piece.toString().equals("BLACK_BISHOP")) {
                button.setImageResource(R.mipmap.black_bishop);
                button.setTag(R.id.piece, "b");
            }
            else if (piece.toString().equals("BLACK_ROOK")) {
                button.setImageResource(R.mipmap.black_rook);
                button.setTag(R.id.piece, "r");
            }
            else if (piece.toString().equals("BLACK_QUEEN")) {
                button.setImageResource(R.mipmap.black_queen);
                button.setTag(R.id.piece, "q");
            }
            else if (piece.toString().equals("BLACK_KING")) {
                button.setImageResource(R.mipmap.black_king);
                button.setTag(R.id.piece, "k");
            }
        }
    }

    public void startEvaluation(){

        try {

            eval = new EvalTask();
        }catch(Exception E){}

        try {

            // An AsyncTask can be executed only once, which is why each round builds a new
            // EvalTask.
            eval.execute(chessEngine, eBoard.game.getFen());
        }catch (Exception e){}

    }

    /**
     * The task is given the engine and the position's FEN as untyped arguments. doInBackground
     * returns the engine's search result, which onPostExecute receives.
     */
    public class EvalTask extends AsyncTask{

        /**
         * Holds the latest evaluation; the same value is returned to onPostExecute.
         */
        Long result;

        @Override
        public Object doInBackground(Object[] objects) {
            return evaluate(objects);
        }

        public Long evaluate(Object...objects) {

            // A positive value lowers this worker thread below the default priority.
            android.os.Process.setThreadPriority(9);

            Engine chessEngine = (Engine) objects[0];
            // The FEN is taken on the UI thread, since moves may change the game while this runs
            String fen = (String) objects[1];

            // The shared searchLimits is set to a move time of 1000 before every search.
            searchLimits.setMoveTime(1000);
            chessEngine.search(searchLimits, fen);
            result = chessEngine.getEvaluation();

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. A task cancelled with cancel(true) never reaches this, which
            // is how evalS and switchToSearchS end the chain.
            updateEvaluation((Long) result);
        }

        // Highlights the engine's suggested move and keeps searching while evaluation is on
        protected void updateEvaluation(Long result){
            // Hints are drawn only when no piece is selected on the board.
            if(!eBoard.pieceSelected) {
                try {

                    // On the first round eHintFrom and eHintTo are still null, so this throws and
                    // the empty catch skips the restore.
                    if ((eBoard.toSquare(explorerGridLayout.indexOfChild(eHintFrom))).isDarkSquare())
                        eHintFrom.setBackgroundColor(dark);
                    else
                        eHintFrom.setBackgroundColor(light);
                    if ((eBoard.toSquare(explorerGridLayout.indexOfChild(eHintTo))).isDarkSquare())
                        eHintTo.setBackgroundColor(dark);
                    else
                        eHintTo.setBackgroundColor(light);

                } catch (Exception e) {
                }
            }

            // evalStats is loaded with the current position and its best move, whose squares are
            // then highlighted. The reset below clears evalStats before the next round.
            evalStats.setPosition(eBoard.game.getFen());
            // chessEngine here is the fragment field, the same engine that startEvaluation or the
            // chain below passed to the task.
            evalStats.setBestMove(chessEngine.getBestMove());
            try {
                // parseMove yields two grid indexes, the from square first and then the to square;
                // any exception is logged and leaves no hint drawn.
                ArrayList indexes = eBoard.parseMove(evalStats.getBestMove());

                if(!eBoard.pieceSelected) {
                    // The hint buttons are kept so the next round, or the stop branch below, can
                    // restore their colours.
                    eHintFrom = (ImageButton) explorerGridLayout.getChildAt((Integer) indexes.get(0));
                    eHintFrom.setBackgroundColor(Color.CYAN);
                    eHintTo = (ImageButton) explorerGridLayout.getChildAt((Integer) indexes.get(1));
                    eHintTo.setBackgroundColor(Color.CYAN);
                }
            }
            catch (Exception e){Log.v("xx", e.toString()+"");}
            evalStats.reset();

            // While evaluation stays on, a new task starts on the current FEN, so a move through
            // the line is picked up by the next round.
            if(evalRunning) {
                eval = new EvalTask();
                eval.execute(chessEngine, eBoard.game.getFen());
            } else {

                try {
                    // Evaluation was turned off during this round, so the hint squares go back to
                    // their board colours.
                    if ((eBoard.toSquare(explorerGridLayout.indexOfChild(eHintFrom))).isDarkSquare())
                        eHintFrom.setBackgroundColor(dark);
                    else
                        eHintFrom.setBackgroundColor(light);
                    if ((eBoard.toSquare(explorerGridLayout.indexOfChild(eHintTo))).isDarkSquare())
                        eHintTo.setBackgroundColor(dark);
                    else
                        eHintTo.setBackgroundColor(light);
                }catch(Exception e){}

                eEval.setText(getResources().getString(R.string.eval));
                try{eval.cancel(true);}catch (Exception e){}
            }
        }
    }


    /**
     * Steps back one position while at least one stored position is shown. Example: after two
     * forwardS calls eMoveIndex is 2; backS sets eBackSteps to 1 and loads positions[0]; a second
     * backS sets it to 2 and asks for positions[-1], and that exception loads the standard start
     * FEN instead.
     */
    public void backS() {
        if ((eMoveIndex - eBackSteps) > 0) {
            eBackSteps+=1;
            try {
                // trim is needed because every match after the first starts with the whitespace
                // that separated it from the previous FEN.
                eBoard.game.loadFen(positions.get(eMoveIndex - eBackSteps - 1).trim());
            }catch (IndexOutOfBoundsException IOOBExc){eBoard.game.loadFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");}
            redrawBoard();
        }
    }

    /**
     * Toggles evaluation. Turning it on builds a new EvalStats and Engine, marks the button cyan
     * and starts the first task. Turning it off restores every square, stops and cancels, and
     * drops the engine and the task, so the next start begins fresh.
     */
    public void evalS(){

        if(!evalRunning) {
            evalRunning=true;
            evalStats = new EvalStats();
            chessEngine = new Engine(new EngineOptions());
            // startEvaluation assigns another new EvalTask to eval, and that second task is the
            // one executed.
            eval = new EvalTask();
            eEval.setTextColor(Color.CYAN);
            eEval.setText(". . .");
            startEvaluation();
        }
        else{

            try {



                for (int i = 0; i < 64; i++) {
                    ImageButton button = (ImageButton) explorerGridLayout.getChildAt(i);
                    if (eBoard.toSquare(explorerGridLayout.indexOfChild(button)).isDarkSquare())
                        button.setBackgroundColor(dark);
                    else
                        button.setBackgroundColor(light);
                }
                chessEngine.stop();
                eval.cancel(true);
                chessEngine = null;
                eval = null;

            }catch (Exception e){Log.v("xx", "explorer engine "+e);}

            evalRunning = false;
            eEval.setTextColor(dark);
            eEval.setText(getResources().getString(R.string.eval));
        }
    }

    /**
     * Advances while stored positions remain. Example: with 3 positions and a difference of 2,
     * eMoveIndex becomes 3 and positions[2] is loaded; at a difference of 3 nothing happens.
     */
    public void forwardS() {

        if((eMoveIndex - eBackSteps) < positions.size()) {
            eMoveIndex+=1;
            eBoard.game.loadFen(positions.get(eMoveIndex - eBackSteps - 1).trim());
            redrawBoard();
        }
    }

    /**
     * Returns to the start position but keeps positions, so forwardS replays the same line from
     * its first entry.
     */
    public void restartS() {
        eBoard.reset();
        eMoveIndex = 0;
        eBackSteps = 0;
        redrawBoard();
    }

    /**
     * The clicked button's label is the opening name used as the database key; an empty label does
     * nothing.
     */
    public void searchOpeningS(View view) {

        String openingNameString = ((Button)view).getText().toString();

        if(openingNameString.length() != 0) {
            DataAdapter db = new DataAdapter(getActivity().getApplicationContext());
            db.createDataBase();
            db.open();
            Cursor cursor = db.findByName(openingNameString);
            db.close();

            String openingPosition = cursor.getString(cursor.getColumnIndex("FEN")).trim();
            openingPGN = cursor.getString(cursor.getColumnIndex("PGN"));
            cursor.close();
            // The FEN column holds the line's positions one after another
            Matcher matcher = Pattern.compile("\\G.{1,85}\\s[0-9]+\\s[0-9]+").matcher(openingPosition);

            // Cleared so a newly chosen opening does not add to the previous line.
            if (positions.size() != 0)
                positions.clear();

            while (matcher.find()) {
                positions.add(openingPosition.substring(matcher.start(), matcher.end()));
            }

            // openingName and openingPGN must be set before showPosition, which copies them into
            // the text views.
            openingName = openingNameString;
            showPosition();
        }
    }

    /**
     * Ends any evaluation and returns to the search layout. The explorer is made INVISIBLE rather
     * than GONE, so it still takes up its space in the layout.
     */
    public void switchToSearchS() {

        try {
            if (eval != null)
                eval.cancel(true);
            // chessEngine is null after evalS turns evaluation off, so this can throw; the catch
            // logs it and the UI reset below still runs.
            chessEngine.stop();
        }catch (Exception e){Log.v("xx", "switchtosearch error"+e);}

        eEval.setText(getResources().getString(R.string.eval));
        eEval.setTextColor(dark);
        // Cleared so a task that is still finishing does not start another round.
        evalRunning = false;

        qLayout.setVisibility(View.VISIBLE);
        eLayout.setVisibility(View.INVISIBLE);

    }
}
