/*
 * Declares one suspending collect that pushes values of T into a kotlinx FlowCollector.
 */
package app.flow

import kotlinx.coroutines.flow.FlowCollector

interface Flow<T> {
    suspend fun collect(collector: FlowCollector<T>)
    }
