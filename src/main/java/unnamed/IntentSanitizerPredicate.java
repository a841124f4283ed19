/*
 * A Predicate whose test casts its argument to String and returns IntentSanitizer.Builder.e of it,
 * so a non-String argument throws ClassCastException. The and, or and negate compositions are
 * built by PredicateDefaults.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class IntentSanitizerPredicate implements Predicate {
    @Override
    public Predicate and(Predicate predicate) {
        return PredicateDefaults.and(this, predicate);
    }

    @Override
    public Predicate negate() {
        return PredicateDefaults.negate(this);
    }

    @Override
    public Predicate or(Predicate predicate) {
        return PredicateDefaults.or(this, predicate);
    }

    @Override
    public final boolean test(Object o){
        return IntentSanitizer.Builder.e((String) o);
    }
}
