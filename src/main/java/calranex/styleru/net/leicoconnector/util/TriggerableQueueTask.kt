/*
 * Queue entry after whose processing the Worker waits for eventObservable to emit.
 */
package calranex.styleru.net.leicoconnector.util

internal class TriggerableQueueTask<out E>(
        element: E,
        val eventObservable: Observable<*>
) : QueueTask<E>(element)
