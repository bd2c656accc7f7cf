// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.api.mvc;

/** A request header with its body. */
public class Request extends RequestHeader {
    public final Object body;

    Request(RequestHeader header, Object body) {
        super(header.method, header.uri, header.path);
        this.body = body;
    }
}
