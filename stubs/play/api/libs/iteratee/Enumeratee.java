// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.api.libs.iteratee;

import static play.core.Execution.internalContext;
import static play.core.Functions.f1;
import static play.core.Functions.successful;

import scala.Function1;

/** Passes each element on mapped, and sends last before the end of input. */
public class Enumeratee {
    private final Function1 map;
    private final Object last;

    public Enumeratee(Function1 map, Object last) {
        this.map = map;
        this.last = last;
    }

    public Iteratee applyOn(Iteratee inner) {
        return Iteratee.flatten(inner.fold(f1(s -> successful(!(s instanceof Step.Cont) ? s.it()
                : new Step.Cont(f1((Input in) -> applyOn(in == Input.EOF
                        ? Iteratee.feed(((Step.Cont) s).k.apply(Input.El(last)), in)
                        : ((Step.Cont) s).k.apply(Input.El(map.apply(in.e)))))).it())), internalContext()));
    }
}
