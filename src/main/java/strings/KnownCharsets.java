/*
 * Fixes UTF-8 as the default charset, whatever the platform's default is.
 */
package strings;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class KnownCharsets {
    public static final Charset defaultCharset = StandardCharsets.UTF_8;
}
