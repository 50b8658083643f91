package unnamed

import kotlinx.coroutines.flow.Flow

// Akıştaki yayınları akış bitene kadar toplar.
internal suspend fun collectToCompletion(flow: Flow<Unit>) {
    // Suspends until the flow completes; emitted values are discarded.
    flow.collect { }
}
