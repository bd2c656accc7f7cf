/*
 * Adds two per-iteratee fields to Play's Iteratee type through AspectJ inter-type declarations: a
 * tag holding step and chunking state, and an info record that identifies the iteratee to the
 * tracer. When a global ActionTracer exists, is enabled and its trace is tracing, each Iteratee
 * construction gets a fresh info and is reported as created. Each fold is then reported as folded
 * and runs with its folder wrapped in a StepTracerHook that carries the tracer, the info and the
 * chunking flag. Otherwise fold proceeds with the original folder, and readers of a missing info
 * fall back to a zero info.
 */
package com.typesafe.atmos.trace;

import org.aspectj.internal.lang.annotation.ajcDeclareParents;
import org.aspectj.internal.lang.annotation.ajcPrivileged;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.ProceedingJoinPoint;

import play.api.libs.iteratee.Iteratee;

import scala.Function1;
import scala.concurrent.ExecutionContext;

/**
 * Iteratee tracer aspect.
 */
@Aspect
@ajcPrivileged
public class IterateeTraceAspect {

    // -- tag ---------------------------------------------------------------

    /**
     * Introduce the {@link IterateeTag} mixin into the play.api.libs.iteratee.Iteratee type.
     */
    @ajcDeclareParents(targetTypePattern = "play.api.libs.iteratee.Iteratee", parentTypes = "com.typesafe.atmos.trace.IterateeTag", isExtends = false)
    void ajc$declare_parents_1() {}

    /**
     * The initializer is empty, so the tag field starts as null on every iteratee; setChunking,
     * chunking and tag below all branch on that null.
     */
    public static void ajc$interFieldInit$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag(Iteratee iteratee) {}

    public static IterateeTagData ajc$interFieldGetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag(Iteratee iteratee) {
        // Reads go through an accessor on the iteratee itself, because the static helpers here
        // cannot reach the introduced field directly.
        return iteratee.ajc$interFieldGet$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag();
    }

    public static void ajc$interFieldSetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag(Iteratee iteratee, IterateeTagData tag) {
        iteratee.ajc$interFieldSet$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag(tag);
    }

    /**
     * Returns the raw field, which may still be null, unlike tag() further down.
     */
    public static IterateeTagData ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$tag(Iteratee iteratee) {
        return ajc$interFieldGetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag(iteratee);
    }

    public static IterateeTagData ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$tag(Iteratee iteratee) {
        // Calls the introduced method on the instance, so every read in this class goes through
        // the iteratee's own atmos$tag.
        return iteratee.atmos$tag();
    }

    public static void ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$tag(Iteratee iteratee, IterateeTagData tag) {
        ajc$interFieldSetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag(iteratee, tag);
    }

    public static void ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$tag(Iteratee iteratee, IterateeTagData tag) {
        iteratee.atmos$tag(tag);
    }

    public static void ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$setChunking(Iteratee iteratee) {
        // Installs the Chunking tag only when no tag exists yet; an existing tag, including the
        // zero tag that tag() fills in, is left in place, so setChunking after tag() has no
        // effect.
        if (ajc$interFieldGetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag(iteratee) == null)
            ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$tag(iteratee, IterateeTrace.Chunking());
    }

    public static void ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$setChunking(Iteratee iteratee) {
        iteratee.atmos$setChunking();
    }

    public static boolean ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$chunking(Iteratee iteratee) {
        // A null tag means nothing marked the iteratee, so chunking is false; otherwise the answer
        // comes from the tag's own chunking().
        if (ajc$interFieldGetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag(iteratee) != null)
            return ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$tag(iteratee).chunking();
        return false;
    }

    public static boolean ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$chunking(Iteratee iteratee) {
        return iteratee.atmos$chunking();
    }

    /**
     * Returns the tag, setting a zero tag data to the
     * mixin field if null.
     */
    public static IterateeTagData ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$tag(Iteratee iteratee) {
        // Fills a null field lazily with the zero tag, so the first call writes the field and
        // later calls only read it.
        if (ajc$interFieldGetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag(iteratee) == null) {
            ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$tag(iteratee, IterateeTrace.ZeroIterateeTagData());
            // Reads the field back after the write instead of returning the zero value directly,
            // so the caller gets what the iteratee now holds.
            return ajc$interFieldGetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag(iteratee);
        }
        return ajc$interFieldGetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$tag(iteratee);
    }

    public static IterateeTagData ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$tag(Iteratee iteratee) {
        return iteratee.tag();
    }

    /**
     * Tracing is enabled when a tracer exists and is enabled.
     */
    public boolean enabled(ActionTracer tracer) {
        // A null tracer counts as disabled, so callers need no separate null check.
        if (tracer != null && tracer.enabled())
            return true;
        else
            return false;
    }

    public boolean disabled(ActionTracer tracer) {
        // Exact negation of enabled, with the same null handling.
        if (tracer != null && tracer.enabled())
            return false;
        else
            return true;
    }

    public boolean tracing(ActionTracer tracer) {
        // The && short-circuits, so tracer.trace() is called only when tracer is non-null and
        // enabled.
        if (enabled(tracer) && tracer.trace().tracing())
            return true;
        else
            return false;
    }

    // -- info --------------------------------------------------------------

    /**
     * Introduce the {@link TraceInfo} mixin into the Iteratee type.
     */
    @ajcDeclareParents(targetTypePattern = "play.api.libs.iteratee.Iteratee", parentTypes = "com.typesafe.atmos.trace.TraceInfo", isExtends = false)
    void ajc$declare_parents_2() {}

    /**
     * The info field also starts null, and stays null for any iteratee built while tracing was
     * off.
     */
    public static void ajc$interFieldInit$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$info(Iteratee iteratee) {}

