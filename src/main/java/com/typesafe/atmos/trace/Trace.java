/*
 * Owns where events go and which trace the current thread belongs to; all recorders share one
 * instance.
 */
package com.typesafe.atmos.trace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The trace output and the thread's current trace context. Each event is one line: the trace id
 * ("-" when no context is current), the event's name, then its details, space separated.
 */
public class Trace {
    private final PrintStream out;
    private final Local local = new Local();

    Trace(String output) {
        PrintStream stream = System.out;
        if (output != null) {
            try {
                // Appends in UTF-8 with autoflush, so each line reaches the file as soon as it is
                // printed, and lines from earlier runs are kept.
                stream = new PrintStream(new FileOutputStream(output, true), true, "UTF-8");
            } catch (IOException e) {
                // An output that cannot be opened, such as a directory, leaves out null, which
                // tracing() reports as false.
                stream = null;
            }
        }
        out = stream;
    }

    /** True while the trace output takes events: false when it could not be opened or a write failed. */
    public boolean tracing() {
        return out != null && !out.checkError();
    }

    public Local local() {
        return local;
    }

    void record(String name, Object... details) {
        TraceContext context = local.get();
        // For example, with context "abc" current, record("simpleResult", 200) prints "abc
        // simpleResult 200".
        StringBuilder line = new StringBuilder(context == null ? "-" : context.id).append(' ').append(name);
        for (Object detail : details)
            line.append(' ').append(detail);
        out.println(line);
    }

    /** The thread's current context: start makes one current, end clears it. */
    public static class Local extends ThreadLocal<TraceContext> {
        public void start(TraceContext context) {
            set(context);
        }

        public void end() {
            remove();
        }
    }
}
