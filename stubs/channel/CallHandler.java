/*
 * Stand-in for the Flutter engine's method-call handler interface, which is not rebuilt here.
 */
package channel;

import callback.ResultCallback;

import text.ChannelCall;

public interface CallHandler {
    void handleCall(ChannelCall call, ResultCallback result);
}
