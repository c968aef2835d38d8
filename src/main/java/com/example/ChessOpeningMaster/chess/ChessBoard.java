/*
 * Bridges a board UI that numbers squares as file*8 + (rank-1) to the engine's Game and
 * MoveHistory. Each move method converts UI positions to engine indexes by swapping the two base-8
 * digits. It then tests or plays the move on game and appends it to history. reset must run first,
 * since game and history are null until then.
 */
package com.example.ChessOpeningMaster.chess;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.example.ChessOpeningMaster.chess.engine.rules.Ruleset;
import com.example.ChessOpeningMaster.chess.engine.moves.GameExporter;
import com.example.ChessOpeningMaster.chess.engine.moves.Move;
import com.example.ChessOpeningMaster.chess.engine.moves.MoveHistory;
import com.example.ChessOpeningMaster.chess.engine.Game;
import com.example.ChessOpeningMaster.chess.engine.Piece;
import com.example.ChessOpeningMaster.chess.engine.Square;

import java.util.ArrayList;
import java.util.List;

public class ChessBoard
{
    MoveHistory history;
    Game      game;
    int       selectedSquare = 0;
    boolean pieceSelected;
    private Context context;

    public ChessBoard (Context context)
    {
        this.context = context;
    }

    /**
     * Swaps the two digits: UI position 33 (e2) gives 33/8 + (33%8)*8 = 4 + 8 = 12. The move
     * methods repeat this formula inline.
     */
    public Square toSquare(int position)
    {
        // integer division, modulo division
        int index = position/8+(position % 8)*8;
        return Square.fromIndex(index);
    }

    /**
     * Reads only the first four characters. 'e2e4' gives 4*8 + (2-1) = 33 and 4*8 + 3 = 35, so the
     * result is [33, 35]. A promotion letter is ignored. An unknown file letter gets -1 from
     * indexOf, and a short string or a non-digit rank throws.
     */
    public ArrayList<Integer> parseMove(String move) {
        Integer sourcePosition = ("abcdefgh".indexOf(move.charAt(0)) * 8) + (Integer.valueOf(move.substring(1, 2)) - 1);
        Integer destinationPosition = ("abcdefgh".indexOf(move.charAt(2)) * 8) + (Integer.valueOf(move.substring(3, 4)) - 1);

        ArrayList<Integer> moveList = new ArrayList<Integer>();
        moveList.add(sourcePosition);
        moveList.add(destinationPosition);

        return moveList;
    }

    public void reset()
    {
        game = new Game(new Ruleset(), true);
        pieceSelected = false;
        history = new MoveHistory();
    }

    public boolean isLegalMove(int source, int destination)
    {
        int s = source / 8 + (source % 8) * 8;
        int d = destination / 8 + (destination % 8) * 8;
        Move move = new Move(Square.fromIndex(s), Square.fromIndex(d));
        return game.isLegal(move, true);
    }

    public boolean isLegalMove(int source, int destination, Piece promotion)
    {
        int s = source / 8 + (source % 8) * 8;
        int d = destination / 8 + (destination % 8) * 8;
        Move move = new Move(Square.fromIndex(s), Square.fromIndex(d), promotion);
        return game.isLegal(move, true);
    }

    public void toggleSelection()
    {
        pieceSelected = !pieceSelected;
    }

    public void setSelectedSquare(int selectedSquare)
    {
        this.selectedSquare = selectedSquare;
    }

    public void makeMove(int source, int destination)
    {
        int s = source / 8+(source % 8)*8;
        int d = destination / 8+(destination % 8)*8;
        game.doMove(new Move(Square.fromIndex(s), Square.fromIndex(d)));
        history.add(new Move(Square.fromIndex(s), Square.fromIndex(d)));

        // At most one toast shows, checked in the order stalemate, checkmate, check.
        if (game.isStalemate() == true){
            Toast.makeText(context, "Stalemate!", Toast.LENGTH_SHORT).show();
        }
        else if (game.isCheckmate() == true){
            Toast.makeText(context, "Checkmate!", Toast.LENGTH_SHORT).show();
        }
        else if(game.isCheck()){
            Toast.makeText(context, "Check!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records the move like the two-argument form but shows no toast.
     */
    public void makeMove(int source, int destination, Piece promotion)
    {
        int s = source / 8+(source % 8)*8;
        int d = destination / 8+(destination % 8)*8;
        game.doMove(new Move(Square.fromIndex(s), Square.fromIndex(d), promotion));

        history.add(new Move(Square.fromIndex(s), Square.fromIndex(d), promotion));
    }

    /**
     * Derives its answer from exported move text, not from a move generator. For each place the
     * selected square's lowercase name appears, it takes the two characters that follow. With
     * square e2 and text containing 'e2e4' it collects 'e4', which is returned as 4*8 + 3 = 35.
     */
    public ArrayList getLegalMoves(int selected)
    {
        Square in = toSquare(selected);
        List<String> selectionList = new ArrayList<String>();
        String entireSelection = "";
        ArrayList<Integer> legalSquares = new ArrayList<Integer>();

        // Any exception while exporting or scanning, such as a substring past the end of the text,
        // is swallowed, and the pairs already found are kept.
        try {
            String pgn = GameExporter.getInstance().exportMoves(game).toString();
            String move = in.toString().toLowerCase();
            int g = pgn.indexOf(move);

            while(g>=0) {
                selectionList.add(pgn.substring((g+2), (g+4)));
                g = pgn.indexOf(move, g+3);
            }
        }catch(Exception e){
        }

        for (int i = 0;i < selectionList.size();i++)
        {
            entireSelection += selectionList.get(i);
        }

        for (int i = 0; i<entireSelection.length(); i=i+2){
            int file = "abcdefgh".indexOf(entireSelection.charAt(i)) * 8;

            Log.v("legal", entireSelection);

            legalSquares.add(file + (Integer.valueOf(String.valueOf(entireSelection.charAt(i+1))) - 1));
        }
        return legalSquares;
    }
}
