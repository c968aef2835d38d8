/*
 * Starts MainActivity and checks the first screen: the three tab titles, the pager on the Explore
 * page, the explorer board's FEN, an 18-entry move list and the copy-FEN toolbar item.
 */
package com.example.ChessOpeningMaster.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.ChessOpeningMasterFree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts on the Explore page with the start position and the built-in first moves.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnExplorerWithFirstMoves() {
        MainActivity activity = TestApp.start();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Quiz", tabs.getTabAt(0).getText().toString());
        assertEquals("Explore", tabs.getTabAt(1).getText().toString());
        assertEquals("Search", tabs.getTabAt(2).getText().toString());
        // Pager index 1 matches the Explore tab asserted above.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());

        // Index 1 of the activity's fragments is the explorer.
        ExplorerFragment explorer = (ExplorerFragment) activity.fragments.get(1);
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", explorer.boardState.game.getFen());
        ListView list = activity.findViewById(R.id.listView);
        // This counts the adapter's items, not laid-out rows, so no measure pass is needed.
        assertEquals(18, list.getAdapter().getCount());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar menu must already be inflated once setup has run.
        assertNotNull(toolbar.getMenu().findItem(R.id.copyFENToClipboard));
    }
}
