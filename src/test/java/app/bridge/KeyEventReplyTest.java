/*
 * Checks how a key-event reply becomes the callback's handled flag. True and false pass through. A
 * null reply counts as false and logs nothing. A reply without handled counts as false and logs
 * once under the KeyEventChannel tag.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import keyevent.KeyEventCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KeyEventReplyTest {
    @Test
    public void replyTellsTheCallbackWhetherTheKeyWasHandled() throws Exception {
        List<Boolean> responses = new ArrayList<>();
        KeyEventCallback callback = responses::add;
        // Four replies to the outer handler yield four responses, one per reply.
        NativeChannelHandler reply = new NativeChannelHandler(new NativeChannelHandler(callback));

        reply.reply(new JSONObject("{\"handled\":true}"));
        reply.reply(new JSONObject("{\"handled\":false}"));
        reply.reply(null);
        assertEquals(0, ShadowLog.getLogsForTag("KeyEventChannel").size());
        reply.reply(new JSONObject("{\"type\":\"keydown\"}"));

        assertEquals(List.of(true, false, false, false), responses);
        assertEquals(1, ShadowLog.getLogsForTag("KeyEventChannel").size());
    }
}
