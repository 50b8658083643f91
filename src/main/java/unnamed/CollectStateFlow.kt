package unnamed

// Akıştaki yayınları akış bitene kadar toplar.
internal suspend fun CollectStateFlow(retryingFlow: RetryingFlow<Unit>) {
    // Suspends until the flow completes; emitted values are discarded.
    retryingFlow.collect { }
}
