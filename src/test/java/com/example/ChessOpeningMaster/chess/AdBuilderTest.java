package com.example.ChessOpeningMaster.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.b.d;
import com.google.android.gms.ads.VideoOptions;

import org.junit.Test;

/** com.google.android.gms.ads.b.d and its builder d.a. */
public class AdBuilderTest {

    /** Each getter returns its setter's value; b(int) feeds d() and the VideoOptions e(). */
    @Test
    public void builtValues() {
        VideoOptions videoOptions = new VideoOptions.Builder().build();
        // The chained setters all return the builder; a(boolean) and a(int), b(boolean) and b(int)
        // differ only in argument type.
        d built = new d.a().a(true).a(7).b(true).b(3).a(videoOptions).a();
        assertTrue(built.a());
        assertEquals(7, built.b());
        assertTrue(built.c());
        assertEquals(3, built.d());
        // assertSame, so e() must return the very VideoOptions passed in.
        assertSame(videoOptions, built.e());
    }

    /** With no setter called, the defaults the comments name. */
    @Test
    public void defaults() {
        d built = new d.a().a();
        assertFalse(built.a());
        assertEquals(-1, built.b());
        assertFalse(built.c());
        assertEquals(1, built.d());
        assertNull(built.e());
    }

    /** A setter called after building leaves the earlier result unchanged. */
    @Test
    public void laterSetterLeavesEarlierBuildUnchanged() {
        // The builder is kept and set again after a(), so first must not follow later changes.
        d.a builder = new d.a().a(5);
        d first = builder.a();
        builder.a(9);
        assertEquals(5, first.b());
        assertEquals(9, builder.a().b());
    }
}
