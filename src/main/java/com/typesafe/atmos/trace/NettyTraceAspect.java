/*
 * Traces HTTP traffic through the Netty 3 pipeline of a Play server, as an AspectJ aspect.
 * Incoming buffers are caught at the request decoder, which starts a trace context or records the
 * byte count as deferred data on the decoder. The advice after createMessage then picks a context
 * from the request URI or starts one, and stores it on the channel. Outgoing responses and chunks
 * are measured at the encoder, Play's upstream handler is bracketed with start and end events, and
 * channel futures passed to NettyPromise are swapped for trace-aware proxies. The channel's
 * atmos$context and the decoder's atmos$deferredData are the state the advice shares.
 */
package com.typesafe.atmos.trace;

import org.aspectj.internal.lang.annotation.ajcPrivileged;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMessage;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

import play.core.server.netty.NettyPromise$;
import play.core.server.netty.PlayDefaultUpstreamHandler;

@Aspect
@ajcPrivileged
public class NettyTraceAspect {
    
    // Pointcuts

    @Pointcut("execution(protected Object org.jboss.netty.handler.codec.http.HttpMessageEncoder+.encode(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.Channel, Object)) && this(encoder) && args(ctx, channel, msg)")
    void httpMessageEncoder(HttpResponseEncoder encoder, ChannelHandlerContext ctx, Channel channel, Object msg) { }
    
    /**
     * Binds the decoder and the split header lines; afterCreateMessage receives the HttpMessage
     * returned here.
     */
    @Pointcut("execution(protected org.jboss.netty.handler.codec.http.HttpMessage org.jboss.netty.handler.codec.http.HttpRequestDecoder+.createMessage(String[])) && this(decoder) && args(lines)")
    void requestDecoder(HttpRequestDecoder decoder, String[] lines) { }
    
    /**
     * Declared on ReplayingDecoder subtypes, but because this(decoder) is typed HttpRequestDecoder
     * it matches only request decoders.
     */
    @Pointcut("execution(public void org.jboss.netty.handler.codec.replay.ReplayingDecoder+.messageReceived(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.MessageEvent)) && this(decoder) && args(ctx, event)")
    void decoderMessageReceived(HttpRequestDecoder decoder, ChannelHandlerContext ctx, MessageEvent event) { }
    
    @Pointcut("execution(public void play.core.server.netty.PlayDefaultUpstreamHandler.messageReceived(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.MessageEvent)) && this(handler) && args(ctx, event)")
    void upstreamMessageReceived(PlayDefaultUpstreamHandler handler, ChannelHandlerContext ctx, MessageEvent event) { }
    
    /**
     * Matches the Scala companion object's apply, so self is the NettyPromise$ singleton, not a
     * promise instance.
     */
    @Pointcut("execution(public scala.concurrent.Future play.core.server.netty.NettyPromise$.apply(org.jboss.netty.channel.ChannelFuture)) && this(self) && args(channelPromise)")
    void promiseApply(NettyPromise$ self, ChannelFuture channelPromise) { }
    
    // Inter-type member of Channel, dispatched as ajc would for its callers in other aspects

    public static void ajc$interMethodDispatch1$com_typesafe_atmos_trace_NettyTraceAspect$org_jboss_netty_channel_Channel$atmos$context(Channel channel,
            TraceContext context) {
        // Calls the inter-type accessor on Channel that stores the trace context, which the advice
        // below reads back with atmos$context().
        channel.atmos$context(context);
    }

    // Advice
    
    public boolean enabled(final ActionTracer tracer) {
        return tracer != null && tracer.enabled();
    }
    
    public boolean disabled(final ActionTracer tracer) {
        // The exact negation of enabled, so a null tracer counts as disabled.
        return !(tracer != null && tracer.enabled());
    }
    
    public boolean tracing(final ActionTracer tracer) {
        // Every advice gates on this, and the short-circuit order keeps a null or disabled tracer
        // from reaching trace().
        return tracer != null && tracer.enabled() && tracer.trace().tracing();
    }
    
