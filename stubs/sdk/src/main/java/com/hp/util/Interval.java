// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util;

/**
 * An interval with one bounded end: [v, +inf), (v, +inf), (-inf, v] or (-inf, v).
 *
 * @param <T> type of the bound
 */
public final class Interval<T> {

    private final T left;
    private final boolean leftClosed;
    private final T right;
    private final boolean rightClosed;

    private Interval(T left, boolean leftClosed, T right, boolean rightClosed) {
        this.left = left;
        this.leftClosed = leftClosed;
        this.right = right;
        this.rightClosed = rightClosed;
    }

    /** Returns [left, +inf). */
    public static <T> Interval<T> valueOfLeftClosedRightUnbounded(T left) {
        return new Interval<T>(left, true, null, false);
    }

    /** Returns (left, +inf). */
    public static <T> Interval<T> valueOfLeftOpenRightUnbounded(T left) {
        return new Interval<T>(left, false, null, false);
    }

    /** Returns (-inf, right]. */
    public static <T> Interval<T> valueOfLeftUnboundedRightClosed(T right) {
        return new Interval<T>(null, false, right, true);
    }

    /** Returns (-inf, right). */
    public static <T> Interval<T> valueOfLeftUnboundedRightOpen(T right) {
        return new Interval<T>(null, false, right, false);
    }

    @Override
    public String toString() {
        return (left == null ? "(-inf" : (leftClosed ? "[" : "(") + left) + ", "
                + (right == null ? "+inf)" : right + (rightClosed ? "]" : ")"));
    }
}
