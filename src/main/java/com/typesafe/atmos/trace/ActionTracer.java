/*
 * Holds one shared Trace and the three event recorders built on it, so action, Netty and iteratee
 * events all go to the same output and read the same per-thread context.
 */
package com.typesafe.atmos.trace;

/**
 * The process's tracer, made on first use from the system properties trace.enabled (default
 * true) and trace.output (a file events are appended to; standard output when unset).
 */
public class ActionTracer {
    /**
     * Holder class: the tracer is built, and the properties read, only when global() first touches
     * Global, and class initialisation makes that happen once.
     */
    private static class Global {
        static final ActionTracer tracer = new ActionTracer(
                Boolean.parseBoolean(System.getProperty("trace.enabled", "true")), System.getProperty("trace.output"));
    }

    private final boolean enabled;
    private final Trace trace;
    private final ActionTrace action;
    private final NettyTrace netty;
    private final IterateeTrace iteratee;

    ActionTracer(boolean enabled, String output) {
        this.enabled = enabled;
        // A disabled tracer never writes, so it leaves the output untouched.
        this.trace = new Trace(enabled ? output : null);
        this.action = new ActionTrace(trace);
        this.netty = new NettyTrace(trace);
        this.iteratee = new IterateeTrace(trace);
    }

    public static ActionTracer global() {
        return Global.tracer;
    }

    public boolean enabled() {
        return enabled;
    }

    public Trace trace() {
        return trace;
    }

    public ActionTrace action() {
        return action;
    }

    public NettyTrace netty() {
        return netty;
    }

    public IterateeTrace iteratee() {
        return iteratee;
    }
}
