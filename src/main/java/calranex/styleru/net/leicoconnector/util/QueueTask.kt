/*
 * Sealed base of queue entries, each carrying one element to process.
 */
package calranex.styleru.net.leicoconnector.util

internal sealed class QueueTask<out E> (val element: E)
