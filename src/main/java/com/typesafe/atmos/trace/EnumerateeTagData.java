/*
 * An immutable flag telling whether an enumeratee chunks its output.
 */
package com.typesafe.atmos.trace;

public class EnumerateeTagData {
    private final boolean chunking;

    EnumerateeTagData(boolean chunking) {
        this.chunking = chunking;
    }

    public boolean chunking() {
        return chunking;
    }
}
