package unnamed

import kotlin.coroutines.coroutineContext

class FlowCollectorAdapter(@JvmField val block: CollectBlock) : ValueFlow {

    override suspend fun collect(collector: ValueCollector) {
        val checkedCollector = CheckedCollector(collector, coroutineContext)
        try {
            block.invoke(checkedCollector)
        } finally {
            // This runs even when the block throws, so the collector is always released.
            checkedCollector.releaseIntercepted()
        }
    }
}
