/*
 * Attaches a tag to every Play Enumeratee and uses it to carry a chunking mark onto the Iteratees
 * that Enumeratee is applied to. Enumeratee is declared to implement EnumerateeTag and gains a tag
 * field with accessors. atmos$setChunking stores EnumerateeTrace.Chunking() only when no tag
 * exists, and atmos$chunking treats a missing tag as false. Around advice on applyOn copies the
 * mark to the inner Iteratee before proceeding, only while the global ActionTracer is tracing.
 */
package com.typesafe.atmos.trace;

import org.aspectj.internal.lang.annotation.ajcDeclareParents;
import org.aspectj.internal.lang.annotation.ajcPrivileged;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.ProceedingJoinPoint;

import play.api.libs.iteratee.Enumeratee;
import play.api.libs.iteratee.Iteratee;

@Aspect
@ajcPrivileged
public class EnumerateeTraceAspect {
  /**
   * Holds whatever the static initializer threw; aspectOf reports it as the cause.
   */
  private static Throwable ajc$initFailureCause;
  /**
   * The one shared instance, null only if creation failed.
   */
  public static EnumerateeTraceAspect ajc$perSingletonInstance;

  static {
    // Storing the failure lets class loading finish; hasAspect then returns false.
    try {
      ajc$postClinit();
    } catch (Throwable e) {
      ajc$initFailureCause = e;
    }
  }

  /**
   * Package-private, so the instance comes from ajc$postClinit.
   */
  EnumerateeTraceAspect() {}

  // Enumeratee implements EnumerateeTag
  @ajcDeclareParents(targetTypePattern = "play.api.libs.iteratee.Enumeratee", parentTypes = "com.typesafe.atmos.trace.EnumerateeTag", isExtends = false)
  void ajc$declare_parents_1() {}

  // Extra field injected to store the tag
  public static void ajc$interFieldInit$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$_atmos$tag(Enumeratee ajc$this_) {}

  /**
   * Reads the tag field on the given Enumeratee; it is null until a tag is set.
   */
  public static EnumerateeTagData ajc$interFieldGetDispatch$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$_atmos$tag(Enumeratee enumeratee) {
    return enumeratee.ajc$interFieldGet$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$_atmos$tag();
  }

  /**
   * Writes the tag field on the given Enumeratee.
   */
  public static void ajc$interFieldSetDispatch$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$_atmos$tag(Enumeratee enumeratee,
      EnumerateeTagData data) {
    enumeratee.ajc$interFieldSet$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$_atmos$tag(data);
  }

  /**
   * Body of the atmos$tag() getter, reading through the field dispatch.
   */
  public static EnumerateeTagData ajc$interMethod$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$tag(Enumeratee ajc$this_) {
    return ajc$interFieldGetDispatch$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$_atmos$tag(ajc$this_);
  }

  /**
   * Routes a read through the Enumeratee's own atmos$tag().
   */
  public static EnumerateeTagData ajc$interMethodDispatch1$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$tag(Enumeratee ajc$this_) {
    return ajc$this_.atmos$tag();
  }

  /**
   * Body of the atmos$tag(EnumerateeTagData) setter.
   */
  public static void ajc$interMethod$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$tag(Enumeratee ajc$this_,
      EnumerateeTagData tag) {
    ajc$interFieldSetDispatch$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$_atmos$tag(ajc$this_,
        tag);
  }

  /**
   * Routes a write through the Enumeratee's own setter.
   */
  public static void ajc$interMethodDispatch1$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$tag(Enumeratee ajc$this_,
      EnumerateeTagData tag) {
    ajc$this_.atmos$tag(tag);
  }

  /**
   * Sets the chunking tag only when none exists, so repeated calls are harmless and an existing
   * tag of any kind is kept.
   */
  public static void ajc$interMethod$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$setChunking(Enumeratee ajc$this_) {
    EnumerateeTagData tag = ajc$interFieldGetDispatch$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$_atmos$tag(ajc$this_);

    // The field init is empty, so an untouched Enumeratee has a null tag here.
    if (null == tag) { 
      ajc$this_.atmos$tag(EnumerateeTrace.Chunking());
    }
  }

