// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.api.mvc;

/** What a route hands a request to. */
public interface Handler {}
