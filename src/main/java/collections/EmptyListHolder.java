/*
 * Holds one shared, unmodifiable empty list that callers can reuse.
 */
package collections;

import java.util.Collections;
import java.util.List;

public final class EmptyListHolder {
    public static final List<Object> INSTANCE = Collections.emptyList();
}
