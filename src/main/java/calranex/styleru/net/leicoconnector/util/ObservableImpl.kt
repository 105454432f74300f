package calranex.styleru.net.leicoconnector.util

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ObservableImpl<T> : Observable<T>, Emitter<T> {
    private val lock: Lock = ReentrantLock()
    private val observers = mutableListOf<Observer<T>>()

    override fun registerObserver(observer: Observer<T>) {
        lock.withLock {
            observers.add(observer)
        }
    }

    override fun unregisterObserver(observer: Observer<T>) {
        lock.withLock {
            observers.remove(observer)
        }
    }

    /**
     * Observers run on the emitting thread over a copy of the list taken under the lock, so an
     * observer may unregister itself while it consumes.
     */
    override fun emit(element: T) {
        lock.withLock { observers.toList() }.forEach { it.consume(element) }
    }

    /**
     * Exposes the same instance with its element type erased, for callers that only wait for an
     * event.
     */
    fun toTrigger(): Observable<*> = this
    fun toObservable(): Observable<T> = this
    fun toEmitter(): Emitter<T> = this
}
