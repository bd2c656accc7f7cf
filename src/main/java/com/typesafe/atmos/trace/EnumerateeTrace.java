/*
 * Hands out one shared chunking tag rather than a new one per call.
 */
package com.typesafe.atmos.trace;

public class EnumerateeTrace {
    private static final EnumerateeTagData CHUNKING = new EnumerateeTagData(true);

    public static EnumerateeTagData Chunking() {
        return CHUNKING;
    }
}
