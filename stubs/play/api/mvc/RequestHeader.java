// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.api.mvc;

public class RequestHeader {
    public final String method, uri, path;

    public RequestHeader(String method, String uri, String path) {
        this.method = method;
        this.uri = uri;
        this.path = path;
    }

    public String toString() {
        return method + " " + uri;
    }
}
