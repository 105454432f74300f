/*
 * Lets observers of element type T subscribe to and unsubscribe from events.
 */
package calranex.styleru.net.leicoconnector.util

interface Observable<T> {
    fun registerObserver(observer: Observer<T>)
    fun unregisterObserver(observer: Observer<T>)
}
