package kr.pelvara.common.util;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListJoiner {
    public static final ListJoiner INSTANCE = new ListJoiner();

    private ListJoiner() {
    }

    public final String join(List<String> strings, String delimiter) {
        // Prefix, postfix, limit, truncation and transform are joinToString's defaults, so
        // ["a","b"] with ", " gives "a, b".
        return CollectionsKt.joinToString(strings, delimiter, "", "", -1, "...", null);
    }
}
