package com.example.ChessOpeningMaster.chess;

import android.support.v7.app.AppCompatActivity;

/**
 * Holds the searchable configuration (res/xml/searchable.xml) that both SearchViews take. Nothing
 * starts it: both search listeners consume their submit.
 */
public class SearchableActivity extends AppCompatActivity {
}
