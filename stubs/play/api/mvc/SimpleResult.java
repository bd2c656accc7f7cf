// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.api.mvc;

import java.util.Arrays;
import java.util.List;

/** A status and a body; a chunked result sends each part as one HTTP chunk. */
public class SimpleResult {
    public final int status;
    public final boolean chunked;
    public final List<String> parts;

    public SimpleResult(int status, boolean chunked, String... parts) {
        this.status = status;
        this.chunked = chunked;
        this.parts = Arrays.asList(parts);
    }
}
