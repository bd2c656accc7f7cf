/*
 * Records iteratee events under the current trace id: creation and folding with the iteratee's
 * numeric id, and each step a fold sees, named done, cont or error. A step gets a trailing
 * "chunking" when the iteratee chunks. Ids come from one counter shared by every instance.
 * StepTracerHook wraps a folder so that the step is recorded before the folder runs.
 */
package com.typesafe.atmos.trace;

import java.util.concurrent.atomic.AtomicLong;

import play.api.libs.iteratee.Step;

import scala.Function1;
import scala.runtime.AbstractFunction1;

/** Events of iteratees: each one made, each fold and the step it folds. */
public class IterateeTrace {
    private static final IterateeTagData CHUNKING = new IterateeTagData(true);
    /**
     * These are shared defaults: a non-chunking tag, and an info with id 0, which newInfo never
     * returns because its counter starts above zero.
     */
    private static final IterateeTagData ZERO_TAG = new IterateeTagData(false);
    private static final IterateeInfo ZERO_INFO = new IterateeInfo(0);
    /**
     * The counter is static and atomic, so ids stay distinct across threads and tracers; the first
     * id handed out is 1.
     */
    private static final AtomicLong ids = new AtomicLong();

    private final Trace trace;

    IterateeTrace(Trace trace) {
        this.trace = trace;
    }

    public void created(IterateeInfo info) {
        trace.record("created", info);
    }

    public void folded(IterateeInfo info) {
        trace.record("folded", info);
    }

    public void done(IterateeInfo info, boolean chunking) {
        step("done", info, chunking);
    }

    public void cont(IterateeInfo info, boolean chunking) {
        step("cont", info, chunking);
    }

    public void error(IterateeInfo info, boolean chunking) {
        step("error", info, chunking);
    }

    private void step(String name, IterateeInfo info, boolean chunking) {
        // The chunking flag adds one detail. For example, cont for iteratee 7 prints "<id> cont 7
        // chunking" while chunking and "<id> cont 7" otherwise.
        if (chunking) trace.record(name, info, "chunking");
        else trace.record(name, info);
    }

    public static IterateeTagData Chunking() {
        return CHUNKING;
    }

    public static IterateeTagData ZeroIterateeTagData() {
        return ZERO_TAG;
    }

    public static IterateeInfo ZeroIterateeInfo() {
        return ZERO_INFO;
    }

    public static IterateeInfo newInfo() {
        return new IterateeInfo(ids.incrementAndGet());
    }

    /** Stands for an iteratee's folder: records the step it is applied to, then gives the folder's result. */
    public static class StepTracerHook<A, B> extends AbstractFunction1<A, B> {
        private final ActionTracer tracer;
        private final IterateeInfo info;
        private final boolean chunking;
        private final Function1<A, B> folder;

        public StepTracerHook(ActionTracer tracer, IterateeInfo info, boolean chunking, Function1<A, B> folder) {
            this.tracer = tracer;
            this.info = info;
            this.chunking = chunking;
            this.folder = folder;
        }

        public B apply(A step) {
            // Any step that is neither Done nor Cont is recorded as error. The step is recorded
            // before the folder runs, so it is logged even if the folder throws.
            if (step instanceof Step.Done) tracer.iteratee().done(info, chunking);
            else if (step instanceof Step.Cont) tracer.iteratee().cont(info, chunking);
            else tracer.iteratee().error(info, chunking);
            return folder.apply(step);
        }
    }
}
