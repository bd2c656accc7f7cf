// Stands in for Play 2.2 (the maker's framework, not fetched): written from the tracer's calls.
package play.api.libs.iteratee;

/** One element, or the end of input. */
public final class Input {
    /**
     * Play's Input also has an Empty case; this stub has only elements and EOF.
     */
    public static final Input EOF = new Input(null);
    public final Object e;

    private Input(Object e) {
        this.e = e;
    }

    public static Input El(Object e) {
        return new Input(e);
    }
}
