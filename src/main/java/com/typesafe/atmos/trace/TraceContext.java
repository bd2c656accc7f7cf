/*
 * Holds a trace's id.
 */
package com.typesafe.atmos.trace;

import java.util.UUID;

/** One trace's id. */
public class TraceContext {
    public final String id;

    public TraceContext(String id) {
        this.id = id;
    }

    /** A new trace, with an id no other has. */
    static TraceContext create() {
        // A random UUID without its dashes: 32 hex characters, so the id stays one space-free
        // field of a line.
        return new TraceContext(UUID.randomUUID().toString().replace("-", ""));
    }
}
