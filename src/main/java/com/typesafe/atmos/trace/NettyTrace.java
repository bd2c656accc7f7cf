/*
 * Records the network side of a request: the start and end of receiving, the bytes read, the
 * response's header and body sizes, and each written chunk. httpReceivedStart is the one place
 * that begins a new trace and makes it current on the thread; later events on that thread carry
 * its id until the context changes. traceUriContext lets a request name an existing trace instead.
 * proxyChannelFuture carries the context over to whatever thread completes a write.
 */
package com.typesafe.atmos.trace;

import java.util.List;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.DefaultChannelFuture;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

/** Events of the bytes a request brings in and the response takes out. */
public class NettyTrace {
    private final Trace trace;

    NettyTrace(Trace trace) {
        this.trace = trace;
    }

    /** Starts a new trace, makes it current and records its start. */
    public TraceContext httpReceivedStart() {
        TraceContext context = TraceContext.create();
        // This must come before the record call, which takes the id from the thread's context.
        trace.local().start(context);
        trace.record("httpReceivedStart");
        return context;
    }

    public void httpReceivedEnd() {
        trace.record("httpReceivedEnd");
    }

    public void readBytes(int bytes) {
        trace.record("readBytes", bytes);
    }

    public void playReceivedStart() {
        trace.record("playReceivedStart");
    }

    public void playReceivedEnd() {
        trace.record("playReceivedEnd");
    }

    public void responseHeader(int bytes) {
        trace.record("responseHeader", bytes);
    }

    public void responseBody(int bytes) {
        trace.record("responseBody", bytes);
    }

    public void writeChunk(int overhead, int size) {
        trace.record("writeChunk", overhead, size);
    }

    /** The context named by the URI's trace-context query parameter, or null when it names none. */
    public TraceContext traceUriContext(String uri) {
        try {
            List<String> ids = new QueryStringDecoder(uri).getParameters().get("trace-context");
            // Only the first value counts: "?trace-context=a&trace-context=b" gives a.
            // "?trace-context=" gives null, so an empty value names no context.
            return ids == null || ids.get(0).isEmpty() ? null : new TraceContext(ids.get(0));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static DeferredData deferredData(Channel channel, int readBytes) {
        return new DeferredData(channel, readBytes);
    }

    /**
     * A future that completes as the given one does; its listeners run with the context that was
     * current when it was made, and the thread's own context is put back afterwards.
     */
    public static ChannelFuture proxyChannelFuture(final ChannelFuture future, final Trace trace) {
        // The context is read now, on the caller's thread, so listeners later see it even when
        // they run on another thread.
        final TraceContext context = trace.local().get();
        final DefaultChannelFuture proxy = new DefaultChannelFuture(future.getChannel(), false) {
            public void addListener(final ChannelFutureListener listener) {
                // Each listener runs with the captured context made current. The thread's previous
                // context is restored in finally, even when the listener throws; restoring it
                // rather than ending it keeps the completing thread's own trace intact.
                super.addListener(f -> {
                    TraceContext current = trace.local().get();
                    trace.local().start(context);
                    try {
                        listener.operationComplete(f);
                    } finally {
                        trace.local().start(current);
                    }
                });
            }
        };
        // The proxy mirrors the real future's outcome and passes on its cause on failure; the
        // proxy's listeners fire when this one does.
        future.addListener(f -> {
            if (f.isSuccess()) proxy.setSuccess();
            else proxy.setFailure(f.getCause());
        });
        return proxy;
    }

    /** Bytes read before the request's trace was known. */
    public static class DeferredData {
        private final Channel channel;
        public final int readBytes;

        DeferredData(Channel channel, int readBytes) {
            this.channel = channel;
            this.readBytes = readBytes;
        }

        public Channel channel() {
            return channel;
        }
    }
}
