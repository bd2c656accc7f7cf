// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.core.server.netty;

import org.jboss.netty.channel.ChannelFuture;

import scala.concurrent.Future;
import scala.concurrent.Promise;
import scala.concurrent.Promise$;

public final class NettyPromise$ {
    public static final NettyPromise$ MODULE$ = new NettyPromise$();

    /** A Future that completes as the channel future does, when its listeners run. */
    public Future apply(ChannelFuture future) {
        Promise promise = Promise$.MODULE$.apply();
        future.addListener(f -> {
            if (f.isSuccess()) promise.success(f.getChannel());
            else promise.failure(f.getCause());
        });
        return promise.future();
    }
}
