package unnamed

import kotlinx.coroutines.flow.Flow

// Akıştaki yayınları akış bitene kadar toplar.
internal suspend fun CollectStateFlow(retryingFlow: Flow<Unit>) {
    // Suspends until the flow completes; emitted values are discarded.
    retryingFlow.collect { }
}
