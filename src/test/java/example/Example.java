/*
 * Serves the routes the tests exercise. Each request is matched on method and path, wrapped in an
 * Action whose future is already completed, and handed to Play's default Netty handler through
 * invokeHandler with a handler definition. Each connection gets its own pipeline that decodes
 * requests, encodes responses and passes them to that handler.
 */
package example;

import static play.core.Functions.f0;
import static play.core.Functions.successful;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;

import play.api.GlobalSettings;
import play.api.mvc.Action;
import play.api.mvc.AsyncResult;
import play.api.mvc.Handler;
import play.api.mvc.Request;
import play.api.mvc.RequestHeader;
import play.api.mvc.SimpleResult;
import play.core.Router;
import play.core.server.netty.PlayDefaultUpstreamHandler;

import scala.Option;
import scala.concurrent.Future;

/** A Play application on the stand-in: a Netty 3 server on 127.0.0.1, port from http.port (default 9000). */
public class Example {
    public static void main(String[] args) {
        GlobalSettings global = new GlobalSettings(new Routes());
        ServerBootstrap bootstrap = new ServerBootstrap(
                new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        // The factory runs once per connection, so each connection gets new decoder, encoder and
        // handler instances sharing one GlobalSettings.
        bootstrap.setPipelineFactory(() -> {
            ChannelPipeline pipeline = Channels.pipeline();
            pipeline.addLast("decoder", new HttpRequestDecoder());
            pipeline.addLast("encoder", new HttpResponseEncoder());
            pipeline.addLast("handler", new PlayDefaultUpstreamHandler(global));
            return pipeline;
        });
        // Binds the loopback address only; the test sets http.port to a free port.
        bootstrap.bind(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.port", 9000)));
    }

    static class Routes extends Router.Routes {
        public Option<Handler> routes(RequestHeader request) {
            // The key is method and path joined by one space, for example "GET /hello"; any other
            // pair has no route.
            switch (request.method + " " + request.path) {
                case "GET /hello":
                    return route("hello", request, r -> new SimpleResult(200, false, "Hello, world"));
                case "GET /stream":
                    return route("stream", request, r -> new SimpleResult(200, true, "one ", "two ", "three"));
                case "GET /async":
                    return route("async", request, r -> new AsyncResult(successful(new SimpleResult(200, false, "Hello, later"))));
                case "GET /boom":
                    // Throws when the action runs, giving the error path its message.
                    return route("boom", request, r -> { throw new IllegalStateException("boom"); });
                case "POST /echo":
                    // The body is taken as a byte array and answered with its length as text, for
                    // example "4" for abcd.
                    return route("echo", request, r -> new SimpleResult(200, false, String.valueOf(((byte[]) r.body).length)));
                default:
                    // An empty Option is what routeRequest records as notFound.
                    return Option.empty();
            }
        }

        private Option<Handler> route(String method, RequestHeader request, Function<Request, Object> result) {
            Action action = new Action() {
                public Future<Object> apply(Request r) {
                    // The result is computed on the calling thread before being wrapped in a
                    // completed future, so an exception escapes apply rather than failing the
                    // future.
                    return successful(result.apply(r));
                }
            };
            // The definition's arguments follow the order of the resolved event's parameters:
            // controllers.Application, the route's name, no parameter types, the request's method,
            // "example" and the request's path.
            return Option.apply(invokeHandler(f0(() -> action), new Router.HandlerDef("controllers.Application", method,
                    new Class<?>[0], request.method, "example", request.path)));
        }
    }
}
