/*
 * Stand-in for the Flutter engine's locale string attribute, which is not rebuilt here: locale is
 * its language tag.
 */
package io.flutter.view;

public class LocaleStringAttribute extends StringAttribute {
    public String locale;
}
