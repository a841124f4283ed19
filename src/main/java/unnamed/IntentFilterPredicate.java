/*
 * Predicate whose test delegates to IntentSanitizer.Builder.l. The and, or and negate combinators
 * build composite predicates through PredicateUtil, with this instance as the first operand.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class IntentFilterPredicate implements Predicate {
    @Override
    public final boolean test(Object value) {
        return IntentSanitizer.Builder.l(value);
    }

    @Override
    public Predicate and(Predicate predicate1) {
        return PredicateUtil.and(this, predicate1);
    }

    @Override
    public Predicate negate() {
        return PredicateUtil.negate(this);
    }

    @Override
    public Predicate or(Predicate predicate1) {
        return PredicateUtil.or(this, predicate1);
    }
}
