// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.api.libs.iteratee;

import static play.core.Functions.successful;

import scala.Function1;

/** Where an iteratee stands: done with a value, or waiting for input. */
public abstract class Step {
    public Iteratee it() {
        return new Iteratee(successful(this));
    }

    /**
     * Play's Done also holds the input left over, and Play has a third Error step, which this stub
     * lacks.
     */
    public static final class Done extends Step {
        public final Object a;

        public Done(Object a) {
            this.a = a;
        }
    }

    public static final class Cont extends Step {
        public final Function1<Input, Iteratee> k;

        public Cont(Function1<Input, Iteratee> k) {
            this.k = k;
        }
    }
}
