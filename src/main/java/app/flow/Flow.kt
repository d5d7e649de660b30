package app.flow

/**
 * Values are delivered only through collect, which suspends the caller.
 */
interface Flow<T> {
    suspend fun collect(collector: FlowCollector<T>)
    }
