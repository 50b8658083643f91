package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Marks a slot of latest that has not received a value yet. */
internal object Unset

/**
 * Combines multiple flows into a single stream of combined values.
 * 
 * Every flow is collected in its own coroutine; its values are sent, tagged with
 * the flow's index, into one shared channel.
 * 
 * Key behavior:
 * - Nothing is emitted until ALL flows have emitted at least once
 * - After that, each batch of updates read from the channel leads to one call of [onValues]
 * - The function returns once every flow has completed and the channel is drained
 * 
 * @param flows Array of Flow<Any?> to combine
 * @param valueProvider Creates the array handed to [onValues]; when it returns null the internal array of latest values is used
 * @param onValues Receives the collector and the combined values
 * @param collector FlowCollector to emit the combined results to
 */

internal suspend inline fun CoroutineScope.combineFlows(
   flows: Array<Flow<Any?>>,
   crossinline valueProvider: () -> Array<Any?>?,
   crossinline onValues: suspend (FlowCollector<Any?>, Array<Any?>) -> Unit,
   collector: FlowCollector<Any?>,
) {
   val size = flows.size
   // With no flows, nothing is emitted and onValues is never called.
   if (size == 0) return

   val latest = arrayOfNulls<Any?>(size)
   // Unset tells a slot that has never received a value apart from one that received null.
   latest.fill(Unset)                                 // Mark every slot as not received yet
   var remaining = size

   val channel = Channel<IndexedValue<Any?>>(size)
   val active = AtomicInteger(size)

   repeat(size) { index ->
      launch {
         try {
            flows[index].collect { channel.send(IndexedValue(index, it)) }
         } finally {
            // This runs in finally, so a flow that fails or is cancelled still counts as finished;
            // the last one closes the channel, which ends the loop below.
            if (active.decrementAndGet() == 0) {
               channel.close()
            }
         }
      }
   }

   var currentGeneration: Byte = 1                    // Local epoch counter
   val lastSeen = ByteArray(size)                     // Byte-per-index "set" to prevent double collection in same cycle

   // Logic:
   // 1. Wait for the next value from any flow.
   // 2. Keep taking values already in the channel until a flow shows up twice in the same wave.
   // 3. Update 'latest' with all captured values.
   // 4. Emit at most once per "pulse" of incoming data.

   for (indexedValue in channel) {                    // Suspends until the next value arrives
      // Process the value we just got, and any others ready immediately
      var current: IndexedValue<Any?>? = indexedValue
      while (current != null) {
         val idx = current.index
         val prev = latest[idx]

         latest[idx] = current.value
         // Only a slot's first value lowers the count, so later values from the same flow never
         // reach zero early.
         if (prev === Unset) remaining--

         // "Set" guard: prevent double-processing of flows in the same wave
         if (lastSeen[idx] == currentGeneration) break
         lastSeen[idx] = currentGeneration

         // Try to get next value immediately without suspending
         current = channel.tryReceive().getOrNull()
      }

      // Reset the "Set" by bumping the generation for the next wave
      currentGeneration++

      // Emit condition: Only emit if all flows have provided a value at least once
      if (remaining == 0) {
         // Without a provided array the internal state is passed; otherwise the latest values are copied into it
         val values = valueProvider()
         // The live array is handed out, so the receiver sees later updates unless it copies it.
         if (values == null) {
            onValues(collector, latest)
         } else {
            // The provided array must hold at least size slots, or copyInto throws.
            latest.copyInto(values)
            onValues(collector, values)
         }
      }
   }
}
