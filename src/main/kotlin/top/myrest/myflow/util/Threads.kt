/*
 * Creates named threads, not yet started, with an optional uncaught-exception handler.
 */
package top.myrest.myflow.util

object Threads {
    fun newThread(name: String, runnable: Runnable, uncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null): Thread {
        val thread = Thread(runnable, name)
        // Without a handler the thread keeps the default handling.
        if (uncaughtExceptionHandler != null) {
            thread.uncaughtExceptionHandler = uncaughtExceptionHandler
        }
        return thread
    }
}
