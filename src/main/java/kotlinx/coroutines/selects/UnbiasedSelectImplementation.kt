/*
 * Collects select clauses in a list instead of registering them as they are declared, then
 * shuffles the list and registers every clause before delegating to the base r. No clause wins
 * just by being listed first.
 */
package kotlinx.coroutines.selects

import java.util.Collections
import kotlin.PublishedApi

@PublishedApi
internal open class UnbiasedSelectImplementation<R> protected constructor() : SelectImplementation<R>(null) {

    private var h: ArrayList<ClauseData> = ArrayList()

    override fun SelectClause0.a(block: suspend () -> R) {
        h.add(
            ClauseData(
                clauseObject,
                regFunc,
                processResFunc,
                PARAM_CLAUSE_0,
                block,
                onCancellationConstructor
            )
        )
    }

    override fun <Q> SelectClause1<Q>.f(block: suspend (Q) -> R) {
        h.add(
            ClauseData(
                clauseObject,
                regFunc,
                processResFunc,
                null,
                block,
                onCancellationConstructor
            )
        )
    }

    override suspend fun r(): R {
        E()
        return super.r()
    }

    // Registers the collected clauses in random order
    private fun E() {
        try {
            Collections.shuffle(h)
            for (clause in h) {
                clause.register()
            }
        } finally {
            // Clearing in finally empties the list even when a registration throws, so stale
            // clauses never carry into a later selection.
            h.clear()
        }
    }
}
