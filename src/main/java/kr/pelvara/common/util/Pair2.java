/*
 * Immutable two-value holder with value equality: two pairs are equal when both sides match by
 * Objects.equals, nulls included, and hashCode and toString use the same two fields.
 * Companion.create builds the same object as the constructor.
 */
package kr.pelvara.common.util;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Pair2<L, R> {
    public static final Pair2.Companion Companion = new Pair2.Companion(null);
    private final L left;
    private final R right;

    public Pair2(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public final L getLeft() {
        return this.left;
    }

    public final R getRight() {
        return this.right;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair2)) {
            return false;
        }
        // Raw cast, so type arguments play no part: only the two stored values are compared.
        Pair2 otherPair = (Pair2)other;
        if (!Objects.equals(this.left, otherPair.left)) {
            return false;
        }
        return Objects.equals(this.right, otherPair.right);
    }

    @Override
    public int hashCode() {
        // Left hash times 31 plus right hash, with null counted as 0; e.g. left hash 1 and right
        // hash 2 give 33.
        int result = (this.left == null ? 0 : this.left.hashCode()) * 31;
        return result + (this.right != null ? this.right.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Pair(left=" + this.left + ", right=" + this.right + ')';
    }

    public static final class Companion {
        private Companion() {
        }

        public final <L, R> Pair2<L, R> create(L left, R right) {
            return new Pair2<>(left, right);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
