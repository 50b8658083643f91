package unnamed

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.yield

/**
 * Forwards every collected value to the channel, tagged with this collector's slot index.
 */
internal class FlowEmitter<T>(
    private val channel: Channel<IndexedValue<T?>>,
    private val slot: Int,
) : FlowCollector<T?> {
    /**
     * Nulls are forwarded like any value; send suspends while the channel has no room, pacing this
     * collector.
     */
    override suspend fun emit(value: T?) {
        // The index tells the receiver which source produced the value; yielding lets other coroutines run.
        channel.send(IndexedValue(slot, value))
        yield()
    }
}
