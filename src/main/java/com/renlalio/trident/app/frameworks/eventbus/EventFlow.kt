/*
 * Broadcasts event objects through a shared flow. send emits from a coroutine in the external
 * scope and blocks its caller until that emission finishes, and named filters the stream by
 * runtime class simple name.
 */
package com.renlalio.trident.app.frameworks.eventbus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class EventFlow(val externalScope: CoroutineScope) {

    /**
     * With no replay and two slots that drop the oldest on overflow, emit never suspends, and
     * events sent while nobody collects are lost.
     */
    internal val mutableSharedFlow = MutableSharedFlow<Any>(
        replay = 0,
        extraBufferCapacity = 2,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    // Publicly-visible SharedFlow. Collectors should use this property.
    val sharedFlow: SharedFlow<Any> = mutableSharedFlow

    @Synchronized
    fun send(any: Any): Unit? {
        var result: Unit? = null
        val job = externalScope.launch {
            result = withContext(Dispatchers.Default) {
                mutableSharedFlow.emit(any)
            }
        }

        // Block the caller until the event has been emitted
        runBlocking {
            job.join()
        }
        // Unit once the event has been emitted, or null if the job ended before assigning it, as
        // on cancellation.
        return result
    }
}

/** The events whose class has that simple name. */
fun EventFlow.named(eventName: String): Flow<Any> = sharedFlow.filter { it.javaClass.simpleName == eventName }