    @Around(value = "httpMessageEncoder(encoder, ctx, channel, msg)", argNames = "encoder,ctx,channel,msg")
    public Object aroundEncode(final HttpResponseEncoder encoder, final ChannelHandlerContext ctx,
            final Channel channel, final Object msg, final ProceedingJoinPoint pjp) throws Throwable {
        final ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer)) {
            // The chunk's buffer is taken before proceed so its size can be compared with the
            // encoded output afterwards.
            if (msg instanceof HttpChunk) {
                final HttpChunk chunk = (HttpChunk) msg;
                final ChannelBuffer buffer = chunk.getContent();
                final Object r = pjp.proceed(new Object[] { encoder, ctx, channel, msg });
                if (r instanceof ChannelBuffer) {
                    final ChannelBuffer cb = (ChannelBuffer) r;
                    // The difference is the framing the encoder added; for example a 100-byte
                    // chunk encoded into 106 bytes gives writeChunk(6, 100).
                    tracer.netty().writeChunk(cb.readableBytes() - buffer.readableBytes(), buffer.readableBytes());
                }
                return r;
            } else if (msg instanceof HttpResponse) {
                // Marked before encoding, so result generation ends when the response object first
                // reaches the encoder.
                tracer.action().resultGenerationEnd();
                final HttpResponse response = (HttpResponse) msg;
                final long length = HttpHeaders.getContentLength(response);
                final Object r = pjp.proceed(new Object[] { encoder, ctx, channel, msg });
                if (r instanceof ChannelBuffer) {
                    final ChannelBuffer cb = (ChannelBuffer) r;
                    // Header size is the encoded bytes minus the declared body: 1150 encoded bytes
                    // with a Content-Length of 1000 gives 150.
                    tracer.netty().responseHeader((int) (cb.readableBytes() - length));
                    // A chunked response has its body sent as later HttpChunk messages, counted by
                    // the branch above, so no body size is recorded here.
                    if (!response.isChunked()) {
                        tracer.action().simpleResult(response.getStatus().getCode());
                        tracer.netty().responseBody((int) length);
                    } else {
                        tracer.action().chunkedResult(response.getStatus().getCode());
                    }
                }
                return r;
            } else {
                // Messages other than responses and chunks are encoded without any trace events.
                return pjp.proceed(new Object[] { encoder, ctx, channel, msg });
            }
        } else {
            return pjp.proceed(new Object[] { encoder, ctx, channel, msg });
        }
    }
    
    @AfterReturning(pointcut = "requestDecoder(decoder, lines)", returning = "message", argNames = "decoder,lines,message")
    public void afterCreateMessage(final HttpRequestDecoder decoder, final String[] lines, final HttpMessage message) {
        final ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer)) {
            // The cast holds because the pointcut matches only HttpRequestDecoder.createMessage.
            final HttpRequest req = (HttpRequest) message;
            // Deferred data is set by aroundDecoderMessageReceived when the channel had no context
            // yet, so the bytes read before the request existed are counted here. An event read
            // under a known context (the channel's or a proxy handler's) sets none, so a request
            // that follows another in it has its bytes counted there already.
            final NettyTrace.DeferredData deferred = decoder.atmos$deferredData();
            final String reqUri = req.getUri();
            // A URI tied to an existing trace continues that trace instead of starting a new
            // received-request context.
            TraceContext context = tracer.netty().traceUriContext(reqUri);
            if (context == null) {
                // The new context is saved on the channel, so later buffers on this channel start
                // it directly in aroundDecoderMessageReceived.
                context = tracer.netty().httpReceivedStart();
                if (deferred != null)
                    deferred.channel().atmos$context(context);
            } else if (deferred != null) {
                // The channel's context is cleared, so the next event on the channel defers again
                // rather than reusing this URI-specific trace.
                deferred.channel().atmos$context(null);
            }
            // Must run before readBytes so the deferred byte count is recorded under the chosen
            // context.
            tracer.trace().local().start(context);
            if (deferred != null)
                tracer.netty().readBytes(deferred.readBytes);
        }
    }
    
    @Around(value = "decoderMessageReceived(decoder, ctx, event)", argNames = "decoder,ctx,event")
    public void aroundDecoderMessageReceived(final HttpRequestDecoder decoder, final ChannelHandlerContext ctx,
            final MessageEvent event, final ProceedingJoinPoint pjp) throws Throwable {
        final ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer)) {
            // Stays true only on the deferred path, where this advice owns the received-request
            // span and must close it with httpReceivedEnd.
            boolean writeEnd = true;
            // The pipeline handler named "handler" is checked for the proxy type, which carries
            // its own context.
            ChannelHandler ch = ctx.getPipeline().get("handler");
            // Assumes the decoder always receives raw ChannelBuffer messages.
            ChannelBuffer cb = (ChannelBuffer) event.getMessage();
            Channel channel = ctx.getChannel();
            TraceContext context = null;
            boolean isSimpleChannelUpstreamHandlerProxy = ch instanceof ActionTrace.SimpleChannelUpstreamHandlerProxy;
            if (isSimpleChannelUpstreamHandlerProxy) {
                ActionTrace.SimpleChannelUpstreamHandlerProxy proxy = (ActionTrace.SimpleChannelUpstreamHandlerProxy) ch;
                context = proxy.context();
            } else {
                // With no stored context, the byte count is parked on the decoder for
                // afterCreateMessage, which runs inside proceed below.
                if (channel.atmos$context() == null) {
                    // context is not known yet; it is started once the request message is created
                    decoder.atmos$deferredData(NettyTrace.deferredData(channel, cb.readableBytes()));
                } else {
                    context = channel.atmos$context();
                    // The channel's context was started by an earlier request, so its received
                    // span is not ended by this event.
                    writeEnd = false;
                }
            }
            if (context != null) {
                // Bytes are counted immediately when a context is already known; on the deferred
                // path afterCreateMessage counts them instead.
                tracer.trace().local().start(context);
                tracer.netty().readBytes(cb.readableBytes());
            }
            try {
                pjp.proceed(new Object[] { decoder, ctx, event });
            } finally {
                // Cleared after decoding, even when it fails, so a later createMessage cannot pick
                // up byte counts from this event.
                decoder.atmos$deferredData(null);
                // Ends the received span only on the deferred path, after afterCreateMessage has
                // started a context during proceed.
                if (!isSimpleChannelUpstreamHandlerProxy && writeEnd) {
                    tracer.netty().httpReceivedEnd();
                }
                // Closes the local context opened either at the start above or by
                // afterCreateMessage during decoding.
                tracer.trace().local().end();
            }
        } else {
            pjp.proceed(new Object[] { decoder, ctx, event });
        }
    }
    
    @Around(value = "upstreamMessageReceived(handler, ctx, event)", argNames = "handler,ctx,event")
    public void aroundUpstreamMessageReceived(final PlayDefaultUpstreamHandler handler, final ChannelHandlerContext ctx,
            final MessageEvent event, final ProceedingJoinPoint pjp) throws Throwable {
        final ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer)) {
            // Brackets Play's handling of the message with start and end events in the current
            // trace.
            tracer.netty().playReceivedStart();
            pjp.proceed(new Object[] { handler, ctx, event });
            tracer.netty().playReceivedEnd();
        } else {
            pjp.proceed(new Object[] { handler, ctx, event });
        }
    }
    
    @Around(value = "promiseApply(self, channelPromise)", argNames = "self,channelPromise")
    public Object aroundPromiseApply(final NettyPromise$ self, final ChannelFuture channelPromise,
            final ProceedingJoinPoint pjp) throws Throwable {
        final ActionTracer tracer = ActionTracer.global();
        if (tracing(tracer)) {
            // Play builds its Scala Future from a proxy of the channel future that holds the
            // current trace, instead of the raw future.
            return pjp.proceed(new Object[] { self, NettyTrace.proxyChannelFuture(channelPromise, tracer.trace()) });
        } else {
            return pjp.proceed(new Object[] { self, channelPromise });
        }
    }

}
