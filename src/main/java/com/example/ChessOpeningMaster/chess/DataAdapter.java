/*
 * Gives the app query access to the bundled openings database through DataBaseHelper. Callers run
 * createDataBase and then open before any query, because database stays null until open succeeds.
 * Each query returns a cursor already moved onto its first row, or past the end when nothing
 * matches.
 */
package com.example.ChessOpeningMaster.chess;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;

public class DataAdapter {

    /////////////////////////////////////////////////////////////////////
    //////////////----------   Instance Variables   ------//////////////
    /////////////////////////////////////////////////////////////////////

    private final Context context;
    private DataBaseHelper helper;
    private SQLiteDatabase database;

    /////////////////////////////////////////////////////////////////////
    //////////////-----------------   Constructor   ------//////////////
    /////////////////////////////////////////////////////////////////////

    public DataAdapter(Context context){

        this.context = context;
        helper = new DataBaseHelper(context);

    }

    /////////////////////////////////////////////////////////////////////
    //////////////-------------   Database Methods   ------//////////////
    /////////////////////////////////////////////////////////////////////

    public DataAdapter createDataBase() {
        // An IOException from the helper is logged and turned into an unchecked Error.
        try {
            helper.createDataBase();
        } catch (IOException e) {
            Log.e("DataAdapter", e.toString()+"  UnableToCreateDatabase");
            throw new Error("UnableToCreateDatabase");
        }
        return this;
    }

    public DataAdapter open() {
        // Opens the read-only copy through the helper, then closes everything the helper holds. It
        // then takes the helper's own readable database, which is the one the queries use.
        try {
            helper.openDatabase();
            helper.close();
            database = helper.getReadableDatabase();
        } catch (SQLException sqle) {
            Log.e("DataAdapter", "open >>"+ sqle.toString());
            throw sqle;
        }
        return this;
    }

    public void close() {
        helper.close();
    }


    /////////////////////////////////////////////////////////////////////
    //////////////-----------   Database Queries   ------//////////////
    /////////////////////////////////////////////////////////////////////



    public Cursor searchByName(String name) {
        // Doubling single quotes keeps the text a single SQL literal: King's Gambit becomes
        // 'King''s Gambit'. The pattern matches names that contain the text anywhere, up to 30
        // rows.
        String newName = name.replace("'", "''").trim();
        try {
            String sql = "SELECT * FROM myTable WHERE Name LIKE '%" + newName +  "%' LIMIT 30";
            Cursor c = database.rawQuery(sql, null);
            // moveToNext steps from before the first row onto the first, so callers read the
            // current row without moving first.
            if (c != null) {
                c.moveToNext();
            }
            return c;
        } catch (SQLException sqle) {
            Log.e("DataAdapter", "getTestData >>"+ sqle.toString());
            throw sqle;
        }
    }
    
    public Cursor searchFen(String fen){
        try{
            String sql = "SELECT * FROM myTable WHERE fen LIKE ? LIMIT 200";
            // The FEN is bound as a parameter and wrapped in % for a substring match, up to 200
            // rows. A % or _ inside it acts as a LIKE wildcard.
            Cursor c = database.rawQuery(sql, new String[]{"%" + fen + "%"});
            if (c!=null){
                c.moveToNext();
            }
            return c;
        } catch (SQLException sqle) {
            Log.e("DataAdapter", "getTestData >>"+ sqle.toString());
            throw sqle;
        }
    }

    public Cursor findByName(String name) {
        String newName = name.replace("'", "''").trim();
        try {
            // Matches the whole trimmed name exactly, with quotes doubled as in searchByName, and
            // has no row limit.
            String sql = "SELECT * FROM myTable WHERE Name = '" + newName.trim() +"'";
            Cursor c = database.rawQuery(sql, null);
            if (c != null) {
                c.moveToNext();
            }
            return c;
        } catch (SQLException sqle) {
            Log.e("DataAdapter", "getTestData >>"+ sqle.toString());
            throw sqle;
        }
    }
}
