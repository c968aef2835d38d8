package com.example.ChessOpeningMaster.chess;

import android.support.v4.a.h;
import android.support.v4.a.m;
import android.support.v4.a.q;

import java.util.List;

/**
 * Supplies a fixed list of fragments, one per tab, in list order.
 */
public class FragmentTabAdapter extends q {

    private List<h> fragments;

    public FragmentTabAdapter(m fm, List<h> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public h a(int position) {
        // The position must be less than the list size, otherwise get throws.
        return fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }
}
