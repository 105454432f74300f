/*
 * Receiver side of Observable, called with each emitted element.
 */
package calranex.styleru.net.leicoconnector.util

interface Observer<in T> {
    fun consume(element: T)
}
