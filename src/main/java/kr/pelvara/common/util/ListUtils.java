/*
 * Creates empty or copied ArrayLists for Java callers; both results are mutable and belong to the
 * caller.
 */
package kr.pelvara.common.util;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {
    private ListUtils() {
    }

    public static <T> List<T> newList() {
        return new ArrayList<>();
    }

    /**
     * A mutable copy, so later additions do not touch the caller's list.
     */
    public static <T> List<T> copyOf(List<T> list) {
        // A null list throws NullPointerException from the ArrayList constructor.
        return new ArrayList<>(list);
    }
}
