// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.api.libs.iteratee;

import static play.core.Execution.internalContext;
import static play.core.Functions.f1;
import static play.core.Functions.successful;

import scala.Function1;
import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

/** Takes input step by step; its next step may still be coming. */
public final class Iteratee {
    private final Future<Step> step;

    public Iteratee(Future<Step> step) {
        this.step = step;
    }

    public Future fold(Function1<Step, Future> folder, ExecutionContext ec) {
        return step.flatMap((Function1) folder, ec);
    }

    public static Iteratee flatten(Future<Iteratee> iteratee) {
        return new Iteratee(iteratee.flatMap(f1(i -> i.step), internalContext()));
    }

    /** Gives the input to a Cont step; any other step stays as it is. */
    public static Iteratee feed(Iteratee iteratee, Input in) {
        return flatten(iteratee.fold(f1(s -> successful(s instanceof Step.Cont ? ((Step.Cont) s).k.apply(in) : s.it())), internalContext()));
    }
}
