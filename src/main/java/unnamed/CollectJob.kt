package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CollectJob(private val source: Any?, private val kind: Int) {
    // Only set for kind 0; the other kinds work on the argument passed to invoke
    private var value: Any? = null

    /**
     * Kind 0 stores the sink as source and keeps the flow in value.
     */
    constructor(flow: Flow<Any?>, sink: CollectSink) : this(sink, 0) {
        value = flow
    }

    /**
     * arg is unused for kind 0; kinds 1 and 2 cast it, other kinds emit it.
     */
    suspend fun invoke(arg: Any?) {
        when (kind) {
            0 -> (value as Flow<Any?>).collect(SinkCollector(0, source as CollectSink))
            1 -> (source as ScopeFlow).collectInto(arg as CollectScope)
            2 ->
                (source as WrappedFlow).upstream.collect(arg as FlowCollector<Any?>)
            else -> (source as FlowCollector<Any?>).emit(arg)
        }
    }
}
