/*
 * An immutable flag telling whether an iteratee chunks its output.
 */
package com.typesafe.atmos.trace;

public class IterateeTagData {
    private final boolean chunking;

    IterateeTagData(boolean chunking) {
        this.chunking = chunking;
    }

    public boolean chunking() {
        return chunking;
    }
}
