// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.api.mvc;

import scala.concurrent.Future;

/** A result still to come. */
public class AsyncResult {
    private final Future<SimpleResult> result;

    public AsyncResult(Future<SimpleResult> result) {
        this.result = result;
    }

    public Future<SimpleResult> unflatten() {
        return result;
    }
}
