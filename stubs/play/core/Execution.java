// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.core;

import scala.concurrent.ExecutionContext;
import scala.concurrent.ExecutionContext$;

/** Play's internal execution context: runs each task in the calling thread. */
public class Execution {
    private static final ExecutionContext internal = ExecutionContext$.MODULE$.fromExecutor(Runnable::run);

    public static ExecutionContext internalContext() {
        return internal;
    }
}
