/*
 * Predicate that compares each tested object with a target fixed at construction via
 * PredicateUtil.isEqual. Combinators delegate to PredicateUtil with this as first operand.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class EqualPredicate implements Predicate {
    public final Object target;

    public EqualPredicate(Object obj) {
        this.target = obj;
    }

    @Override
    public final boolean test(Object obj) {
        return PredicateUtil.isEqual(this.target, obj);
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
