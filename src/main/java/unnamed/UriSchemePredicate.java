/*
 * Predicate holding a scheme string fixed at construction. test casts its argument to Uri, so a
 * non-Uri object throws ClassCastException. It then passes the scheme and the Uri to a static
 * helper on IntentSanitizer.Builder, and combinators go through PredicateUtil.
 */
package unnamed;

import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class UriSchemePredicate implements Predicate {
    public final String scheme;

    public UriSchemePredicate(String str) {
        this.scheme = str;
    }

    @Override
    public final boolean test(Object obj) {
        return IntentSanitizer.Builder.g(this.scheme, (Uri) obj);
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
