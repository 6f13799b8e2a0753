package com.hp.lyncqos.api.reports;

/**
 * Uniform Pair class. All members final; either member may be null.
 *
 * @param <F> The Pair's First member object
 * @param <S> The Pair's Second member object
 */
public final class UniformPair<F, S> {

    private final F first;
    private final S second;

    public UniformPair(F first, S second) {
        super();
        this.first = first;
        this.second = second;
    }

    /**
     * Same as the constructor, but lets the type arguments be inferred.
     */
    public static <First, Second> UniformPair<First, Second> newInstance(First first, Second second) {
        return new UniformPair<>(first, second);
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    @Override
    public int hashCode() {
        // XOR ignores member order, so the crossed-equal pairs (a,b) and (b,a) share a hash; a
        // null member counts as 0.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        // Unchecked cast only; members are compared through Object.equals, so type arguments are
        // never checked.
        UniformPair<F, S> other = (UniformPair<F, S>) obj;

        F otherFirst = other.getFirst();
        S otherSecond = other.getSecond();

        // Member order is ignored: (a,b) equals (b,a), and a lone non-null member matches in
        // either slot, so (a,null) equals (null,a).
        if (first == null && second == null) {
            return otherFirst == null && otherSecond == null;
        } else if (first != null && second == null) {
            if (otherFirst != null) {
                return otherSecond == null && first.equals(otherFirst);
            } else {
                // otherFirst is null
                // in this case, consider it equal if otherSecond is equal to first
                return first.equals(otherSecond);
            }
        } else if (first == null && second != null) {
            if (otherSecond != null) {
                return otherFirst == null && second.equals(otherSecond);
            } else {
                // otherSecond is null
                // in this case, consider it equal if otherFirst is equal to second
                return second.equals(otherFirst);
            }
        } else { // first != null && second != null
            // check if normal or crossed equality
            return (first.equals(otherFirst) && second.equals(otherSecond))
                    || (first.equals(otherSecond) && second.equals(otherFirst));
        }
    }

    @Override
    public String toString() {
        return "UniformPair{" +
                "first=" + first +
                ", second=" + second +
                '}';
    }
}
