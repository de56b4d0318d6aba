/*
 * Stand-in for the Flutter engine's locale string attribute, which is not rebuilt here: d is its
 * language tag.
 */
package io.flutter.view;

public class j_2 extends l_2 {
    public String d;
}
