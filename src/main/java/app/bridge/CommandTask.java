/*
 * Runs one text command over an already open pair of Bluetooth socket streams on a worker thread
 * and reports the reply back on the UI thread. invoke first discards any bytes still waiting. It
 * then writes the command with a carriage return and collects characters until a '>' prompt, end
 * of stream or the timeout. The collected text is trimmed of surrounding whitespace and posted as
 * a success, while any exception is posted as a CMD error instead.
 */
package app.bridge;

import callback.ResultCallback;

import com.privimex.jaastaller_android.MainActivity;

import functions.Task;

import java.io.InputStream;
import java.io.OutputStream;

import strings.KnownCharsets;

import tuples.UnitValue;

public final class CommandTask implements Task {
    public final InputStream inputStream;
    public final OutputStream outputStream;
    public final String command;
    /**
     * Milliseconds allowed for the whole reply, counted from just after the command has been
     * flushed.
     */
    public final int timeoutMs;
    public final MainActivity activity;
    public final ResultCallback callback;

    public CommandTask(InputStream inputStream, OutputStream outputStream, String command, int timeoutMs, MainActivity mainActivity, ResultCallback resultCallback) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.command = command;
        this.timeoutMs = timeoutMs;
        this.activity = mainActivity;
        this.callback = resultCallback;
    }

    @Override
    public final Object invoke() {
        try {
            // Drains leftover input, such as text after an earlier prompt, so it is not taken as
            // part of this reply.
            while (inputStream.available() > 0) {
                inputStream.read();
            }
            // The carriage return terminates the command line; the text is encoded with the
            // default charset from KnownCharsets.
            byte[] bytes = (command + "\r").getBytes(KnownCharsets.defaultCharset);
            outputStream.write(bytes);
            outputStream.flush();
            StringBuilder sb = new StringBuilder();
            long startTime = System.currentTimeMillis();
            // read until the '>' prompt, end of stream or timeout
            while (true) {
                // On timeout the loop simply stops, and whatever was collected is still returned
                // as a success rather than an error.
                if (System.currentTimeMillis() - startTime >= this.timeoutMs) {
                    break;
                }
                if (inputStream.available() <= 0) {
                    // Polls every 20 ms instead of blocking in read(), so the timeout check keeps
                    // running while the device is silent.
                    Thread.sleep(20L);
                } else {
                    int read = inputStream.read();
                    if (read != -1) {
                        // Each byte becomes one char, so multi-byte characters are not decoded;
                        // the prompt character itself is never appended.
                        char c = (char) read;
                        if (c == '>') {
                            break;
                        }
                        sb.append(c);
                    } else {
                        break;
                    }
                }
            }
            // trim leading and trailing whitespace
            String raw = sb.toString();
            // Trim example: raw " OK\r" gives start 1 and end 2, so the response is "OK". An empty
            // or all-blank raw string yields "" because start ends up past end.
            int end = raw.length() - 1;
            int start = 0;
            boolean startFound = false;
            while (start <= end) {
                char ch = raw.charAt(!startFound ? start : end);
                // Both checks are used so that Unicode space separators such as the no-break space
                // count as blank, along with ordinary whitespace.
                boolean blank = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
                if (!startFound) {
                    if (!blank) {
                        startFound = true;
                    } else {
                        start++;
                    }
                } else {
                    if (!blank) {
                        break;
                    }
                    end--;
                }
            }
            String response = raw.subSequence(start, end + 1).toString();
            // Kind 2 makes UiResultRunnable call success with the trimmed text.
            activity.runOnUiThread(new UiResultRunnable(callback, response, 2));
        } catch (Exception e) {
            activity.runOnUiThread(new UiResultRunnable(callback, e, 1));
        }
        return UnitValue.INSTANCE;
    }
}
