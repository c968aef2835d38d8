/*
 * Runs two chess-opening quizzes in one fragment: the user builds a list of at most five openings
 * from a database, then either plays the next move of an opening from a random position (Guess
 * Next) or names an opening from its final position (Guess Opening). openingSelectedQ and the
 * list's click handler add and remove entries in selectedOpenings, and switchToGameQ checks the
 * list's size before startGuessNext or startGuessOpening swaps the options panel for a quiz panel.
 * Each quiz keeps its position in the shared gameBoard, which drawBoard paints onto a 64-button
 * grid. Forward and back counters step through the opening's stored positions. Answers update a
 * shared score, and Handler callbacks move to the next question after a delay while
 * answerInProgress holds back some input.
 */
package com.example.ChessOpeningMaster.chess;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ChessOpeningMasterFree.R;
import com.example.ChessOpeningMaster.chess.engine.Piece;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuizFragment extends android.support.v4.app.Fragment {

    ConstraintLayout optionsLayout;
    LinearLayout searchLayout;

    /**
     * Openings the user has chosen, each with a moves list whose entry 0 is the start position.
     * Both quizzes draw their questions from this list, and its size decides which quiz may start.
     */
    ArrayList<Opening> selectedOpenings;
    ListView openingListView;
    RadioButton guessNextRadio;
    RadioButton guessOpeningRadio;
    RadioButton playOpeningRadio;

    String selectedOpeningName;
    public ArrayList<String> openingNames;
    ArrayList<String> shuffledNames;

    //Guess Next
    TextView guessNextNameText;
    GridLayout guessNextGrid;
    ConstraintLayout guessNextLayout;
    /**
     * FEN of the standard start position. It is put at index 0 of every opening's moves, and back
     * navigation stops once the board shows it.
     */
    String startingFen;
    /**
     * Board model used by the active quiz. Every new question replaces it with a fresh ChessBoard
     * rather than reusing the old one.
     */
    ChessBoard gameBoard;
    TextView guessNextScoreText;
    /**
     * Questions answered, and answered correctly, since the current quiz started. Both feed the
     * score text, shown as score correct/answered.
     */
    int answeredCount;
    int correctCount;

    /**
     * Position of currentOpening in selectedOpenings at the moment it was drawn.
     */
    int currentOpeningIndex;
    int lightSquareColor;
    int darkSquareColor;
    int randomOpeningIndex;
    int randomMoveIndex;
    /**
     * Index in currentOpening's moves of the position shown as the Guess Next question. The
     * expected answer is the entry right after it.
     */
    int currentMoveIndex;
    /**
     * Navigation shows moves entry startMoveIndex + moveForwardCount - moveBackCount. For example,
     * start 3 with two steps forward and one back shows entry 4.
     */
    int startMoveIndex;
    int moveForwardCount;
    int moveBackCount;

    /**
     * Set while a delayed step to the next question is pending. While it is true, Guess Next
     * ignores forward, back, restart and taps made with nothing selected, and chooseGO ignores
     * option taps.
     */
    boolean answerInProgress;

    Opening currentOpening;
    Opening nextOpening;

    /**
     * Guess Next positions from entry 0 up to the question position. This is the range forwardGN
     * and backGN may move through, so the answer is never reachable.
     */
    ArrayList<String> gameMoves;
    /**
     * The five Guess Opening answer buttons, in layout order. Each question setup writes one
     * opening name into each button.
     */
    ArrayList<Button> optionButtons;

    Random random;

    /**
     * Last toast shown. It starts null, so the cancel calls before a new toast sit in try blocks
     * that swallow the NullPointerException of the first use.
     */
    Toast currentToast;

    ArrayList<String> emptySlots;
    ArrayList<ArrayList> optionLists;

    //Guess Opening
    ConstraintLayout guessOpeningLayout;
    TextView guessOpeningScoreText;
    GridLayout guessOpeningGrid;

    Button optionButton1;
    Button optionButton2;
    Button optionButton3;
    Button optionButton4;
    Button optionButton5;


    /**
     * Only inflates the quiz layout. All view lookups wait for onViewCreated, when getView returns
     * this tree.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quiz_fragment, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /*
            initiate all variables and ArrayLists
         */

        startingFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

        // One generator serves every random choice of opening and position in both quizzes.
        random = new Random();

        answerInProgress = false;

        // Square colors are resolved once here and reused by every redraw and every reset of the
        // highlights.
        lightSquareColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.chessboardSquare2);
        darkSquareColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.chessboardSquare);

        optionsLayout = getView().findViewById(R.id.layoutOptionsQ);
        searchLayout = getView().findViewById(R.id.layoutSearchQ);

        selectedOpenings = new ArrayList<>();
        openingListView = getView().findViewById(R.id.listViewQ);

        emptySlots = new ArrayList<>(30);

        for (int i = 0; i < 30; i++){
            emptySlots.add("");
        }

        openingNames = new ArrayList<>();
        shuffledNames = new ArrayList<>();
        optionLists = new ArrayList<>();

        guessNextRadio = getView().findViewById(R.id.guessNextQ);
        guessOpeningRadio = getView().findViewById(R.id.guessOpeningQ);
        playOpeningRadio = getView().findViewById(R.id.playOpeningQ);

        guessNextNameText = getView().findViewById(R.id.tvOpeningNameGN);
        guessNextGrid = getView().findViewById(R.id.gridLayoutGN);
        guessNextLayout = getView().findViewById(R.id.layoutGN);
        guessNextScoreText = getView().findViewById(R.id.tvScoreGN);

        guessOpeningScoreText = getView().findViewById(R.id.tvScoreGO);
        guessOpeningLayout = getView().findViewById(R.id.layoutGO);
        guessOpeningGrid = getView().findViewById(R.id.gridLayoutGO);
        guessOpeningScoreText = getView().findViewById(R.id.tvScoreGO);

        optionButton1 = getView().findViewById(R.id.tvGO1);
        optionButton2 = getView().findViewById(R.id.tvGO2);
        optionButton3 = getView().findViewById(R.id.tvGO3);
        optionButton4 = getView().findViewById(R.id.tvGO4);
        optionButton5 = getView().findViewById(R.id.tvGO5);

        // Kept in layout order, so entry i of an option list always goes to button i.
        optionButtons = new ArrayList<>();
        optionButtons.add(optionButton1);
        optionButtons.add(optionButton2);
        optionButtons.add(optionButton3);
        optionButtons.add(optionButton4);
        optionButtons.add(optionButton5);

        // Lets the fourth button's label scroll when its text is longer than the button.
        optionButton4.setMovementMethod(new ScrollingMovementMethod());


    }

    /**
     * Two openings count as the same when their fen strings are equal; names are not compared.
     * Adding, removing and toggling in the list all rely on this test.
     */
    public boolean isSameOpening(Opening a, Opening b) {
        if (a.getFen().equals(b.getFen())){
            return true;
        }
        else return false;
    }

    /**
     * Shows the given list in openingListView. An empty list clears the adapter instead of
     * building one. Tapping a row removes that opening from selectedOpenings, then redraws by
     * calling this method again with the shorter list.
     */
    public void populateList(ArrayList<Opening> listOfOpenings) {

        if (listOfOpenings.size() == 0){
            openingListView.setAdapter(null);
        }
        else {

            NameListAdapter nameAdapter = new NameListAdapter(getActivity(), R.layout.adapter_view_layout_quiz, listOfOpenings);

            openingListView.setAdapter(nameAdapter);
            openingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Opening selectedOpening = (Opening) parent.getItemAtPosition(position);

                    // The break right after remove ends the for-each before its iterator advances
                    // over the changed list. Advancing further would throw
                    // ConcurrentModificationException.
                    for (Opening o : selectedOpenings) {
                        if (isSameOpening(o, selectedOpening)) {
                            selectedOpenings.remove(o);
                            break;
                        }
                    }

                    currentToast = Toast.makeText(getActivity().getApplicationContext(), selectedOpening.getName() + " removed!", Toast.LENGTH_SHORT);

                    currentToast.show();

                    // The removal toast is cut short after 800 ms. Any failure of cancel is logged
                    // instead of thrown.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                currentToast.cancel();
                            } catch (Exception e) {
                                Log.v("xx", "" + e);
                                Log.v("xx", "press before handler completed");
                            }

                        }
                    }, 800);

                    try {
                        // Passing selectedOpenings itself builds a fresh adapter that no longer
                        // contains the removed row.
                        populateList(selectedOpenings);
                    }
                    catch (Exception e) {
                        Log.v("xx", "" + e);
                        Log.v("xx", "populate listview");
                    }
                }
            });
        }
    }

    /**
     * Click handler for an opening name view. It looks the name up, builds an Opening, then
     * toggles it in selectedOpenings: added when absent and under the limit, removed when present.
     * The list is refreshed at the end.
     */
    public void openingSelectedQ(View view) {

        // The clicked view's id is looked up again inside this fragment's view, so the tapped
        // TextView must belong to that tree.
        selectedOpeningName = ((TextView) getView().findViewById(view.getId())).getText().toString();

        Opening selectedOpening = new Opening();

        // createDataBase and open must come before findByName. The returned cursor is read for two
        // columns and then closed.
        DataAdapter dataAdapter = new DataAdapter(getActivity().getApplicationContext());
        dataAdapter.createDataBase();
        dataAdapter.open();
        Cursor cursor = dataAdapter.findByName(selectedOpeningName);
        dataAdapter.close();

        selectedOpening.setName(selectedOpeningName);
        // The PGN column's value is stored through setFen. That string is the key isSameOpening
        // compares.
        selectedOpening.setFen(cursor.getString(cursor.getColumnIndex("PGN")));

        // The FEN column holds the opening's positions run together in one string, which is cut
        // apart below.
        String pgn = cursor.getString(cursor.getColumnIndex("FEN")).trim();
        cursor.close();

        // \G makes each match start exactly where the previous one ended. Because .{1,85} is
        // greedy, a match ends at the last space-number-space-number run within reach. Those two
        // numbers are the halfmove and fullmove counters that close a FEN record. Each trimmed
        // match becomes one entry of moves.
        Pattern pattern = Pattern.compile("\\G.{1,85}\\s[0-9]+\\s[0-9]+");
        Matcher matcher = pattern.matcher(pgn);

        ArrayList<String> moves = new ArrayList<>();

        while (matcher.find()) {
            moves.add(pgn.substring(matcher.start(), matcher.end()).trim());
        }

        // Inserting the start position at index 0 means every opening shares the same first entry.
        // Entry k (k ≥ 1) is the k-th matched record.
        moves.add(0, startingFen);

        selectedOpening.setMoves(moves);

        // Membership is decided by isSameOpening, so tapping an opening already in the list
        // removes it instead of adding a copy.
        boolean sameFound = false;
        int index = 0;

        for (Opening o : selectedOpenings) {
            if (isSameOpening(o, selectedOpening)) {
                sameFound = true;

                index = selectedOpenings.indexOf(o);
                break;
            }
        }

        if (sameFound == false) {

            // the free version allows at most 5 openings
            if (selectedOpenings.size() > 4) {

                // Reached when five openings are already chosen (size 5 > 4). Nothing is added and
                // a longer message is shown instead.
                try {
                    currentToast.cancel();
                } catch (Exception e) {
                }
                currentToast = Toast.makeText(getContext(), "Upgrade to Pro to add more than 5 openings!", Toast.LENGTH_LONG);
                currentToast.show();
            } else {

                try {
                    currentToast.cancel();
                } catch (Exception e) {
                }

                // Added only when absent and the list holds four or fewer openings, so the list
                // never goes past five.
                selectedOpenings.add(selectedOpening);

                currentToast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.opening_added), Toast.LENGTH_SHORT);
                currentToast.show();

                // The confirmation toast is cancelled after 700 ms, so quick taps do not stack
                // messages.
                try {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            currentToast.cancel();
                        }
                    }, 700);
                } catch (Exception e) {
                    Log.v("xx", "" + e);
                    Log.v("xx", "press before handler completed");
                }
            }
        }
        else {

            try {
                currentToast.cancel();
            } catch (Exception e) {
            }

            // The name for the toast is read from the stored entry before remove shifts the list.
            currentToast = Toast.makeText(getActivity().getApplicationContext(), selectedOpenings.get(index).getName() + " removed!", Toast.LENGTH_SHORT);
            currentToast.show();

            selectedOpenings.remove(index);

            try {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentToast.cancel();
                    }
                }, 800);
            } catch (Exception e) {
                Log.v("xx", "" + e);
                Log.v("xx", "press before handler completed");
            }
        }
        // Runs on every path, so the list view always matches selectedOpenings after a tap.
        populateList(selectedOpenings);
    }

    /**
     * Chooses the quiz from the radio buttons. Guess Next needs at least one opening. Guess
     * Opening needs five, because every question fills five answer buttons from the list. The
     * third choice only shows a message.
     */
    public void switchToGameQ() {

        int openingsSelected = selectedOpenings.size();

        if (guessNextRadio.isChecked()) {

            if (openingsSelected != 0) {
                startGuessNext();
            }
            else Toast.makeText(getActivity().getApplicationContext(), "Please select at least 1 opening.", Toast.LENGTH_SHORT).show();
        }

        else if (guessOpeningRadio.isChecked()) {

            if (openingsSelected < 5) {
                Toast.makeText(getActivity().getApplicationContext(), "Please select at least 5 openings.", Toast.LENGTH_SHORT).show();
            }
            else startGuessOpening();
        }

        else {

            // this quiz mode is locked in the free version
            try { currentToast.cancel(); } catch (Exception e) {}
            currentToast = Toast.makeText(getContext(), "Upgrade to Pro to unlock this quiz mode!", Toast.LENGTH_LONG);
            currentToast.show();
        }

    }

    /**
     * Returns from Guess Next to the options panel. Quiz state is left as it was and is reset the
     * next time a quiz starts.
     */
    public void switchToSearchGN() {
        optionsLayout.setVisibility(View.VISIBLE);
        guessNextLayout.setVisibility(View.GONE);
    }

    /**
     * Returns from Guess Opening to the options panel. As with Guess Next, state is reset only by
     * the next start.
     */
    public void switchToSearchGO() {
        optionsLayout.setVisibility(View.VISIBLE);
        guessOpeningLayout.setVisibility(View.GONE);
    }

    /**
     * Resets the score, shows the Guess Next panel and sets up a first question: a random opening,
     * a random position in it, a fresh board loaded with that position, and the gameMoves history.
     */
    public void startGuessNext() {

        answeredCount = 0;
        correctCount = 0;

        String score1 = getResources().getString(R.string.score);
        String score2 = score1 + " 0/0";
        guessNextScoreText.setText(score2);

        optionsLayout.setVisibility(View.GONE);
        guessNextLayout.setVisibility(View.VISIBLE);

        currentOpeningIndex = random.nextInt(selectedOpenings.size());
        currentOpening = selectedOpenings.get(currentOpeningIndex);
        // nextInt(size - 1) yields 0 to size - 2, so an entry after the question always exists for
        // the answer check. With moves of size 5, the question is entry 0 to 3 and the answer
        // entry 1 to 4. Each opening needs at least two entries, since nextInt(0) throws
        // IllegalArgumentException.
        currentMoveIndex = random.nextInt(currentOpening.getMoves().size() - 1);
        startMoveIndex = currentMoveIndex;

        guessNextNameText.setText(currentOpening.getName());
        String tempFen = currentOpening.getMoves().get(currentMoveIndex);

        gameBoard = new ChessBoard(getContext());
        gameBoard.reset();
        gameBoard.game.loadFen(tempFen);
        gameBoard.game.setMoveCounter(currentMoveIndex + 1);

        gameMoves = new ArrayList<>();
        // Copies entries 0 through currentMoveIndex. For question index 2 that is three positions:
        // start, first and second.
        for (int i = 0; i < (currentMoveIndex + 1); i++) {
            gameMoves.add(currentOpening.getMoves().get(i));
        }
        moveForwardCount = 0;
        moveBackCount = 0;

        drawBoard(guessNextGrid);
    }

    /**
     * Resets the score, shows the Guess Opening panel, loads the last position of a random opening
     * and labels the five answer buttons.
     */
    public void startGuessOpening() {

        answeredCount = 0;
        correctCount = 0;

        String score1 = getResources().getString(R.string.score);
        String score2 = score1 + " 0/0";
        guessOpeningScoreText.setText(score2);

        optionsLayout.setVisibility(View.GONE);
        guessOpeningLayout.setVisibility(View.VISIBLE);

        currentOpeningIndex = random.nextInt(selectedOpenings.size());
        currentOpening = selectedOpenings.get(currentOpeningIndex);
        // The question is the final position. Setting startMoveIndex to the last entry makes it
        // the base for forwardGO and backGO.
        startMoveIndex = currentOpening.getMoves().size() - 1;

        gameBoard = new ChessBoard(getContext());
        gameBoard.reset();
        gameBoard.game.loadFen(currentOpening.getMoves().get(currentOpening.getMoves().size() - 1));

        drawBoard(guessOpeningGrid);

        moveForwardCount = 0;
        moveBackCount = 0;

        // optionOpenings is the same list object, not a copy: Collections.shuffle reorders
        // selectedOpenings itself. The first five entries after shuffling label the buttons, which
        // needs at least five openings.
        ArrayList<Opening> optionOpenings = selectedOpenings;
        Collections.shuffle(optionOpenings);

        for (int i = 0; i < 5; i++) {
            optionButtons.get(i).setText(optionOpenings.get(i).getName());
        }

    }

    /**
     * Draws a different opening for the next Guess Opening question, loads its final position and
     * relabels the buttons with it and four other names in random order.
     */
    public void nextGuessOpening() {

        // Taking the current opening out before the draw keeps the next question from repeating
        // it. It is put back at currentOpeningIndex right after the draw.
        selectedOpenings.remove(currentOpening);

        randomOpeningIndex = random.nextInt(selectedOpenings.size());
        nextOpening = selectedOpenings.get(randomOpeningIndex);

        selectedOpenings.add(currentOpeningIndex, currentOpening);

        currentOpeningIndex = randomOpeningIndex;
        currentOpening = nextOpening;

        startMoveIndex = currentOpening.getMoves().size() - 1;

        gameBoard = new ChessBoard(getContext());
        gameBoard.reset();
        gameBoard.game.loadFen(currentOpening.getMoves().get(currentOpening.getMoves().size() - 1));
        moveForwardCount = 0;
        moveBackCount = 0;
        try {
            drawBoard(guessOpeningGrid);
        }
        catch (Exception e) {
            Log.v("xx", "" + e);
        }

        // Options start with the right answer. Names are then taken from the first five of the
        // reshuffled list, skipping the one whose name equals the answer's, until five are held.
        // With exactly five openings the answer is among those five, so the other four fill the
        // list. With more openings the size check stops at five.
        ArrayList<Opening> optionOpenings = new ArrayList<>();

        optionOpenings.add(currentOpening);

        ArrayList<Opening> selectedOpenings2 = selectedOpenings;
        Collections.shuffle(selectedOpenings2);

        for (int i = 0; i < 5; i++) {

            if (selectedOpenings2.get(i).getName().equals(currentOpening.getName())){}
            else if (optionOpenings.size() < 5){
                optionOpenings.add(selectedOpenings2.get(i));
            }
        }

        // The final shuffle moves the right answer off the first button.
        Collections.shuffle(optionOpenings);

        for (int i = 0; i < 5; i++) {
            optionButtons.get(i).setText(optionOpenings.get(i).getName());
        }
    }


    /**
     * Handles a tap on a Guess Next square. With a piece picked, the tap either makes a legal move
     * and scores it against the stored next position, switches the selection to another piece of
     * the same side, or drops the selection. With nothing picked, it may start a selection and
     * highlight legal targets.
     */
    public void squareTappedGN(View view) {

        int mode = gameBoard.selectedSquare;

        // pieceSelected marks that a piece is already picked, and mode holds the index of the
        // square that piece is on.
        if (gameBoard.pieceSelected) {

            int idName = view.getId();

            ImageButton squareButton0 = getView().findViewById(idName);
            ImageButton squareButton1 = (ImageButton) guessNextGrid.getChildAt(mode);

            // The grid child index is the square index the board uses, so this maps the tap to a
            // target square.
            int newMode = guessNextGrid.indexOfChild(squareButton0);

            // Legal move: the move is played and redrawn, then the new position is compared with
            // the expected answer.
            if (gameBoard.isLegalMove(mode, newMode)) {
                gameBoard.makeMove(mode, newMode);
                gameBoard.toggleSelection();

                drawBoard(guessNextGrid);

                squareButton1.setImageResource(android.R.color.transparent);

                // Repaints every square's base color to clear the legal-move highlights left by
                // the selection.
                for (int i = 0; i < 8; i++) {
                    for (int k = 0; k < 8; k++) {
                        ImageButton imageButton = (ImageButton) guessNextGrid.getChildAt(i * 8 + k);

                        if (gameBoard.toSquare(guessNextGrid.indexOfChild(imageButton)).isLightSquare()) {
                            imageButton.setBackgroundColor(lightSquareColor);
                        }
                        else {
                            imageButton.setBackgroundColor(darkSquareColor);
                        }
                    }
                }

                // The expected answer is the entry after the question position. It is read here,
                // before any delayed step replaces currentMoveIndex.
                String moveTemp = currentOpening.getMoves().get(currentMoveIndex + 1);

                // Both FENs lose their last two characters before comparing. For example, '... 0
                // 3' and '... 0 1' both become '... 0', so a single-digit fullmove counter does
                // not affect the match.
                if (gameBoard.game.getFen().substring(0, gameBoard.game.getFen().length() - 2).equals(moveTemp.substring(0, moveTemp.length() - 2))) {
                    currentToast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.correct), Toast.LENGTH_SHORT);
                    currentToast.show();

                    correctCount += 1;

                    // Correct answer: answerInProgress blocks new selections until, 1000 ms later,
                    // the next position is loaded and the toast closed.
                    answerInProgress = true;
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                nextGuessNextPosition();
                                currentToast.cancel();
                                answerInProgress = false;
                            } catch (Exception e) {
                                Log.v("xx", "" + e);
                                Log.v("xx", "press before handler completed");
                            }
                        }
                    }, 1000);


                } else {
                    // Wrong answer: after 1700 ms the expected position is loaded and drawn. After
                    // 1600 ms more the next question appears, about 3.3 seconds in all.
                    currentToast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.wrong_displaying_correct_move), Toast.LENGTH_LONG);
                    answerInProgress = true;
                    currentToast.show();

                    final Handler handler2 = new Handler();
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                gameBoard.game.loadFen(currentOpening.getMoves().get(currentMoveIndex + 1));
                                drawBoard(guessNextGrid);

                                final Handler handler2 = new Handler();
                                handler2.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            nextGuessNextPosition();
                                            answerInProgress = false;
                                            currentToast.cancel();
                                        }
                                        catch (Exception e) {
                                            Log.v("xx", "" + e);
                                            Log.v("xx", "press before handler completed");
                                        }
                                    }
                                }, 1600);
                            }
                            catch (Exception e) {
                                Log.v("xx", "" + e);
                                Log.v("xx", "press before handler completed");
                            }
                        }
                    }, 1700);
                }

                // Counted as soon as the move is made, before the delayed steps run, so the score
                // text changes at once.
                answeredCount += 1;

                String score1= getResources().getString(R.string.score);
                String score2 = score1 + " " + correctCount + "/" + answeredCount;
                guessNextScoreText.setText(score2);

            } else if (gameBoard.game.getPiece(gameBoard.toSquare(mode)).getSide().equals(gameBoard.game.getPiece(gameBoard.toSquare(newMode)).getSide()) && mode != newMode) {

                // Reached when the tapped square's piece is on the same side as the picked one and
                // is a different square. Old highlights are cleared, the new piece's legal targets
                // are marked and it becomes the selection.
                for (int i = 0; i < 8; i++) {
                    for (int k = 0; k < 8; k++) {
                        ImageButton imageButton = (ImageButton) guessNextGrid.getChildAt(i * 8 + k);

                        if (gameBoard.toSquare(guessNextGrid.indexOfChild(imageButton)).isLightSquare()) {
                            imageButton.setBackgroundColor(lightSquareColor);
                        } else {
                            imageButton.setBackgroundColor(darkSquareColor);
                        }
                    }
                }

                int idName2 = view.getId();
                ImageButton squareButton2 = getView().findViewById(idName2);

                int newMode2 = guessNextGrid.indexOfChild(squareButton2);

                ArrayList<Integer> legalMoves = gameBoard.getLegalMoves(newMode2);

                for (int i = 0; i < legalMoves.size(); i++) {
                    int squareTemp = legalMoves.get(i);

                    ImageButton imageButton = (ImageButton) guessNextGrid.getChildAt(squareTemp);

                    imageButton.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.legalMoves));
                }

                gameBoard.setSelectedSquare(newMode2);

            } else if (!gameBoard.game.getPiece(gameBoard.toSquare(mode)).getSide().equals(gameBoard.game.getPiece(gameBoard.toSquare(newMode)).getSide())) {

                // Reached when the tapped square's side differs from the picked piece's and the
                // move was not legal. Highlights are cleared and the selection flag is toggled.
                for (int i = 0; i < 8; i++) {
                    for (int k = 0; k < 8; k++) {
                        ImageButton imageButton = (ImageButton) guessNextGrid.getChildAt(i * 8 + k);

                        if (gameBoard.toSquare(guessNextGrid.indexOfChild(imageButton)).isLightSquare()) {
                            imageButton.setBackgroundColor(lightSquareColor);
                        }
                        else {
                            imageButton.setBackgroundColor(darkSquareColor);
                        }
                    }
                }

                gameBoard.toggleSelection();

            } else if (mode == newMode) {

                // Tapping the picked square again clears the highlights and toggles the selection
                // flag.
                for (int i = 0; i < 8; i++) {
                    for (int k = 0; k < 8; k++) {
                        ImageButton imageButton = (ImageButton) guessNextGrid.getChildAt(i * 8 + k);

                        if (gameBoard.toSquare(guessNextGrid.indexOfChild(imageButton)).isLightSquare()) {
                            imageButton.setBackgroundColor(lightSquareColor);
                        }
                        else {
                            imageButton.setBackgroundColor(darkSquareColor);
                        }
                    }
                }

                gameBoard.toggleSelection();
            }

        } else {

            // With nothing selected, a tap starts a selection only when the square holds a piece
            // of the side to move. It is ignored entirely while an answer is pending.
            if (!answerInProgress) {

                int idName = view.getId();
                ImageButton squareButton = getView().findViewById(idName);
                int newMode = guessNextGrid.indexOfChild(squareButton);


                if (gameBoard.game.getTurn().equals(gameBoard.game.getPiece(gameBoard.toSquare(newMode)).getSide())) {
                    gameBoard.toggleSelection();
                }

                for (int i = 0; i < 8; i++) {
                    for (int k = 0; k < 8; k++) {
                        ImageButton imageButton = (ImageButton) guessNextGrid.getChildAt(i * 8 + k);

                        if (gameBoard.toSquare(guessNextGrid.indexOfChild(imageButton)).isLightSquare()) {
                            imageButton.setBackgroundColor(lightSquareColor);
                        }
                        else {
                            imageButton.setBackgroundColor(darkSquareColor);
                        }
                    }
                }

                // pieceSelected is checked again because the toggle above happens only for a piece
                // of the side to move.
                if (gameBoard.pieceSelected) {

                    ArrayList<Integer> legalMoves = gameBoard.getLegalMoves(newMode);

                    for (int i = 0; i < legalMoves.size(); i++) {
                        int squareTemp = legalMoves.get(i);

                        ImageButton imageButton = (ImageButton) guessNextGrid.getChildAt(squareTemp);

                        imageButton.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.legalMoves));
                    }

                    gameBoard.setSelectedSquare(newMode);
                }
            }
        }
    }


    /**
     * Repaints all 64 grid buttons from gameBoard: each image is cleared, the square color is
     * reapplied, then the piece's image and tag are set. Grid child i shows board square
     * toSquare(i).
     */
    public void drawBoard(GridLayout gridLayout) {

        for (int i = 0; i < 64; i++) {
            Piece piece = gameBoard.game.getPiece(gameBoard.toSquare(i));
            ImageButton imageButton = (ImageButton) gridLayout.getChildAt(i);
            imageButton.setImageResource(android.R.color.transparent);
            if (gameBoard.toSquare(gridLayout.indexOfChild(imageButton)).isLightSquare()) {
                imageButton.setBackgroundColor(lightSquareColor);
            } else {
                imageButton.setBackgroundColor(darkSquareColor);
            }
            // Tags use FEN letters: uppercase for white and lowercase for black. A piece string
            // matching none of the twelve cases leaves the button transparent and its earlier tag
            // unchanged.
            switch (piece.toString()) {
                case "WHITE_PAWN":
                    imageButton.setImageResource(R.mipmap.white_pawn);
                    imageButton.setTag(R.id.piece, "P");
                    break;
                case "WHITE_KNIGHT":
                    imageButton.setImageResource(R.mipmap.white_knight);
                    imageButton.setTag(R.id.piece, "N");
                    break;
                case "WHITE_BISHOP":
                    imageButton.setImageResource(R.mipmap.white_bishop);
                    imageButton.setTag(R.id.piece, "B");
                    break;
                case "WHITE_ROOK":
                    imageButton.setImageResource(R.mipmap.white_rook);
                    imageButton.setTag(R.id.piece, "R");
                    break;
                case "WHITE_QUEEN":
                    imageButton.setImageResource(R.mipmap.white_queen);
                    imageButton.setTag(R.id.piece, "Q");
                    break;
                case "WHITE_KING":
                    imageButton.setImageResource(R.mipmap.white_king);
                    imageButton.setTag(R.id.piece, "K");
                    break;
                case "BLACK_PAWN":
                    imageButton.setImageResource(R.mipmap.black_pawn);
                    imageButton.setTag(R.id.piece, "p");
                    break;
                case "BLACK_KNIGHT":
                    imageButton.setImageResource(R.mipmap.black_knight);
                    imageButton.setTag(R.id.piece, "n");
                    break;
                case "BLACK_BISHOP":
                    imageButton.setImageResource(R.mipmap.black_bishop);
                    imageButton.setTag(R.id.piece, "b");
                    break;
                case "BLACK_ROOK":
                    imageButton.setImageResource(R.mipmap.black_rook);
                    imageButton.setTag(R.id.piece, "r");
                    break;
                case "BLACK_QUEEN":
                    imageButton.setImageResource(R.mipmap.black_queen);
                    imageButton.setTag(R.id.piece, "q");
                    break;
                case "BLACK_KING":
                    imageButton.setImageResource(R.mipmap.black_king);
                    imageButton.setTag(R.id.piece, "k");
                    break;

            }
        }

    }

    /**
     * Steps the Guess Next board one position forward through gameMoves. It does nothing while an
     * answer is pending.
     */
    public void forwardGN() {

        if (!answerInProgress) {

            // Stops once the shown position matches the last gameMoves entry, which is the
            // question position. Both FENs are compared without their last two characters.
            if (!gameBoard.game.getFen().trim().substring(0, gameBoard.game.getFen().trim().length() - 2).trim().equals(gameMoves.get(gameMoves.size() - 1).trim().substring(0, gameMoves.get(gameMoves.size() - 1).trim().length() - 2).trim())) {

                moveForwardCount += 1;
                // For example, with the question at 3, two backs and then one forward give 3 + 1 -
                // 2 = entry 2.
                gameBoard.game.loadFen(gameMoves.get(startMoveIndex + moveForwardCount - moveBackCount).trim());
                drawBoard(guessNextGrid);
            }
        }
    }

    /**
     * Steps the Guess Next board one position back through gameMoves, stopping at the start
     * position.
     */
    public void backGN() {

        if (!answerInProgress) {

            // The board FEN from getFen(true) is compared with startingFen as a whole string.
            if (!gameBoard.game.getFen(true).equals(startingFen)) {

                moveBackCount += 1;
                gameBoard.game.loadFen(gameMoves.get(startMoveIndex + moveForwardCount - moveBackCount).trim());
                drawBoard(guessNextGrid);
            }
        }
    }

    /**
     * Draws a new Guess Next question from any selected opening and resets the board, history and
     * navigation counters for it.
     */
    public void nextGuessNextPosition() {

        randomOpeningIndex = random.nextInt(selectedOpenings.size());
        randomMoveIndex = random.nextInt(selectedOpenings.get(randomOpeningIndex).getMoves().size() - 1);

        // A draw that repeats both the current opening and the current position is replaced by one
        // more draw. That second draw is used whatever it gives.
        if (randomOpeningIndex == currentOpeningIndex && randomMoveIndex == currentMoveIndex) {

            currentOpeningIndex = random.nextInt(selectedOpenings.size());
            currentOpening = selectedOpenings.get(currentOpeningIndex);
            currentMoveIndex = random.nextInt(currentOpening.getMoves().size() - 1);
        } else {

            currentOpeningIndex = randomOpeningIndex;
            currentOpening = selectedOpenings.get(currentOpeningIndex);
            currentMoveIndex = randomMoveIndex;
        }

        // The new question becomes the navigation base.
        startMoveIndex = currentMoveIndex;

        guessNextNameText.setText(currentOpening.getName());

        gameBoard = new ChessBoard(getContext());
        gameBoard.reset();
        gameBoard.game.loadFen(currentOpening.getMoves().get(currentMoveIndex));
        gameBoard.game.setMoveCounter(currentMoveIndex + 1);

        gameMoves = new ArrayList<>();

        for (int i = 0; i < (currentMoveIndex + 1); i++) {
            gameMoves.add(currentOpening.getMoves().get(i));
        }

        moveForwardCount = 0;
        moveBackCount = 0;

        drawBoard(guessNextGrid);

    }

    /**
     * Guess Opening forward step through the opening's full moves list. At the start of a question
     * startMoveIndex is the last entry, so this moves only after backGO or restartGO. The final
     * FEN is compared without its last character.
     */
    public void forwardGO() {

        if (!(gameBoard.game.getFen().trim().substring(0, gameBoard.game.getFen().trim().length() - 1).equals(currentOpening.getMoves().get(currentOpening.getMoves().size() - 1).trim().substring(0, currentOpening.getMoves().get(currentOpening.getMoves().size() - 1).length() - 1)))) {

            moveForwardCount += 1;
            // Uses the same offset arithmetic as forwardGN, but on the full moves list, so
            // positions past any point are reachable.
            gameBoard.game.loadFen(currentOpening.getMoves().get(startMoveIndex + moveForwardCount - moveBackCount).trim());
            drawBoard(guessOpeningGrid);
        }
    }

    /**
     * Guess Opening back step, stopping at the start position. Unlike backGN it has no
     * answerInProgress guard.
     */
    public void backGO() {
        if (!gameBoard.game.getFen(true).equals(startingFen)) {

            moveBackCount += 1;
            gameBoard.game.loadFen(currentOpening.getMoves().get(startMoveIndex + moveForwardCount - moveBackCount).trim());
            drawBoard(guessOpeningGrid);
        }
    }

    /**
     * Judges a tapped answer button, scores it and schedules the next question after 1200 ms.
     */
    public void chooseGO (View view) {

        // One choice a question: taps wait until the delayed step to the next question.
        if (answerInProgress) return;
        answerInProgress = true;

        // The tapped button's label is compared with currentOpening's name to judge the answer.
        Button optionButtonClicked = guessOpeningLayout.findViewById(view.getId());
        String clickedString = optionButtonClicked.getText().toString();

        if (clickedString.equals(currentOpening.getName())) {

            try {
                currentToast.cancel();
            } catch (Exception e) {}

            currentToast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.correct), Toast.LENGTH_SHORT);
            currentToast.show();

            correctCount += 1;


            // After 1200 ms the flag is cleared and nextGuessOpening sets up the next question.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    answerInProgress = false;
                    try {
                        nextGuessOpening();
                        currentToast.cancel();
                    } catch (Exception e) {
                        Log.v("xx", "" + e);
                        Log.v("xx", "press before handler completed");
                    }
                }
            }, 1200);
        }

        else {

            try {
                currentToast.cancel();
            } catch (Exception e) {}

            // The wrong-answer toast names the right opening. The next question follows after the
            // same 1200 ms.
            currentToast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.wrong) + " Correct answer: " + currentOpening.getName(), Toast.LENGTH_SHORT);
            currentToast.show();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    answerInProgress = false;
                    try {
                        nextGuessOpening();
                    } catch (Exception e) {
                        Log.v("xx", "" + e);
                        Log.v("xx", "press before handler completed");
                    }
                }
            }, 1200);
        }

        // Counted at once for both outcomes, before the delayed step runs.
        answeredCount += 1;

        String score1= getResources().getString(R.string.score);
        String score2 = score1 + " " + correctCount + "/" + answeredCount;
        guessOpeningScoreText.setText(score2);
    }

    /**
     * Calls reset on the board and makes entry 0 the navigation base. forwardGN then walks
     * gameMoves from the start up to the question position.
     */
    public void restartGN() {

        if (!answerInProgress) {

            gameBoard.reset();
            drawBoard(guessNextGrid);
            moveForwardCount = 0;
            moveBackCount = 0;
            startMoveIndex = 0;
        }
    }

    /**
     * Same reset as restartGN, for Guess Opening, with no answerInProgress guard. forwardGO can
     * then walk the whole moves list.
     */
    public void restartGO() {

        gameBoard.reset();
        drawBoard(guessOpeningGrid);
        moveForwardCount = 0;
        moveBackCount = 0;
        startMoveIndex = 0;
    }

    /**
     * Replaces selectedOpenings with a new empty list instead of clearing the old one, then
     * empties the view. The toast closes after 500 ms.
     */
    public void clearSelectedQ() {

        selectedOpenings = new ArrayList<>();
        populateList(selectedOpenings);


        currentToast = Toast.makeText(getActivity().getApplicationContext(), "All openings cleared!", Toast.LENGTH_SHORT);
        currentToast.show();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    currentToast.cancel();
                } catch (Exception e) {
                    Log.v("xx", "" + e);
                    Log.v("xx", "press before handler completed");
                }
            }
        }, 500);
    }

    /**
     * Hides the soft keyboard for both the fragment's window and the focused view when the page
     * becomes visible. getView or getCurrentFocus may return null at that point, and the resulting
     * exception is swallowed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // hide the soft keyboard when the quiz page is shown
        if (isVisibleToUser) {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
            }
        }
    }

}
