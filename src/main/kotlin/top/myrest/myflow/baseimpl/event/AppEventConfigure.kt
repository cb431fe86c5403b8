package top.myrest.myflow.baseimpl.event

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import top.myrest.myflow.baseimpl.replacement
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.SecondScheduleEvent

/**
 * Starts the app's own listeners and the events the app sends by itself.
 */
open class AppEventConfigure {

    protected val scheduleExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "schedule-event").apply { isDaemon = true }
    }

    /**
     * Reads [replacement], so it must be assigned first.
     */
    open fun init() {
        replacement.actionHandlerDispatcher.listen()
        replacement.actionResultExecutor.listen()
        configSchedulerEvent()
    }

    /**
     * Emits a [SecondScheduleEvent] every second.
     */
    open fun configSchedulerEvent() {
        scheduleExecutor.scheduleAtFixedRate({ EventBus.emit(SecondScheduleEvent()) }, 1, 1, TimeUnit.SECONDS)
    }
}
