/*
 * Stand-in for the Bluetooth scanner, a device that is not rebuilt here. It answers on two plain
 * streams, as on the pipes of Robolectric's shadow socket: for each command that ends in \r it
 * writes back that command, then \r\r and the prompt "> ", as a scanner with echo on does.
 * Robolectric's pipes refuse a write once the thread that last read them has ended, and each
 * enviarComando reads on a thread of its own; the space after the prompt is what the next command
 * drains first, which makes its thread the reader.
 */
package scanner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class EchoScanner extends Thread {
    private final InputStream fromApp;
    private final OutputStream toApp;

    public EchoScanner(InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        setDaemon(true);
    }

    @Override
    public void run() {
        StringBuilder command = new StringBuilder();
        try {
            while (true) {
                // available() first: a read on an empty pipe fails once the writing thread ended
                if (fromApp.available() <= 0) {
                    Thread.sleep(5);
                    continue;
                }
                int read = fromApp.read();
                if (read != '\r') {
                    command.append((char) read);
                    continue;
                }
                toApp.write((command + "\r\r> ").getBytes(StandardCharsets.US_ASCII));
                toApp.flush();
                command.setLength(0);
            }
        } catch (IOException | InterruptedException stopped) {
            // the connection was closed
        }
    }
}
