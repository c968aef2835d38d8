/*
 * Supplies the openings database by copying the chessDB.db asset into the app's database
 * directory; it creates no tables, and onCreate and onUpgrade are empty. createDataBase copies the
 * file when none exists yet. openDatabase then opens that copy read-only, and close shuts both
 * that handle and the helper's own connection.
 */
package com.example.ChessOpeningMaster.chess;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBaseHelper extends SQLiteOpenHelper {
	
//////////////////////////////////////////////////////////////////////
//////////////-----------   Instance Variables   ------//////////////
/////////////////////////////////////////////////////////////////////
	
    private static String TAG = "DataBaseHelper";
    /**
     * This is static, so every instance shares the path most recently set by a constructor.
     */
    private static String databasePath = "";
    private static String databaseName = "chessDB.db";
	private SQLiteDatabase database;
    private final Context context;

/////////////////////////////////////////////////////////////////////
//////////////--------------   Constructor   ------//////////////
///////////////////////////////////////////////////////////////////
	
    public DataBaseHelper(Context context) {
    		
    	super(context, databaseName, null, 1);
        this.databasePath = String.valueOf(context.getDatabasePath(databaseName));
        this.context = context;

    }

/////////////////////////////////////////////////////////////////////
//////////////----------   Database Methods   -------//////////////
///////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}



    /////////////////////////////////////////////////////////////
    ////////-------------- Helper Methods ----------////////////
    ////////////////////////////////////////////////////////////

    private boolean databaseExists() {
        File file = new File(databasePath);
        // Only the file's existence is checked, so an older copy is never replaced; a failed copy
        // is deleted.
        return file.isFile();
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at the end of the stream. try-with-resources
     * closes both streams even when a write fails, and the IOException propagates to
     * createDataBase.
     */
    private void copyDatabase() throws IOException {
        try (InputStream myInput = context.getAssets().open(databaseName);
             OutputStream myOutput = new FileOutputStream(databasePath)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        }
    }

    @Override
    public synchronized void close() {
        // Closes the read-only handle from openDatabase before the helper's own connection.
        if (database != null) database.close();
        super.close();

    }

    ////////////////////////////////////////////////////////////////
    //////////------------ Database Methods ---------//////////////
    ////////////////////////////////////////////////////////////////


    public void createDataBase() throws IOException {

        if (!databaseExists()) {
            // this will create empty database, by default
            this.getReadableDatabase();
            // Releases the freshly created empty database so the copy below can overwrite its
            // file.
            this.close();

            try {
                copyDatabase();
            } catch (IOException e) {
                // Removing the file makes databaseExists return false again, so a later call
                // retries the copy; this call fails with an unchecked Error.
                new File(databasePath).delete();
                throw new Error("Error copying database");
            }
        }
    }

    public boolean openDatabase() {
        // Opens by path in read-only mode, outside the helper's version handling, so
        // createDataBase must have placed the file there first.
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        return database != null;
    }

}