  /**
   * Routes the call through the Enumeratee's own atmos$setChunking().
   */
  public static void ajc$interMethodDispatch1$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$setChunking(Enumeratee ajc$this_) {
    ajc$this_.atmos$setChunking();
  }

  /**
   * Returns false for an untagged Enumeratee; otherwise returns the tag's own chunking() answer.
   */
  public static boolean ajc$interMethod$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$chunking(Enumeratee ajc$this_) {
    EnumerateeTagData tag = ajc$interFieldGetDispatch$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$_atmos$tag(ajc$this_);

    // The null check is needed because most Enumeratees are never tagged.
    if (null != tag)
      return ajc$this_.atmos$tag().chunking();
    else
      return false;
  }

  public static boolean ajc$interMethodDispatch1$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$chunking(Enumeratee ajc$this_) {
    return ajc$this_.atmos$chunking();
  }

  /**
   * Returns the same field as atmos$tag().
   */
  public static EnumerateeTagData ajc$interMethod$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$tag(Enumeratee ajc$this_) {
    return ajc$interFieldGetDispatch$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$_atmos$tag(ajc$this_);
  }

  /**
   * Routes the call through the Enumeratee's own tag().
   */
  public static EnumerateeTagData ajc$interMethodDispatch1$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$tag(Enumeratee ajc$this_) {
    return ajc$this_.tag();
  }

  /**
   * A null tracer counts as disabled.
   */
  public boolean enabled(ActionTracer tracer) {
    return (tracer != null && tracer.enabled());
  }

  /**
   * Exact negation of enabled.
   */
  public boolean disabled(ActionTracer tracer) {
    return !(tracer != null && tracer.enabled());
  }

  /**
   * Short-circuits so trace() is reached only on a non-null, enabled tracer.
   */
  public boolean tracing(ActionTracer tracer) {
    return enabled(tracer) && tracer.trace().tracing();
  }

  /**
   * Matches applyOn with any return type on every Enumeratee subtype.
   */
  @Around(value = "(execution(* play.api.libs.iteratee.Enumeratee+.applyOn(Iteratee)) && (this(enumeratee) && args(inner)))", argNames="enumeratee,inner,pjp")
  public Object aroundApplyOn(Enumeratee enumeratee, Iteratee inner,
      ProceedingJoinPoint pjp) {
    try {
      ActionTracer tracer = ActionTracer.global();
      if (tracing(tracer)) {
        // The mark is copied before proceeding, so the inner Iteratee is already tagged when the
        // Enumeratee wraps it. Example: the Enumeratee from Results.chunk carries the chunking
        // tag, so its inner Iteratee gets setChunking.
        if (enumeratee.atmos$chunking())
          inner.atmos$setChunking();

        // Arguments themselves are unchanged; only the inner Iteratee's tag may differ.
        return aroundApplyOnProceed(enumeratee, inner, pjp);
      }
      else
        return aroundApplyOnProceed(enumeratee, inner, pjp);
    } catch (Throwable undeclared) {
      // Any Throwable from proceeding leaves this advice unwrapped.
      throw rethrow(undeclared);
    }
  }

  /**
   * Arguments go back in the order enumeratee, iteratee, matching this and args.
   */
  static Object aroundApplyOnProceed(Enumeratee enumeratee, Iteratee iteratee,
      ProceedingJoinPoint pjp) throws Throwable {
    return pjp.proceed(new Object[] {enumeratee, iteratee});
  }

  /**
   * Throws NoAspectBoundException with the stored cause when the singleton was never created.
   */
  public static EnumerateeTraceAspect aspectOf() {
    if (ajc$perSingletonInstance == null) {
      throw new NoAspectBoundException("com_typesafe_atmos_trace_EnumerateeTraceAspect", ajc$initFailureCause);
    }
    return ajc$perSingletonInstance;
  }

  /**
   * False only when singleton creation failed.
   */
  public static boolean hasAspect() {
    return ajc$perSingletonInstance != null;
  }

  /**
   * Called once from the static initializer.
   */
  private static void ajc$postClinit() {
    ajc$perSingletonInstance = new EnumerateeTraceAspect();
  }

  // Rethrows any throwable unchanged without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as an unchecked type at each call site, so checked exceptions pass through
    // without wrapping; the return type only lets callers write "throw rethrow(...)".
    throw (T) thrown;
  }
}
