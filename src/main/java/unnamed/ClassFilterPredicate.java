/*
 * Predicate whose test passes the object to a static helper on IntentSanitizer.Builder and returns
 * its answer. and, or and negate hand composition to PredicateUtil, with this instance as the
 * first operand.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class ClassFilterPredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        return IntentSanitizer.Builder.f(obj);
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
