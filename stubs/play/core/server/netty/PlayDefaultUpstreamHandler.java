// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.core.server.netty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static play.core.Execution.internalContext;
import static play.core.Functions.f0;
import static play.core.Functions.f1;
import static play.core.Functions.successful;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

import play.api.GlobalSettings;
import play.api.libs.iteratee.Input;
import play.api.libs.iteratee.Iteratee;
import play.api.libs.iteratee.Step;
import play.api.mvc.Action;
import play.api.mvc.AsyncResult;
import play.api.mvc.Handler;
import play.api.mvc.RequestHeader;
import play.api.mvc.Results;
import play.api.mvc.SimpleResult;

import scala.Option;
import scala.concurrent.Future;
import scala.concurrent.Future$;
import scala.util.Try;

/** Handles each request: routes it, runs its action on its body and writes the result. */
public class PlayDefaultUpstreamHandler extends RequestBodyHandler {
    private final GlobalSettings global;

    public PlayDefaultUpstreamHandler(GlobalSettings global) {
        this.global = global;
    }

    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        HttpRequest request = (HttpRequest) e.getMessage();
        String path = null, error = null;
        try {
            path = new URI(request.getUri()).getPath();
        } catch (URISyntaxException ex) {
            error = ex.getMessage();
        }
        RequestHeader header = new RequestHeader(request.getMethod().getName(), request.getUri(), path);
        Future result;
        if (error != null) {
            result = global.onBadRequest(header, error);
        } else try {
            Option<Handler> handler = global.onRouteRequest(header);
            if (handler.isEmpty()) {
                result = global.onHandlerNotFound(header);
            } else {
                // This stub casts every handler to Action, while Play also serves WebSocket and
                // other handler kinds.
                Iteratee body = ((Action) handler.get()).apply(header);
                if (request.isChunked()) {
                    ChannelPipeline pipeline = ctx.getPipeline();
                    body = Iteratee.flatten(newRequestBodyUpstreamHandler(body,
                            f1((ChannelHandler h) -> pipeline.replace("handler", "handler", h)),
                            f0(() -> pipeline.replace("handler", "handler", this))));
                } else if (request.getContent().readable()) {
                    body = Iteratee.feed(body, Input.El(bytes(request.getContent())));
                }
                result = Iteratee.feed(body, Input.EOF).fold(f1(s -> successful(((Step.Done) s).a)), internalContext());
            }
        } catch (Exception ex) {
            result = Future$.MODULE$.failed(ex);
        }
        respond(header, result, e.getChannel());
    }

    /** Writes the result once it is there: an AsyncResult is unflattened first, a failure goes to onError. */
    private void respond(RequestHeader header, Future result, Channel channel) {
        result.onComplete(f1((Try t) -> {
            if (t.isFailure()) respond(header, global.onError(header, (Throwable) t.failed().get()), channel);
            else if (t.get() instanceof AsyncResult) respond(header, ((AsyncResult) t.get()).unflatten(), channel);
            else write((SimpleResult) t.get(), channel);
            return null;
        }), internalContext());
    }

    private void write(SimpleResult result, Channel channel) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(result.status));
        // This stub always sends Connection: close and closes the channel after each response,
        // while Play keeps the connection open when the request asks for keep-alive.
        response.setHeader(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE);
        if (result.chunked) {
            response.setHeader(HttpHeaders.Names.TRANSFER_ENCODING, HttpHeaders.Values.CHUNKED);
            response.setChunked(true);
            channel.write(response);
            push(result.parts.iterator(), new Results().chunk(Option.empty()).applyOn(writer(channel)), channel);
        } else {
            byte[] body = String.join("", result.parts).getBytes(UTF_8);
            HttpHeaders.setContentLength(response, body.length);
            response.setContent(ChannelBuffers.wrappedBuffer(body));
            NettyPromise$.MODULE$.apply(channel.write(response)).onComplete(f1(t -> channel.close()), internalContext());
        }
    }

    /** Writes each element to the channel, taking the next once the write is done. */
    private Iteratee writer(Channel channel) {
        return new Step.Cont(f1((Input in) -> in == Input.EOF ? new Step.Done(null).it()
                : Iteratee.flatten(NettyPromise$.MODULE$.apply(channel.write(in.e)).map(f1(written -> writer(channel)), internalContext())))).it();
    }

    /** Feeds the parts, then the end of input, to the iteratee, and closes the channel once it is done. */
    private void push(Iterator<String> parts, Iteratee iteratee, Channel channel) {
        iteratee.fold(f1(s -> {
            if (s instanceof Step.Cont)
                push(parts, ((Step.Cont) s).k.apply(parts.hasNext() ? Input.El(parts.next().getBytes(UTF_8)) : Input.EOF), channel);
            else
                channel.close();
            return successful(null);
        }), internalContext());
    }
}
