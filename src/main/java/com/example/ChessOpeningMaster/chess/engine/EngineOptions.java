package com.example.ChessOpeningMaster.chess.engine;

/**
 * Options for a {@link com.example.ChessOpeningMaster.chess.engine.search.Engine}; there are none yet.
 */
public class EngineOptions {
}
