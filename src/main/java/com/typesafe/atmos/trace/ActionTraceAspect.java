/*
 * Hooks Play's request pipeline with AspectJ advice and reports each stage to the global
 * ActionTracer: routing, handler resolution, action invocation, result generation, async results,
 * errors, missing handlers and bad requests. Each advice fetches ActionTracer.global() and acts
 * only when tracing() holds, so with tracing off requests pass through unchanged. A boolean flag
 * attached to each RequestHeader records whether result generation start was reported.
 * Request.apply sets the flag and onBadRequest reads it, so start is reported there only if not
 * already marked. Around advice can swap arguments before proceeding, and it rethrows failures
 * unchanged.
 */
package com.typesafe.atmos.trace;

import org.aspectj.internal.lang.annotation.ajcPrivileged;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.ProceedingJoinPoint;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;

import play.api.libs.iteratee.Enumeratee;
import play.api.libs.iteratee.Iteratee;
import play.api.mvc.Action;
import play.api.mvc.Handler;
import play.api.mvc.Request;
import play.api.mvc.Request$;
import play.api.mvc.RequestHeader;
import play.api.mvc.Results;
import play.core.Router;
import play.core.server.netty.RequestBodyHandler;

import scala.Function0;
import scala.Function1;
import scala.Option;
import scala.concurrent.Future;

@Aspect
@ajcPrivileged
public class ActionTraceAspect {
    /**
     * Holds whatever the static initializer threw while creating the singleton; aspectOf passes it
     * as the cause of NoAspectBoundException.
     */
    private static Throwable ajc$initFailureCause;
    /**
     * The one shared instance, left null only if ajc$postClinit failed.
     */
    public static ActionTraceAspect ajc$perSingletonInstance;

