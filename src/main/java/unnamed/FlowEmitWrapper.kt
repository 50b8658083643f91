package unnamed

// Mode 0 drops values equal to the previous one, mode 1 records a downstream failure,
// any other mode runs the stored action before forwarding the value.
class FlowEmitWrapper(
    @JvmField val downstream: ValueCollector,
    @JvmField val state: Any?,
    @JvmField val mode: Int
) : ValueCollector {

    constructor(source: DistinctFlow, previous: ObjectHolder, downstream: ValueCollector) : this(downstream, previous, 0)

    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                val previous = state as ObjectHolder
                val last = previous.value
                // NO_VALUE marks that nothing has been forwarded yet, so the first value always
                // passes. Later values are compared with equals, not identity.
                if (last === CoroutineHelpers.NO_VALUE || last != value) {
                    previous.value = value
                    downstream.emit(value)
                }
            }
            1 -> {
                try {
                    downstream.emit(value)
                } catch (e: Throwable) {
                    (state as ObjectHolder).value = e
                    throw e
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val action = state as suspend (Any?) -> Any?
                action.invoke(value)
                // Runs only after the action completes; if the action throws, the value is not
                // forwarded.
                downstream.emit(value)
            }
        }
    }
}
