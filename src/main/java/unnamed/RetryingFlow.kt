package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RetryingFlow(private val upstream: Flow<Any?>, private val action: Function<*>, private val mode: Int) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Mode 0 retries on upstream failure; any other mode forwards each value through the
        // action.
        when (mode != 0) {
            false -> {
                val predicate = action as suspend (FlowCollector<Any?>, Throwable, Long) -> Boolean
                var attempt = 0L
                while (true) {
                    // Upstream failures come back as a value; null means the upstream completed
                    val cause = catchUpstream(upstream, collector) ?: return
                    // The predicate gets the failure and a zero-based attempt count; false
                    // rethrows, true collects upstream again from the start.
                    if (!predicate(collector, cause, attempt)) {
                        throw cause
                    }
                    attempt++
                }
            }
            else -> upstream.collect(ActionCollector(collector, action as suspend (Any?) -> Unit, 2))
        }
    }
}
