// Stands in for Play 2.2 (the maker's framework, not fetched): Scala functions from Java lambdas,
// for the stand-in and the example.
package play.core;

import java.util.function.Function;
import java.util.function.Supplier;

import scala.Function0;
import scala.Function1;
import scala.concurrent.Future;
import scala.concurrent.Future$;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;

public final class Functions {
    public static <A, B> Function1<A, B> f1(final Function<A, B> f) {
        return new AbstractFunction1<A, B>() {
            public B apply(A a) { return f.apply(a); }
        };
    }

    public static <A> Function0<A> f0(final Supplier<A> f) {
        return new AbstractFunction0<A>() {
            public A apply() { return f.get(); }
        };
    }

    public static Future successful(Object value) {
        return Future$.MODULE$.successful(value);
    }
}
