/*
 * Turns each step of handling a request into a named trace event: routing, the resolved controller
 * method, result generation, the kind of result and the error paths. Every method passes its name
 * and details to the shared Trace, which puts the current thread's trace id in front. These calls
 * must therefore run on a thread whose current context belongs to the request. The static proxy
 * factory reads that context when it wraps a handler, so it can be read back later from the proxy.
 */
package com.typesafe.atmos.trace;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

import play.api.mvc.RequestHeader;

import scala.Function1;
import scala.Option;
import scala.runtime.AbstractFunction1;

/** Events of routing, the action and its result. */
public class ActionTrace {
    private final Trace trace;

    ActionTrace(Trace trace) {
        this.trace = trace;
    }

    public void invoked(RequestHeader request) {
        trace.record("invoked", request);
    }

    public void routeRequest(RequestHeader request, Option handler) {
        // Only whether a handler was found is recorded, not the handler itself; an empty Option
        // gives "notFound".
        trace.record("routeRequest", request, handler.isEmpty() ? "notFound" : "found");
    }

    public void resolved(String controller, String method, Class<?>[] parameterTypes, String verb, String comments, String path) {
        // Parameter types become one comma-joined, parenthesised detail with no spaces, which
        // keeps the event's fields space separated. For example, String and int give
        // "(java.lang.String,int)", and no parameters give "()".
        String types = Arrays.stream(parameterTypes).map(Class::getName).collect(Collectors.joining(",", "(", ")"));
        trace.record("resolved", controller, method, types, verb, comments, path);
    }

    public void resultGenerationStart() {
        trace.record("resultGenerationStart");
    }

    public void resultGenerationEnd() {
        trace.record("resultGenerationEnd");
    }

    public void simpleResult(int code) {
        trace.record("simpleResult", code);
    }

    public void chunkedResult(int code) {
        trace.record("chunkedResult", code);
    }

    public void asyncResult() {
        trace.record("asyncResult");
    }

    public void error(RequestHeader request, Throwable exception) {
        // Only the exception's message is kept; an exception without one is recorded as "null",
        // since a null detail is appended as that text.
        trace.record("error", request, exception.getMessage());
    }

    public void handlerNotFound(RequestHeader request) {
        trace.record("handlerNotFound", request);
    }

    public void badRequest(RequestHeader request, String error) {
        trace.record("badRequest", request, error);
    }

    /** Wraps the handler it is given in a proxy carrying the current context, and hands the proxy to handlerFunc. */
    public static Function1 simpleChannelUpstreamHandlerProxyFunc(final ActionTracer tracer, final Function1 handlerFunc) {
        return new AbstractFunction1() {
            public Object apply(Object handler) {
                // The context is read when the function is applied, on the calling thread, not
                // when the function is made. It is null when no trace is current there.
                return handlerFunc.apply(new SimpleChannelUpstreamHandlerProxy((ChannelUpstreamHandler) handler, tracer.trace().local().get()));
            }
        };
    }

    /** Passes every upstream event to the handler it wraps. */
    public static class SimpleChannelUpstreamHandlerProxy extends SimpleChannelUpstreamHandler {
        private final ChannelUpstreamHandler handler;
        private final TraceContext context;

        SimpleChannelUpstreamHandlerProxy(ChannelUpstreamHandler handler, TraceContext context) {
            this.handler = handler;
            this.context = context;
        }

        public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception {
            // Delegates unchanged; the proxy adds nothing of its own to event handling and only
            // carries the context alongside the handler.
            handler.handleUpstream(ctx, e);
        }

        /** The context that was current when the proxy was made. */
        public TraceContext context() {
            return context;
        }
    }
}