    static {
        // The failure is stored rather than thrown, so class loading still succeeds and hasAspect
        // then returns false.
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }
    }

    /**
     * Package-private, so the instance comes from ajc$postClinit.
     */
    ActionTraceAspect() {}

    // Inter-type field RequestHeader._atmos$generationStartSent and its accessors
    public static void ajc$interFieldInit$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$_atmos$generationStartSent(RequestHeader ajc$this_) {
        // A new header starts with the flag false, meaning generation start has not been reported
        // for it.
        ajc$this_.ajc$interFieldSet$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$_atmos$generationStartSent(false);
    }

    /**
     * Reads the flag stored on the given header.
     */
    public static boolean ajc$interFieldGetDispatch$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$_atmos$generationStartSent(RequestHeader header) {
        return header.ajc$interFieldGet$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$_atmos$generationStartSent();
    }

    /**
     * Writes the flag stored on the given header.
     */
    public static void ajc$interFieldSetDispatch$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$_atmos$generationStartSent(RequestHeader header,
            boolean generationStartSent) {
        header.ajc$interFieldSet$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$_atmos$generationStartSent(generationStartSent);
    }

    /**
     * Body of the header's atmos$generationStartSent() getter, reading through the field dispatch.
     */
    public static boolean ajc$interMethod$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$atmos$generationStartSent(RequestHeader ajc$this_) {
        return ajc$interFieldGetDispatch$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$_atmos$generationStartSent(ajc$this_);
    }

    /**
     * Routes a read through the header's own atmos$generationStartSent() method.
     */
    public static boolean ajc$interMethodDispatch1$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$atmos$generationStartSent(RequestHeader ajc$this_) {
        return ajc$this_.atmos$generationStartSent();
    }

    /**
     * Body of the header's atmos$generationStartSent(boolean) setter, writing through the field
     * dispatch.
     */
    public static void ajc$interMethod$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$atmos$generationStartSent(RequestHeader ajc$this_,
            boolean generationStartSent) {
        ajc$interFieldSetDispatch$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$_atmos$generationStartSent(ajc$this_,
                generationStartSent);
    }

    /**
     * Routes a write through the header's own setter.
     */
    public static void ajc$interMethodDispatch1$com_typesafe_atmos_trace_ActionTraceAspect$play_api_mvc_RequestHeader$atmos$generationStartSent(RequestHeader ajc$this_,
            boolean generationStartSent) {
        ajc$this_.atmos$generationStartSent(generationStartSent);
    }

    /**
     * A null tracer counts as disabled, so no call is made on it.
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
     * The && short-circuits, so trace() is reached only on a non-null, enabled tracer.
     */
    public boolean tracing(ActionTracer tracer) {
        return enabled(tracer) && tracer.trace().tracing();
    }

    @After(value = "(execution(public void play.core.server.netty.PlayDefaultUpstreamHandler+.messageReceived(ChannelHandlerContext, MessageEvent)) && args(ctx, e))", argNames="ctx,e")
    public void afterMessageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer)) {
            // Clear the trace context attached to the channel
            Channel channel = ctx.getChannel();
            // Passing null detaches the context, so the next message on the same channel does not
            // inherit it.
            NettyTraceAspect.ajc$interMethodDispatch1$com_typesafe_atmos_trace_NettyTraceAspect$org_jboss_netty_channel_Channel$atmos$context(channel,
                    null);
        }
    }

    /**
     * Reports an async result each time an AsyncResult is unflattened.
     */
    @Before(value = "execution(public Future play.api.mvc.AsyncResult+.unflatten())", argNames = "")
    public void beforeUnflatten() {
        ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer))
            tracer.action().asyncResult();
    }

    /**
     * Reports that an action was invoked with the header, before the action body runs.
     */
    @Before(value = "(execution(public Iteratee play.api.mvc.Action+.apply(RequestHeader)) && (this(action) && args(request)))", argNames="action,request")
    public void beforeActionApplyHeader(Action action, RequestHeader request) {
        ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer))
            tracer.action().invoked(request);
    }

    /**
     * Marks both the incoming header and the built Request, so onBadRequest sees the flag set
     * whichever of the two it is given.
     */
    @Around(value = "(execution(public Request play.api.mvc.Request$.apply(RequestHeader, Object)) && (this(self) && args(request, arg)))", argNames="self,request,arg,pjp")
    public Request aroundRequestApply(Request$ self, RequestHeader request, Object arg,
            ProceedingJoinPoint pjp) {
        try {
            ActionTracer tracer = ActionTracer.global();
            if (tracing(tracer)) {
                // Tracks if generation start was sent for this request. Needed for when onBadRequest is called.
                request.atmos$generationStartSent(true);
                // The built Request carries its own flag, so it is marked too; without this,
                // onBadRequest receiving the Request would report generation start a second time.
                Request r = aroundRequestApplyProceed(self, request, arg,
                        pjp);
                r.atmos$generationStartSent(true);
                return r;
            }
            else
                return aroundRequestApplyProceed(self, request, arg,
                        pjp);
        } catch (Throwable undeclared) {
            // Any Throwable, checked ones included, leaves this advice unwrapped.
            throw rethrow(undeclared);
        }
    }

    /**
     * Arguments go back in the order self, request, arg, matching the join point's this and args.
     */
    static Request aroundRequestApplyProceed(Request$ self,
            RequestHeader request, Object arg, ProceedingJoinPoint pjp) throws Throwable {
        return (Request) pjp.proceed(new Object[] {self, request, arg});
    }

    /**
     * Reports the error with its request before onError handles it.
     */
    @Before(value = "(execution(public Future play.api.GlobalSettings+.onError(RequestHeader, Throwable)) && args(request, exception))", argNames="request,exception")
    public void beforeOnError(RequestHeader request, Throwable exception) {
        ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer))
            tracer.action().error(request, exception);
    }

    /**
     * Reports the unmatched request before onHandlerNotFound builds its response.
     */
    @Before(value = "(execution(public Future play.api.GlobalSettings+.onHandlerNotFound(RequestHeader)) && args(request))", argNames="request")
    public void beforeOnHandlerNotFound(RequestHeader request) {
        ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer))
            tracer.action().handlerNotFound(request);
    }

    /**
     * Ensures the tracer sees generation start before the bad request. Example: a request rejected
     * before Request.apply ran has the flag false, so start is reported, the flag set, then
     * badRequest; if Request.apply ran, only badRequest is reported.
     */
    @Before(value = "(execution(public Future play.api.GlobalSettings+.onBadRequest(RequestHeader, String)) && args(request, error))", argNames="request,error")
    public void beforeOnBadRequest(RequestHeader request, String error) {
        ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer)) {
            if (!request.atmos$generationStartSent()) {
                tracer.action().resultGenerationStart();
                request.atmos$generationStartSent(true);
            }
            tracer.action().badRequest(request, error);
        }
    }

    /**
     * Runs only on a normal return and reports the chosen handler Option, which may be None.
     */
    @AfterReturning(pointcut = "(execution(public Option play.api.GlobalSettings+.onRouteRequest(RequestHeader)) && args(request))", returning = "handler", argNames="request,handler")
    public void afterReturningOnRouteRequest(RequestHeader request, Option handler) {
        ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer))
            tracer.action().routeRequest(request, handler);
    }

    /**
     * Trailing arguments after the handler definition are matched by ".." and ignored.
     */
    @Before(value = "(execution(public Handler play.core.Router$Routes+.invokeHandler(Function0, Router.HandlerDef, ..)) && args(func0, handlerDef, ..))", argNames = "func0,handlerDef")
    public void beforeInvokeHandler(Function0 func0, Router.HandlerDef handlerDef) {
        ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer)) {
            // Sends the six handler definition fields in the order controller, method, parameter
            // types, verb, comments, path.
            tracer.action().resolved(
                Router.HandlerDef.ajc$get$controller(handlerDef),
                Router.HandlerDef.ajc$get$method(handlerDef),
                Router.HandlerDef.ajc$get$parameterTypes(handlerDef),
                Router.HandlerDef.ajc$get$verb(handlerDef),
                Router.HandlerDef.ajc$get$comments(handlerDef),
                Router.HandlerDef.ajc$get$path(handlerDef));
        }
    }

    /**
     * Reports generation start whenever an Action is applied to a full Request; this path neither
     * reads nor sets the header flag.
     */
    @Before(value = "execution(public Future play.api.mvc.Action+.apply(Request))", argNames = "")
    public void beforeActionApplyRequest() {
        ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer)) tracer.action().resultGenerationStart();
    }

    /**
     * Tags the Enumeratee returned by Results.chunk as chunking, so later applyOn advice can copy
     * the mark to the Iteratees it is applied to.
     */
    @AfterReturning(pointcut = "(execution(public Enumeratee play.api.mvc.Results+.chunk(Option)) && this(results))", returning = "r", argNames="results,r")
    public void afterReturningChunk(Results results, Enumeratee r) {
        ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer))
            r.atmos$setChunking();
    }

    /**
     * When tracing, replaces the handler function with a traced proxy before the body handler is
     * built.
     */
    @Around(value = "(execution(public Future play.core.server.netty.RequestBodyHandler+.newRequestBodyUpstreamHandler(Iteratee, Function1, Function0)) && (this(helper) && args(iteratee, handlerFunc, finish)))", argNames="helper,iteratee,handlerFunc,finish,pjp")
    public Object aroundNewRequestBodyUpstreamHandler(RequestBodyHandler helper, Iteratee iteratee, final Function1 handlerFunc, Function0 finish,
            ProceedingJoinPoint pjp) {
        try {
            ActionTracer tracer = ActionTracer.global();
            if (tracing(tracer)) {
                // Only the handler function is swapped; iteratee and finish pass through
                // unchanged.
                Function1 tracedHandlerFunc = ActionTrace.simpleChannelUpstreamHandlerProxyFunc(tracer, handlerFunc);
                return aroundNewRequestBodyUpstreamHandlerProceed(helper, iteratee, tracedHandlerFunc, finish,
                        pjp);
            }
            else
                return aroundNewRequestBodyUpstreamHandlerProceed(helper, iteratee, handlerFunc, finish,
                        pjp);
        } catch (Throwable undeclared) {
            // Any failure from proceeding or wrapping propagates unwrapped.
            throw rethrow(undeclared);
        }
    }

    /**
     * Arguments go back in the order helper, iteratee, handlerFunc, finish, matching this and the
     * three args.
     */
    static Object aroundNewRequestBodyUpstreamHandlerProceed(RequestBodyHandler helper,
            Iteratee iteratee, Function1 handlerFunc, Function0 finish, ProceedingJoinPoint pjp) throws Throwable {
        return pjp.proceed(new Object[] {helper, iteratee, handlerFunc, finish});
    }

    /**
     * Throws NoAspectBoundException, carrying the stored init failure, when the singleton was
     * never created.
     */
    public static ActionTraceAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_typesafe_atmos_trace_ActionTraceAspect", ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    /**
     * False only when singleton creation failed during class initialization.
     */
    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    /**
     * Called once from the static initializer; an exception here leaves the instance null.
     */
    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new ActionTraceAspect();
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so checked exceptions pass through
        // without wrapping. The method never returns; its return type only lets callers write
        // "throw rethrow(...)".
        throw (T) thrown;
    }
}
