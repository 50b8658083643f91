// Stand-in for io.flutter.plugin.common.MethodCall of the Flutter embedding (not on Maven Central):
// a method name and its arguments (null, a Map, or a single value).
package io.flutter.plugin.common;

import java.util.Map;

/**
 * Unlike Flutter's, argument does not read JSONObject arguments; it throws ClassCastException for
 * them.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** Value of a key of map arguments; null when there are no arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        throw new ClassCastException();
    }
}
