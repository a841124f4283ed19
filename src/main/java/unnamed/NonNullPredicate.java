/*
 * Predicate that tests objects through PredicateUtil.isNonNull; and, or and negate delegate to
 * PredicateUtil.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class NonNullPredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return PredicateUtil.isNonNull(obj);
    }

    @Override
    public final Predicate and(Predicate predicate) {
        return PredicateUtil.and(this, predicate);
    }

    @Override
    public final Predicate negate() {
        return PredicateUtil.negate(this);
    }

    @Override
    public final Predicate or(Predicate predicate) {
        return PredicateUtil.or(this, predicate);
    }
}
