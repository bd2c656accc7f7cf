// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.api.mvc;

import static play.core.Execution.internalContext;
import static play.core.Functions.f1;

import java.io.ByteArrayOutputStream;

import play.api.libs.iteratee.Input;
import play.api.libs.iteratee.Iteratee;
import play.api.libs.iteratee.Step;

import scala.concurrent.Future;

public abstract class Action implements Handler {
    /** Gives the result: a SimpleResult or an AsyncResult. */
    public abstract Future<Object> apply(Request request);

    /** The iteratee that takes the body's parts and, at the end of input, runs the action. */
    public Iteratee apply(RequestHeader header) {
        return body(header, new ByteArrayOutputStream());
    }

    /**
     * Play runs the action's body parser on the incoming parts, while this stub only gathers the
     * raw bytes and passes them as the body.
     */
    private Iteratee body(RequestHeader header, ByteArrayOutputStream bytes) {
        return new Step.Cont(f1((Input in) -> {
            if (in != Input.EOF) {
                bytes.writeBytes((byte[]) in.e);
                return body(header, bytes);
            }
            return Iteratee.flatten(apply(Request$.MODULE$.apply(header, bytes.toByteArray()))
                    .map(f1(result -> new Step.Done(result).it()), internalContext()));
        })).it();
    }
}
