/*
 * Runs Engine searches on FEN positions limited by a move time, then reads the best move and
 * evaluation. search returns only when it has finished, so stopping early needs a second thread
 * calling stop.
 */
package com.example.ChessOpeningMaster.chess.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.ChessOpeningMaster.chess.engine.moves.GameExporter;
import com.example.ChessOpeningMaster.chess.engine.rules.Ruleset;
import com.example.ChessOpeningMaster.chess.engine.search.Engine;
import com.example.ChessOpeningMaster.chess.engine.search.SearchLimits;

import org.junit.Test;

public class EngineTest {

    private static Engine search(String fen, long ms) {
        Engine engine = new Engine(new EngineOptions());
        SearchLimits limits = new SearchLimits();
        limits.setMoveTime(ms);
        engine.search(limits, fen);
        return engine;
    }

    @Test
    public void findsMateInOne() {
        // This is a back-rank mate in one, and any evaluation above 10000 is taken as a mate.
        Engine engine = search("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1", 2000);
        assertEquals("a1a8", engine.getBestMove());
        assertTrue(engine.getEvaluation() > 10000);
    }

    @Test
    public void winsHangingQueen() {
        // Black's queen on g5 can be taken by the c1 bishop.
        Engine engine = search("rnb1kbnr/pppp1ppp/8/4p1q1/3PP3/8/PPP2PPP/RNBQKBNR w KQkq - 0 1", 1000);
        assertEquals("c1g5", engine.getBestMove());
    }

    @Test
    public void stopEndsSearchEarly() throws InterruptedException {
        final Engine engine = new Engine(new EngineOptions());
        // The stopper sleeps 300 ms and then calls stop; if it is interrupted first, it returns
        // without stopping.
        Thread stopper = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                engine.stop();
            }
        });
        SearchLimits limits = new SearchLimits();
        limits.setMoveTime(60000);
        long start = System.currentTimeMillis();
        stopper.start();
        engine.search(limits, "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        // This bound is far below the 60-second move time, so the search must have ended because
        // of stop.
        assertTrue(System.currentTimeMillis() - start < 5000);
        String legal = GameExporter.getInstance().exportMoves(new Game(new Ruleset(), true));
        // Even a stopped search must give one of the start position's legal moves; contains checks
        // for it as a substring of the exported list.
        assertTrue(legal.contains(engine.getBestMove()));
        // Joining keeps the stopper thread from outliving the test.
        stopper.join();
    }
}
