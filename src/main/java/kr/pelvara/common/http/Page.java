/*
 * Holds one page of results along with two flags, last and hasMore, and defines equality, hashing
 * and text over all three fields.
 */
package kr.pelvara.common.http;

import java.util.List;
import java.util.Objects;

public final class Page<T> {
    private final List<T> content;
    private final boolean last;
    private final boolean hasMore;

    public Page(List<? extends T> content, boolean last, boolean hasMore) {
        // The caller's list reference is stored without a copy. The cast lets a List<? extends T>
        // be stored and returned as List<T>.
        this.content = (List<T>) content;
        this.last = last;
        this.hasMore = hasMore;
    }

    public final List<T> getContent() {
        return this.content;
    }

    public final boolean getHasMore() {
        return this.hasMore;
    }

    /**
     * Two pages are equal when their contents match under Objects.equals and both flags match. The
     * type argument is not compared, so two pages with empty lists and the same flags are equal
     * whatever their T.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Page)) {
            return false;
        }
        Page otherPage = (Page) other;
        if (!Objects.equals(content, otherPage.content)) {
            return false;
        }
        if (last != otherPage.last) {
            return false;
        }
        return hasMore == otherPage.hasMore;
    }

    public int hashCode() {
        // For example, with a content hash h, last true and hasMore false, the result is ((h * 31)
        // + 1) * 31 + 0.
        int hash = content.hashCode() * 31;
        int lastBit = this.last ? 1 : 0;
        hash = (hash + lastBit) * 31;
        int hasMoreBit = this.hasMore ? 1 : 0;
        return hash + hasMoreBit;
    }

    public String toString() {
        return "Page(content=" + content + ", last=" + last + ", hasMore=" + hasMore + ")";
    }
}
