package app.text;

/** The loader's settings; getNativeLibrary needs them to be set. */
public final class LoaderSettings {
}
