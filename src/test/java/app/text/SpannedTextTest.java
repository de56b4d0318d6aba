/*
 * Tests SpannedText under Robolectric in several roles: turning text and attribute spans into a
 * SpannableString, comparing sets, reading and releasing IndexedArrayMap entries, locating the
 * native library, and formatting log output. Each test sets public fields directly and asserts on
 * what the Android text and log shadows expose.
 */
package app.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import arraymap.IndexedArrayMap;

import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SpannedTextTest {
    /**
     * Sets type and range on the given attribute and returns it, so spans build inline; 0 to 4
     * covers Hola.
     */
    private static <T extends StringAttribute> T span(T span, StringAttribute.Type type, int start, int end) {
        span.type = type;
        span.start = start;
        span.end = end;
        return span;
    }

    /**
     * Uses the arguments themselves as the backing array, key then value, so six arguments give
     * size 3.
     */
    private static SpannedText entries(Object... keysAndValues) {
        IndexedArrayMap map = new IndexedArrayMap();
        map.array = keysAndValues;
        map.size = keysAndValues.length / 2;
        return new SpannedText(map);
    }

    @Test
    public void toSpannableSetsTheAttributeSpansThenTheUrlAndLanguageOverTheWholeText() {
        SpannedText text = new SpannedText();
        assertNull(text.toSpannable());

        text.text = "Hola mundo";
        LocaleStringAttribute locale = span(new LocaleStringAttribute(), StringAttribute.Type.LOCALE, 5, 10);
        locale.locale = "es-MX";
        text.spans = List.of(span(new StringAttribute(), StringAttribute.Type.SPELL_OUT, 0, 4), locale);
        SpannableString spannable = text.toSpannable();
        TtsSpan[] tts = spannable.getSpans(0, 10, TtsSpan.class);
        assertEquals(1, tts.length);
        // SPELL_OUT becomes a verbatim TtsSpan over exactly its own range, 0 to 4.
        assertEquals("android.type.verbatim", tts[0].getType());
        assertEquals(0, spannable.getSpanStart(tts[0]));
        assertEquals(4, spannable.getSpanEnd(tts[0]));
        LocaleSpan[] locales = spannable.getSpans(0, 10, LocaleSpan.class);
        assertEquals(1, locales.length);
        assertEquals(Locale.forLanguageTag("es-MX"), locales[0].getLocale());
        assertEquals(5, spannable.getSpanStart(locales[0]));
        assertEquals(10, spannable.getSpanEnd(locales[0]));

        text.url = "https://workshop.example";
        text.language = "pt-BR";
        spannable = text.toSpannable();
        URLSpan[] urls = spannable.getSpans(0, 10, URLSpan.class);
        assertEquals("https://workshop.example", urls[0].getURL());
        assertEquals(10, spannable.getSpanEnd(urls[0]));
        locales = spannable.getSpans(0, 10, LocaleSpan.class);
        assertEquals(2, locales.length);
        // Span order is not relied on: the whole-text language span is the one at 0, since es-MX
        // starts at 5.
        LocaleSpan whole = spannable.getSpanStart(locales[0]) == 0 ? locales[0] : locales[1];
        assertEquals(Locale.forLanguageTag("pt-BR"), whole.getLocale());
        assertEquals(10, spannable.getSpanEnd(whole));
    }

    @Test
    public void setEqualsComparesSizeAndMembers() {
        Set<String> set = Set.of("a", "b");
        // The same instance and a reordered set are equal; a missing or different member, or a
        // List, is not.
        assertTrue(SpannedText.setEquals(set, set));
        assertTrue(SpannedText.setEquals(set, Set.of("b", "a")));
        assertFalse(SpannedText.setEquals(set, Set.of("a")));
        assertFalse(SpannedText.setEquals(set, Set.of("a", "c")));
        assertFalse(SpannedText.setEquals(set, List.of("a", "b")));
    }

    @Test
    public void theMapIsReadByRowAndColumnCopiedAndReleased() {
        SpannedText map = entries("uno", 1, "dos", 2, "tres", 3);
        // Row 1 is the second entry; column 0 gives its key dos, column 1 its value 2.
        assertEquals("dos", map.getElement(1, 0));
        assertEquals(2, map.getElement(1, 1));

        String[] small = new String[1];
        // A one-slot array is too small for three keys, so toArray returns a new three-element
        // array.
        Object[] keys = map.toArray(small, 0);
        assertNotSame(small, keys);
        assertArrayEquals(new String[] {"uno", "dos", "tres"}, keys);
        Integer[] large = {9, 9, 9, 9, 9};
        // Five slots fit three values, so the array is filled in place and returned; the slot
        // after them becomes null, the last keeps 9.
        assertSame(large, map.toArray(large, 1));
        assertArrayEquals(new Integer[] {1, 2, 3, null, 9}, large);

        // Releasing entry 0 shifts the later ones down, so row 1 becomes tres with value 3.
        map.release(0);
        assertArrayEquals(new Object[] {"dos", "tres"}, map.toArray(new Object[0], 0));
        assertEquals(3, map.getElement(1, 1));
    }

    @Test
    public void getNativeLibraryIsTheFlutterLibraryInTheLibDir() {
        Context context = RuntimeEnvironment.getApplication();
        SpannedText loader = new SpannedText();
        loader.spans = new LoaderSettings();
        // Expected: the app's lib dir plus the platform's file name for flutter, such as
        // libflutter.so on Linux.
        assertEquals(new File(context.getDir("lib", 0), System.mapLibraryName("flutter")),
                loader.getNativeLibrary(context));
    }

    @Test
    public void logFormatsForTheEngineOnlyWhenTheUrlIsSet() {
        SpannedText text = new SpannedText();
        // With url unset, log writes no message with the formatted text.
        text.log("%d de %s", 1, "dos");
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.equals("1 de dos")));

        text.url = "https://workshop.example";
        // A German default would format 1234.5 as 1.234,5; expecting 1,234.5 shows log formats
        // independently of the default locale.
        Locale.setDefault(Locale.GERMANY);
        text.log("%,.1f de %s", 1234.5, "dos");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("1,234.5 de dos")));
    }
}