    public static IterateeInfo ajc$interFieldGetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$info(Iteratee iteratee) {
        return iteratee.ajc$interFieldGet$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$info();
    }

    public static void ajc$interFieldSetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$info(Iteratee iteratee, IterateeInfo info) {
        iteratee.ajc$interFieldSet$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$info(info);
    }

    public static IterateeInfo ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$info(Iteratee iteratee) {
        // Returns the zero info instead of null, so fold advice can always hand a value to the
        // tracer even for iteratees created untraced.
        if (ajc$interFieldGetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$info(iteratee) == null) return IterateeTrace.ZeroIterateeInfo();
        else return ajc$interFieldGetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$info(iteratee);
    }

    public static IterateeInfo ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$info(Iteratee iteratee) {
        return iteratee.atmos$info();
    }

    public static void ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$info(Iteratee iteratee, IterateeInfo info) {
        ajc$interFieldSetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$info(iteratee, info);
    }

    public static void ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$info(Iteratee iteratee, IterateeInfo info) {
        iteratee.atmos$info(info);
    }

    /**
     * Get public type API.
     */
    public static Info ajc$interMethod$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$info(Iteratee iteratee) {
        // Unlike atmos$info, returns the raw field, so this public accessor yields null for an
        // untraced iteratee.
        return ajc$interFieldGetDispatch$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$_atmos$info(iteratee);
    }

    public static Info ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$info(Iteratee iteratee) {
        return iteratee.info();
    }

    /**
     * Set iteratee info for the iteratee being created and report its creation.
     */
    @Before(value = "execution(play.api.libs.iteratee.Iteratee+.new(..)) && this(iteratee)", argNames = "iteratee")
    public void beforeNew(Iteratee iteratee) {
        // The global tracer is looked up on every construction, so turning tracing on or off takes
        // effect for the next iteratee built.
        ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer)) {
            // Each traced construction gets its own info; the same object is stored on the
            // iteratee and passed to created, so later fold reports refer to it.
            IterateeInfo info = IterateeTrace.newInfo();
            ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$info(iteratee, info);
            tracer.iteratee().created(info);
        }
    }

    // -- fold --------------------------------------------------------------

    @Around(value = "execution(* play.api.libs.iteratee.Iteratee+.fold(Function1, ExecutionContext)) && this(iteratee) && args(folder, ctx)", argNames = "iteratee,folder,ctx,pjp")
    public Object aroundFold(Iteratee iteratee,
                             Function1 folder,
                             ExecutionContext ctx,
                             ProceedingJoinPoint pjp) {
        // proceed declares Throwable, so the whole body is wrapped and any failure is rethrown
        // unchanged through rethrow rather than wrapped.
        try {
            ActionTracer tracer = ActionTracer.global();
            if (tracing(tracer)) {
                // Folded is reported before the fold runs; an iteratee built while tracing was off
                // reports the zero info here.
                tracer.iteratee().folded(ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$info(iteratee));
                // The chunking flag is read once per fold, so a tag set after this point is not
                // seen by this hook.
                boolean chunking = ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$chunking(iteratee);
                // The original folder is wrapped by the hook and the hook goes to proceed in its
                // place, so the fold body sees only the hook.
                return aroundFoldProceed(iteratee, new IterateeTrace.StepTracerHook<>(tracer, ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$info(iteratee), chunking, folder), ctx, pjp);
            } else {
                // With tracing off, the fold runs with exactly the arguments it was called with.
                return aroundFoldProceed(iteratee, folder, ctx, pjp);
            }
        } catch (Throwable undeclared) {
            // rethrow never returns normally; writing throw here only satisfies the compiler's
            // need for a result on this path.
            throw rethrow(undeclared);
        }
    }

    /**
     * Both branches of aroundFold share this helper, so the argument packing lives in one place.
     */
    static Object aroundFoldProceed(Iteratee iteratee,
                       Function1 folder,
                       ExecutionContext ctx,
                       ProceedingJoinPoint pjp) throws Throwable {
        // The argument array order must match the advised fold signature (target, folder,
        // context), since proceed unpacks it by position.
        return pjp.proceed(new Object[] { iteratee, folder, ctx });
    }

    // Rethrows any throwable unchecked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime and performs no check, so the original throwable,
        // checked or not, propagates as is.
        throw (T) thrown;
    }

    // -- constructor -------------------------------------------------------

    IterateeTraceAspect() {}

    // -- settings ----------------------------------------------------------

    public static IterateeTraceAspect ajc$perSingletonInstance;

    /**
     * The aspect is a single shared instance, so any state here would be shared across all
     * iteratees and threads.
     */
    public static IterateeTraceAspect aspectOf() {
        // A failed static initialization leaves the instance null; the stored cause is attached so
        // the failure can be traced back.
        if (ajc$perSingletonInstance == null)
            throw new NoAspectBoundException("com_typesafe_atmos_trace_IterateeTraceAspect", ajc$initFailureCause);
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        // Lets callers test for the instance without catching NoAspectBoundException.
        return ajc$perSingletonInstance != null;
    }

    /**
     * Set only by the static initializer when creating the instance throws.
     */
    private static Throwable ajc$initFailureCause;

    private static void ajc$postClinit() {
        // The instance is created once, when the class initializes, before aspectOf can be called.
        ajc$perSingletonInstance = new IterateeTraceAspect();
    }

    static {
        // Failures are captured instead of thrown, so class loading still succeeds and aspectOf
        // reports the cause later.
        try {
            ajc$postClinit();
        } catch (Throwable t) {
            ajc$initFailureCause = t;
        }
    }
}
