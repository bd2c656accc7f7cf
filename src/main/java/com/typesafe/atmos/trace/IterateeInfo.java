/*
 * Wraps an iteratee's id; it prints as the bare number in trace lines.
 */
package com.typesafe.atmos.trace;

/** An iteratee's id in the trace. */
public class IterateeInfo implements Info {
    public final long id;

    IterateeInfo(long id) {
        this.id = id;
    }

    public String toString() {
        return String.valueOf(id);
    }
}
