/*
 * Holds loosely typed state for several helpers. A text value with its attribute spans, language
 * and URL can be turned into a SpannableString. An IndexedArrayMap kept in the url field allows
 * indexed reads, removal and array export. A set-equality helper, the flutter native library
 * location in the app's private lib directory and a log call forwarded to FlutterJNI round it out.
 * Which methods work depends on what the fields hold, since each method casts them to the type it
 * needs.
 */
package app.text;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import arraymap.IndexedArrayMap;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;

import java.io.File;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import util.EnumIndex;

public final class SpannedText {
    public Object text;
    public Object spans;
    public Object language;
    public Object url;

    public SpannedText(IndexedArrayMap map) {
        this.url = map;
    }

    /**
     * Two sets are equal when they have the same size and one contains all of the other. A
     * non-set, or a containsAll that throws NullPointerException or ClassCastException, gives
     * false.
     */
    public static boolean setEquals(Set set, Object other) {
        if (set == other) {
            return true;
        }
        if ((other instanceof Set)) {
            try {
                Set otherSet = (Set) other;
                return set.size() == otherSet.size() && set.containsAll(otherSet);
            } catch (NullPointerException | ClassCastException unused) {
            }
        }
        return false;
    }

    public SpannableString toSpannable() {
        String value = (String) this.text;
        // Returns null when text is unset, before any span work.
        if (value == null) {
            return null;
        }
        SpannableString spannableString = new SpannableString(value);
        List<StringAttribute> list = (List) this.spans;
        if (list != null) {
            for (StringAttribute attribute : list) {
                // Attribute type index 0 becomes a verbatim TtsSpan and index 1 a LocaleSpan from
                // the attribute's locale; other indexes add nothing.
                int type = EnumIndex.of(attribute.type);
                if (type != 0) {
                    if (type == 1) {
                        Locale locale = Locale.forLanguageTag(((LocaleStringAttribute) attribute).locale);
                        spannableString.setSpan(new LocaleSpan(locale), attribute.start, attribute.end, 0);
                    }
                } else {
                    spannableString.setSpan(new TtsSpan.Builder<>("android.type.verbatim").build(), attribute.start, attribute.end, 0);
                }
            }
        }
        String urlText = (String) this.url;
        // A non-empty url and a non-empty language each add a span over the whole text, from 0 to
        // its length.
        if (urlText != null && !urlText.isEmpty()) {
            spannableString.setSpan(new URLSpan(urlText), 0, value.length(), 0);
        }
        String languageTag = (String) this.language;
        if (languageTag != null && !languageTag.isEmpty()) {
            spannableString.setSpan(new LocaleSpan(Locale.forLanguageTag(languageTag)), 0, value.length(), 0);
        }
        return spannableString;
    }

    public Object getElement(int row, int col) {
        // Each row takes two consecutive array slots, so row 3, column 1 reads slot 7.
        return (((IndexedArrayMap) url).array[(row << 1) + col]);
    }

    public void release(final int row) {
        ((IndexedArrayMap) url).removeAt(row);
    }

    public File getNativeLibrary(final Context context) {
        ((LoaderSettings) spans).getClass();
        // mapLibraryName adds the platform prefix and suffix, giving libflutter.so on Android,
        // placed inside the app's private lib directory.
        final String mapLibraryName = System.mapLibraryName("flutter");
        return new File(context.getDir("lib", Context.MODE_PRIVATE), mapLibraryName);
    }

    public void log(final String format, final Object... args) {
        // Formatted with Locale.US so numbers look the same on every device, and logged only while
        // url is set.
        final String message = String.format(Locale.US, format, args);
        if (url != null) {
            FlutterJNI.log(message);
        }
    }

    public Object[] toArray(final Object[] target, final int column) {
        final int size = ((IndexedArrayMap) this.url).size;
        Object[] array;
        // Follows the Collection.toArray(T[]) contract: a too-small target is replaced by a new
        // array of its component type and exact size. A larger one is reused and gets null right
        // after the last element, so size 3 in a length-5 array sets slot 3 to null.
        if (target.length < size) {
            array = (Object[])Array.newInstance(target.getClass().getComponentType(), size);
        }
        else {
            array = target;
        }
        for (int i = 0; i < size; ++i) {
            array[i] = this.getElement(i, column);
        }
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }

    public SpannedText() {
    }
}
