/*
 * Stand-in for the Flutter engine's accessibility string attribute, which is not rebuilt here:
 * from start to end of the text, of the given type.
 */
package io.flutter.view;

public class StringAttribute {
    public enum Type { SPELL_OUT, LOCALE }

    public int start;
    public int end;
    public Type type;
}
