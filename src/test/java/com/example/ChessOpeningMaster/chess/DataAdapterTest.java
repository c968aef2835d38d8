package com.example.ChessOpeningMaster.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * DataAdapter's three queries on the opening database that ships in the assets.
 */
@RunWith(RobolectricTestRunner.class)
public class DataAdapterTest {

    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                // getColumnIndex gives -1 when the column is missing, and getString then fails.
                names.add(cursor.getString(cursor.getColumnIndex("Name")));
            } while (cursor.moveToNext());
        }
        // Closed here so callers need only the names.
        cursor.close();
        return names;
    }

    @Test
    public void queriesByNameAndPosition() {
        DataAdapter database = new DataAdapter(RuntimeEnvironment.getApplication()).createDataBase().open();

        // A quote in the searched name is part of the name, not the end of the SQL text.
        List<String> gambits = names(database.searchByName("King's gambit"));
        assertTrue(gambits.contains("C30 King's gambit"));
        assertTrue(gambits.contains("C33 King's gambit accepted"));

        // A position inside a line (the key without counters) finds every line through it.
        List<String> through = names(database.searchFen("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq -"));
        assertTrue(through.contains("C41 Philidor's defence"));
        assertTrue(through.contains("C60 Ruy Lopez (Spanish opening)"));
        // The King's gambit plays 2. f4, so it never reaches this position with 2. Nf3.
        assertFalse(through.contains("C30 King's gambit"));

        // An exact name gives that line alone, with its moves and positions.
        Cursor line = database.findByName("C60 Ruy Lopez (Spanish opening)");
        assertEquals(1, line.getCount());
        assertEquals("1. e4 e5 2. Nf3 Nc6 3. Bb5", line.getString(line.getColumnIndex("PGN")));
        // endsWith: the column holds every position of the line, and the last one, with its
        // counters, is the end of the line.
        assertTrue(line.getString(line.getColumnIndex("FEN")).endsWith(
                "r1bqkbnr/pppp1ppp/2n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R b KQkq - 3 3"));
        line.close();
        database.close();
    }
}
