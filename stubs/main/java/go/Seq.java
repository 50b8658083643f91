/*
 * Every method has an empty body, so no refnum is ever counted or released.
 */
package go;

/**
 * Stands for the gomobile runtime class go.Seq (shipped with the native library, not in this
 * repository): the bindings call touch to start the runtime, and trackGoRef / incGoRef to count
 * the Java proxies that refer to each Go object (refnum). Here no Go objects exist, so nothing is
 * counted.
 */
public final class Seq {
    private Seq() {}

    /** A Java proxy of a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    /** Starts the runtime; nothing to load here. */
    public static void touch() {}

    /** A new proxy for the Go object refnum; no Go side holds it here. */
    public static void trackGoRef(int refnum, Proxy obj) {}

    /** One more reference to refnum handed across the bridge; no Go side holds it here. */
    public static void incGoRef(int refnum, Proxy obj) {}
}
