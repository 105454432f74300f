/*
 * Processes queued elements in offer order on one background thread. After a triggerable task is
 * processed, processing halts until that task's observable emits or releaseWaitingTrigger is
 * called. The adapter and its Worker share the alive, paused and waitingTrigger flags. The
 * Worker's observer clears the wait and unregisters itself, while a wait released from outside
 * leaves an observer that the Worker removes on its next pass. An IOException from a simple task
 * is ignored, and one from a triggerable task ends its wait.
 */
package calranex.styleru.net.leicoconnector.util

import java.io.IOException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class SleepUntilTriggerEventQueueAdapter<T>(processor: Processor<T>) {
    interface Processor<in T> {
        @Throws(IOException::class)
        fun process(element: T)
    }

    /**
     * The inner loop runs only while neither paused nor waiting, and the outer loop keeps
     * rechecking the flags until alive is cleared.
     */
    private class Worker<in T>(
            private val queue: BlockingQueue<QueueTask<T>>,
            private val alive: AtomicBoolean,
            private val paused: AtomicBoolean,
            private val waitingTrigger: AtomicBoolean,
            private val processor: Processor<T>
    ) : Runnable {
        /**
         * The waiting task and its observer, kept so the observer can be unregistered when the
         * wait ends by releaseWaitingTrigger instead of an event; guarded by lastTaskActionLock
         * because consume runs on the emitting thread.
         */
        private var lastWaitingTask: Pair<TriggerableQueueTask<T>, Observer<Any?>>? = null
        private val lastTaskActionLock = ReentrantLock()

        override fun run() {
            while (alive.get()) {
                while (!paused.get() && !waitingTrigger.get()) {
                    // Drop the observer of a task whose wait was released externally
                    lastTaskActionLock.withLock {
                        lastWaitingTask?.let { (task, observer) ->
                            if (waitingTrigger.get()) return@let
                            task.eventObservable.unregisterObserver(observer)
                            lastWaitingTask = null
                        }
                    }
                    // Blocks until a task arrives, so a pause or wait set meanwhile applies only
                    // after that task is handled.
                    val task = queue.take()
                    when (task) {
                        is SimpleQueueTask -> try { processor.process(task.element) } catch (e: IOException) {}
                        is TriggerableQueueTask -> {
                            // Processing stops until the task's observable emits an event
                            waitingTrigger.set(true)
                            // Under the lock, consume clears the wait, unregisters itself and
                            // forgets the pair, so the Worker's cleanup finds nothing to
                            // unregister twice.
                            val observer = object : Observer<Any?> {
                                override fun consume(element: Any?) {
                                    lastTaskActionLock.withLock {
                                        waitingTrigger.set(false)
                                        task.eventObservable.unregisterObserver(this)
                                        lastWaitingTask = null
                                    }
                                }
                            }
                            // Stored before registering, so consume, which nulls it, can never run
                            // before it is set.
                            lastWaitingTask = Pair(task, observer)
                            // Registered before processing, so an event emitted during processing
                            // is seen.
                            task.eventObservable.registerObserver(observer)
                            // If process throws an IOException, the wait is released and the worker continues.
                            try {
                                processor.process(task.element)
                            } catch (e: IOException) {
                                waitingTrigger.set(false)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unbounded, and holds both task kinds in the order they were offered.
     */
    private val queue: BlockingQueue<QueueTask<T>> = LinkedBlockingQueue()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val alive = AtomicBoolean(true)
    private val paused = AtomicBoolean(false)
    /**
     * Set by the Worker; cleared by the task's observer, an IOException during processing, or
     * releaseWaitingTrigger.
     */
    private val waitingTrigger = AtomicBoolean(false)

    init {
        // The Worker starts at construction and runs until stop clears alive.
        executor.execute(Worker(queue, alive, paused, waitingTrigger, processor))
    }

    fun offer(element: T) {
        queue.offer(SimpleQueueTask(element))
    }

    fun offerWithSleepUntilTrigger(element: T, trigger: Observable<*>) {
        // The element is processed, then the queue waits for any value from trigger.
        queue.offer(TriggerableQueueTask(element, trigger))
    }

    fun resume() {
        paused.set(false)
    }

    /**
     * The observer left registered is removed by the Worker on its next pass.
     */
    fun releaseWaitingTrigger() {
        waitingTrigger.set(false)
    }

    fun pause() {
        paused.set(true)
    }

    fun stop() {
        alive.set(false)
        // The check avoids calling shutdown again after an earlier stop.
        if (!executor.isShutdown) {
            executor.shutdown()
        }
    }
}
