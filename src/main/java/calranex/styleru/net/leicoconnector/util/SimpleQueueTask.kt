/*
 * Queue entry that is processed with no waiting afterwards.
 */
package calranex.styleru.net.leicoconnector.util

internal class SimpleQueueTask<out E>(element: E) : QueueTask<E>(element)
