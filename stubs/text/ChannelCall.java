/*
 * Stand-in for the Flutter engine's method call, which is not rebuilt here: a method name and its
 * arguments map, as the Dart side sends them.
 */
package text;

import java.util.Map;

public final class ChannelCall {
    public final String method;
    public final Map<String, ?> arguments;

    public ChannelCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
