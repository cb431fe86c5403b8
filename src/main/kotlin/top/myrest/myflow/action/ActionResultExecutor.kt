/*
 * Gates and throttles the execution of action results. An event is dropped unless the user is
 * activated, and an event arriving within frequencyGape of the last accepted one is either retried
 * after a sleep or dropped. An accepted event first records its time. The base executor's handling
 * and a one-step execution count in ActionResultWeightRepo then run inside AsyncTasks.execute.
 */
package top.myrest.myflow.action

import cn.hutool.core.thread.ThreadUtil
import org.slf4j.LoggerFactory
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.Pythons

class ActionResultExecutor : top.myrest.myflow.baseimpl.action.ActionResultExecutor() {
    private val log = LoggerFactory.getLogger(this::class.java)
    override fun exePython(pyCmd: Any): String = Pythons.execute(pyCmd)
    /**
     * Minimum gap in milliseconds between accepted executions; it is also the length of the retry
     * sleep.
     */
    private val frequencyGape = 100
    @Synchronized
    override fun onEvent(detail: EventExtraDetail, event: ActionResultShouldExecuteEvent) {
        if (!UserInfos.isActivated()) {
            log.info("your license is expired")
            return
        }
        val now = System.currentTimeMillis()
        // 如果两次执行gape小于frequencyGape，组织本次执行。用于避免重复执行
        if (now - lastExecute.get() < frequencyGape) {
            // The retry sleeps while holding this object's lock, so other events wait; e.g. last
            // accept at 1000 and now 1050 sleeps until at least 1150, and the recursive call then
            // passes the gap check.
            if (event.delayRunIfFrequently) {
                ThreadUtil.sleep(frequencyGape) // 延时
                log.info("delay to execute: {}", event.result.getTitleString())
                onEvent(detail, event)
                return
            }
            log.info("execute result frequently, please try again later")
            return
        }
        // This is set before the async work is queued, so bursts are measured against accept time,
        // not finish time.
        lastExecute.set(now)
        AsyncTasks.execute {
            super.onEvent(detail, event)
            ActionResultWeightRepo.saveExecuted(event.result, 1)
        }
    }
}
