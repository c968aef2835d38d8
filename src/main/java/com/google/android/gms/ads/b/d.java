/*
 * An immutable options object filled by a fluent builder: each builder setter stores one value and
 * returns the same builder for chaining, and the builder's a() copies the current values into a
 * new d whose final fields never change afterward.
 */
package com.google.android.gms.ads.b;

import com.google.android.gms.internal.are;

@are
public final class d {
    private final boolean a;
    private final int b;
    private final boolean c;
    private final com.google.android.gms.ads.VideoOptions e;
    private final int d;

    private d(a builder) {
        this.a = builder.a;
        this.b = builder.b;
        this.c = builder.c;
        // Builder field names are crossed here: builder e feeds d and builder d feeds e, so
        // getter d() returns the int and e() returns the VideoOptions.
        this.d = builder.e;
        this.e = builder.d;
    }

    public final boolean a() {
        return this.a;
    }

    public final int b() {
        return this.b;
    }

    public final boolean c() {
        return this.c;
    }

    public final int d() {
        return this.d;
    }

    public final com.google.android.gms.ads.VideoOptions e() {
        return this.e;
    }

    /***
     * Builder class for d
     */
    public static final class a {
        /**
         * Until set, both flags are false, b is -1, the VideoOptions is null and e is 1.
         */
        private boolean a = false;
        private int b = -1;
        private boolean c = false;
        private com.google.android.gms.ads.VideoOptions d;
        private int e = 1;

        public final d.a a(boolean value) {
            this.a = value;
            return this;
        }

        /**
         * Overloads are picked by argument type: a(true) sets a, a(5) sets b and a(options) sets
         * d, while b(false) sets c and b(2) sets e.
         */
        public final a a(int value) {
            this.b = value;
            return this;
        }

        public final a b(boolean value) {
            this.c = value;
            return this;
        }

        public final a a(com.google.android.gms.ads.VideoOptions value) {
            this.d = value;
            return this;
        }

        public final a b(int value) {
            this.e = value;
            return this;
        }

        /**
         * Each call builds a fresh d from the builder's current values, so later setter calls
         * leave earlier instances unchanged.
         */
        public final d a() {
            return new d(this);
        }
    }
}
