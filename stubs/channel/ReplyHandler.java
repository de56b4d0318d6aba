/*
 * Stand-in for the Flutter engine's channel reply interface, which is not rebuilt here.
 */
package channel;

public interface ReplyHandler {
    void reply(Object message);
}
