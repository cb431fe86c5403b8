/*
 * Dispatches action-text changes on a single worker thread so that only the newest query keeps
 * running. Each event passes through a fair lock and then goes either to the base dispatcher or,
 * for a user who is not activated, straight to an activation result. handleScene cancels the
 * running task and any lazy query before submitting the new task, and lazyQuery stores its async
 * future so the next scene can cancel it. The pool is shut down on app exit.
 */
package top.myrest.myflow.action

import cn.hutool.core.thread.RejectPolicy
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.slf4j.LoggerFactory
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.event.ActionTextChangedEvent
import top.myrest.myflow.event.AppBeforeExitEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.Threads

class ActionHandlerDispatcher : top.myrest.myflow.baseimpl.action.ActionHandlerDispatcher() {

    private val log = LoggerFactory.getLogger(ActionHandlerDispatcher::class.java)

    private val threadFactory = ThreadFactory { Threads.newThread("action-thread", it) }

    /**
     * One thread and a queue of one: if a task is running and another is waiting, a new submission
     * discards the waiting one.
     */
    private val executor =
        ThreadPoolExecutor(
            1, 1, 60, TimeUnit.MINUTES,
            LinkedBlockingQueue(1), threadFactory, RejectPolicy.DISCARD_OLDEST.value
        )

    /**
     * The lock is fair, so concurrent text events enter onEvent in arrival order.
     */
    private val lock = ReentrantLock(true)

    private val preFuture = AtomicReference<Future<Unit>>()

    private val preLazyQueryFuture = AtomicReference<Future<Unit>>()

    init {
        EventBus.addSimpleListener(AppBeforeExitEvent::class.java) {
            executor.shutdownNow()
            log.info("shutdown action keyword dispatcher thread executor")
        }
    }

    override fun List<ActionResult>.reorder(): List<ActionResult> {
        return this.sortedWith(ResultReorderComparator(this))
    }

    override fun onEvent(detail: EventExtraDetail, event: ActionTextChangedEvent) {
        lock.withLock {
            if (UserInfos.isActivated()) {
                super.onEvent(detail, event)
            } else {
                log.info("your license is expired")

                updateResults(
                    event,
                    UserInfos.activeFromAction(event.action),
                    false
                )
            }
        }
    }

    override fun handleScene(callable: Callable<Unit>) {
        // Raises the inherited cancel flag before interrupting the previous futures.
        cancelTask.set(true)
        preLazyQueryFuture.get()?.cancel(true)
        preFuture.get()?.cancel(true)
        preFuture.set(executor.submit(callable))
        preLazyQueryFuture.set(null)
    }

    override fun lazyQuery(
        event: ActionTextChangedEvent,
        lazyHandlers: List<Pair<ActionParam, List<PluginActionKeywordHandler>>>
    ) {
        preLazyQueryFuture.set(AsyncTasks.submit {
            super.lazyQuery(event, lazyHandlers)
        })
    }
}
