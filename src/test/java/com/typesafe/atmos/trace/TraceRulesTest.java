/*
 * Checks in-process, with the agent's additions present, two rules. An existing iteratee or
 * enumeratee tag is not replaced by the chunking tag. A write's listeners see the context that was
 * current where the proxy was made. The dispatch methods on the two aspect classes are called
 * directly to reach the members they add.
 */
package com.typesafe.atmos.trace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.DefaultChannelFuture;
import org.junit.Test;

import play.api.libs.iteratee.Enumeratee;
import play.api.libs.iteratee.Iteratee;
import play.api.libs.iteratee.Step;
import play.api.mvc.Results;

/** The rules the traced jobs rest on, in this JVM, which runs under the agent. */
public class TraceRulesTest {
    @Test
    public void aTagAlreadySetIsNeverOverwrittenByChunking() {
        // An iteratee made from a Done step already carries a non-chunking tag.
        Object iteratee = new Step.Done(null).it();
        assertTrue(iteratee instanceof IterateeTag && iteratee instanceof TraceInfo);
        assertFalse(((IterateeTag) iteratee).tag().chunking());
        // Setting chunking on it leaves chunking false.
        IterateeTraceAspect.ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$setChunking((Iteratee) iteratee);
        assertFalse(IterateeTraceAspect.ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$chunking((Iteratee) iteratee));

        Iteratee untagged = new Step.Done(null).it();
        IterateeTraceAspect.ajc$interMethodDispatch1$com_typesafe_atmos_trace_IterateeTraceAspect$play_api_libs_iteratee_Iteratee$atmos$setChunking(untagged);
        // The tag is checked by identity against the one shared chunking tag.
        assertSame(IterateeTrace.Chunking(), ((IterateeTag) (Object) untagged).tag());
        // The info it was made with, while traced.
        assertNotNull(((TraceInfo) (Object) untagged).info());

        Enumeratee chunk = new Results().chunk(scala.Option.empty());
        // The chunking enumeratee from Results reports chunking.
        assertTrue(EnumerateeTraceAspect.ajc$interMethodDispatch1$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$chunking(chunk));
        Enumeratee plain = new Enumeratee(null, null);
        // An enumeratee given an explicit non-chunking tag keeps it after setChunking.
        EnumerateeTraceAspect.ajc$interMethodDispatch1$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$tag(plain, new EnumerateeTagData(false));
        EnumerateeTraceAspect.ajc$interMethodDispatch1$com_typesafe_atmos_trace_EnumerateeTraceAspect$play_api_libs_iteratee_Enumeratee$atmos$setChunking(plain);
        assertFalse(((EnumerateeTag) (Object) plain).tag().chunking());
    }

    @Test
    public void writeListenersRunWithTheContextTheProxyWasMadeIn() throws Exception {
        Trace trace = ActionTracer.global().trace();
        TraceContext request = new TraceContext("request"), other = new TraceContext("other");
        // This is the real write's future, on no channel.
        ChannelFuture written = new DefaultChannelFuture(null, false);
        trace.local().start(request);
        // The proxy is made while request is current. The context is then cleared, so the listener
        // cannot see it by accident.
        ChannelFuture proxy = NettyTrace.proxyChannelFuture(written, trace);
        trace.local().end();
        AtomicReference<TraceContext> seen = new AtomicReference<>(), after = new AtomicReference<>();
        proxy.addListener(f -> seen.set(trace.local().get()));
        // Completion happens on another thread that has its own context current.
        Thread io = new Thread(() -> {
            trace.local().start(other);
            written.setSuccess();
            after.set(trace.local().get());
        });
        io.start();
        io.join();
        // The listener saw the proxy's context, and the completing thread got its own context
        // back.
        assertSame(request, seen.get());
        assertSame(other, after.get());
        assertTrue(proxy.isSuccess());
    }
}
