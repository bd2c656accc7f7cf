// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.core.server.netty;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpChunk;

import play.api.libs.iteratee.Input;
import play.api.libs.iteratee.Iteratee;

import scala.Function0;
import scala.Function1;
import scala.concurrent.Future;
import scala.concurrent.Promise;
import scala.concurrent.Promise$;

/** Takes a request's body chunk by chunk. */
public abstract class RequestBodyHandler extends SimpleChannelUpstreamHandler {
    /**
     * Hands handlerFunc the handler that feeds the body's chunks to the iteratee; once the last
     * chunk is in, calls finish and gives the fed iteratee.
     */
    public Future newRequestBodyUpstreamHandler(final Iteratee iteratee, Function1 handlerFunc, final Function0 finish) {
        final Promise body = Promise$.MODULE$.apply();
        handlerFunc.apply(new SimpleChannelUpstreamHandler() {
            private Iteratee fed = iteratee;

            public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
                HttpChunk chunk = (HttpChunk) e.getMessage();
                if (!chunk.isLast()) {
                    // This stub feeds each chunk at once, while Play stops reading from the
                    // channel while the iteratee is still busy with earlier chunks.
                    fed = Iteratee.feed(fed, Input.El(bytes(chunk.getContent())));
                } else {
                    finish.apply();
                    body.success(fed);
                }
            }
        });
        return body.future();
    }

    static byte[] bytes(ChannelBuffer buffer) {
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.getBytes(buffer.readerIndex(), bytes);
        return bytes;
    }
}
