/*
 * A shared cached thread pool for background work, with fire-and-forget and Future-returning ways
 * to submit it.
 */
package top.myrest.myflow.util

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import org.slf4j.LoggerFactory

/**
 * Runs work off the calling thread on a shared pool of daemon threads.
 */
object AsyncTasks {
    private val log = LoggerFactory.getLogger(AsyncTasks::class.java)

    private val counter = AtomicInteger()

    /**
     * Threads are made on demand and reused while idle; each gets a numbered name such as
     * async-task-1 and is a daemon, so the pool never keeps the JVM alive.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool {
        Threads.newThread("async-task-${counter.incrementAndGet()}", it) { _, e ->
            log.error("async task error", e)
        }.apply { isDaemon = true }
    }

    /**
     * A failure here reaches the thread's handler and is logged; through submit it is kept in the
     * Future instead.
     */
    fun execute(task: () -> Unit) {
        executor.execute(task)
    }

    fun <T> submit(task: () -> T): Future<T> {
        return executor.submit(Callable { task() })
    }
}
