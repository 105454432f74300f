/*
 * Contract for pushing one element of type T to whatever receives it.
 */
package calranex.styleru.net.leicoconnector.util

interface Emitter<T> {
    fun emit(element: T)
}
