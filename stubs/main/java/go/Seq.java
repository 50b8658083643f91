package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands for the gomobile runtime class go.Seq (shipped with the native library, not in this
 * repository): the bindings call touch to start the runtime, and trackGoRef / incGoRef to count
 * the Java proxies that refer to each Go object (refnum). Here the count is kept in Java.
 */
public final class Seq {
    private static final Map<Integer, Integer> refs = new ConcurrentHashMap<>();

    private Seq() {}

    /** A Java proxy of a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    /** Starts the runtime; nothing to load here. */
    public static void touch() {}

    /** Records a new proxy for the Go object refnum. */
    public static void trackGoRef(int refnum, Proxy obj) {
        refs.merge(refnum, 1, Integer::sum);
    }

    /** Records one more reference to refnum handed across the bridge. */
    public static void incGoRef(int refnum, Proxy obj) {
        refs.merge(refnum, 1, Integer::sum);
    }
}
