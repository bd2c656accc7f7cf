// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.api.mvc;

import static play.core.Functions.f1;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunk;

import play.api.libs.iteratee.Enumeratee;

import scala.Option;

public class Results {
    /** Makes each body part one HTTP chunk, and the end of input the last chunk. */
    public Enumeratee chunk(Option<String> trailers) {
        // The trailers argument is ignored in this stub, while Play writes the given trailers with
        // the last chunk.
        return new Enumeratee(f1((byte[] part) -> new DefaultHttpChunk(ChannelBuffers.wrappedBuffer(part))), HttpChunk.LAST_CHUNK);
    }
}
