package kotlinx.coroutines.flow.internal

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Base class for [ChannelFlow] operators that collect values from the upstream flow [e].
 */
internal abstract class ChannelFlowOperator<S, T>(
    @JvmField protected val e: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {
    // Sends the collected values into the producer's channel
    protected override suspend fun f(scope: ProducerScope<T>) =
        q(SendingCollector(scope))

    override fun toString(): String = "$e -> ${super.toString()}"

    // Collects the upstream values into the given collector; implemented by each operator
    protected abstract suspend fun q(scope: FlowCollector<T>)

    // Changes collecting context upstream to the specified newContext, while collecting in the original context
    private suspend fun collectWithContextUndispatched(collector: FlowCollector<T>, newContext: CoroutineContext) =
        withContextUndispatched(
            newContext,
            block = { q(it) },
            value = collector.withUndispatchedContextCollector(coroutineContext)
        )

    /**
     * Uses the fast path only for OPTIONAL_CHANNEL capacity. Any other capacity goes through the
     * channel-based collect in the parent class.
     */
    override suspend fun collect(collector: FlowCollector<T>) {
        // fast path -- don't create an intermediate channel and just collect on the original context dispatcher
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = coroutineContext
            val newContext = collectContext + context
            // The operator's context adds nothing new, so upstream is collected directly in the
            // caller's coroutine.
            if (newContext == collectContext) return q(collector)
            // Only non-dispatcher elements differ, so upstream runs under newContext without a
            // dispatch. Values are emitted back to the collector in the caller's context.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor])
                return collectWithContextUndispatched(collector, newContext)
        }
        // otherwise fall back to the default implementation
        super.collect(collector)
    }
}
