package util;

public final class EnumIndex {
    /** The constant's place in its enum: for a string attribute's type, 0 spell-out, 1 locale. */
    public static int of(Enum<?> constant) {
        return constant.ordinal();
    }
}
