// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.api.mvc;

public final class Request$ {
    public static final Request$ MODULE$ = new Request$();

    public Request apply(RequestHeader header, Object body) {
        return new Request(header, body);
    }
}
