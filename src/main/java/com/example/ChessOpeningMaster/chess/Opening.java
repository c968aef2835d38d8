/*
 * Plain holder for one opening's fields, each null until its setter runs. Name, moves, PGN and FEN
 * can be read back, while eco and position have setters but no getters here.
 */
package com.example.ChessOpeningMaster.chess;

import java.util.ArrayList;

public class Opening {

    private String name;
    private ArrayList<String> moves;
    private String pgn;
    private String eco;
    private String fen;
    private String position;

    public Opening(){

    }

    public String getName() {
        return this.name;
    }

    public void setName(String name){
        this.name = name;
    }

    public ArrayList<String> getMoves(){
        return this.moves;
    }



    /**
     * Stores the caller's list itself, so later changes to that list show through getMoves.
     */
    public void setMoves(ArrayList<String> moves){
        this.moves = moves;
    }

    public String getPgn(){
        return this.pgn;
    }

    public void setPgn(String pgn) {
        this.pgn = pgn;
    }

    public String getFen() {
        return this.fen;
    }

    public void setFen(String fen) {
        this.fen = fen;
    }

    /**
     * The FEN of the position the opening leads to (set for the built-in first moves).
     */
    public void setPosition(String position) {
        this.position = position;
    }

    public void setEco(String eco) {
        this.eco = eco;
    }
}
