package calranex.styleru.net.leicoconnector.util

import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Processes offered elements in arrival order on one background thread.
 */
internal class QueueAdapter<T : Any>(processor: Processor<T>) {
    interface Processor<T> {
        fun process(element: T)
    }

    // Takes elements from the queue on a single background thread while not paused
    private class Worker<T>(
            private val queue: BlockingQueue<T>,
            private val alive: AtomicBoolean,
            private val paused: AtomicBoolean,
            private val processor: Processor<T>
    ) : Runnable {
        override fun run() {
            while (alive.get()) {
                // While paused, the outer loop spins without blocking until resumed or stopped.
                while (alive.get() && !paused.get()) {
                    // take blocks until an element arrives, so pause only takes effect
                    // after the next element.
                    processor.process(queue.take())
                }
            }
        }
    }

    private val lock: Lock = ReentrantLock()
    private val queue: BlockingQueue<T> = LinkedBlockingQueue()
    /**
     * One thread keeps processing strictly sequential.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val alive = AtomicBoolean(true)
    private val paused = AtomicBoolean(false)

    init {
        executor.submit(Worker(queue, alive, paused, processor))
    }

    /**
     * The lock serialises clearing with cancel; offer does not take it.
     */
    fun cleanup() {
        lock.withLock {
            if (queue.size != 0) {
                queue.clear()
            }
        }
    }

    fun cancel(element: T) {
        lock.withLock {
            if (queue.size != 0) {
                queue.remove(element)
            }
        }
    }

    fun offer(element: T) {
        queue.offer(element)
    }

    fun resume() {
        paused.set(false)
    }

    fun pause() {
        paused.set(true)
    }

    /**
     * Shutting the executor down interrupts a pending take, so the worker leaves and its thread
     * is released.
     */
    fun stop() {
        alive.set(false)
        executor.shutdownNow()
    }
}
