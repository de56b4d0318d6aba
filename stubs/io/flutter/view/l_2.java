/*
 * Stand-in for the Flutter engine's accessibility string attribute, which is not rebuilt here:
 * a from start to b end of the text, c its type.
 */
package io.flutter.view;

public class l_2 {
    public enum Type { SPELL_OUT, LOCALE }

    public int a;
    public int b;
    public Type c;
}
