/*
 * Wraps one plugin keyword handler as a Hutool cron task: schedule() registers it with the global
 * CronUtil scheduler, and each firing runs the handler's CRON hot event inside that plugin's class
 * loader.
 */
package top.myrest.myflow.util

import cn.hutool.cron.CronUtil
import cn.hutool.cron.task.Task
import org.slf4j.LoggerFactory
import top.myrest.myflow.action.PluginActionKeywordHandler
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.plugin.Plugins

internal class MyCronTask(
    private val cron: String,
    private val handlerPair: PluginActionKeywordHandler
) : Task {

    private val log = LoggerFactory.getLogger(MyCronTask::class.java)

    override fun execute() {
        log.info("trigger cron: {} {}", cron, handlerPair.handler.javaClassName)
        Plugins.runWithLoader(Plugins.getInfo(handlerPair.pluginId)) {
            handlerPair.handler.triggerOnHotEvent(HotEventType.CRON)
        }
    }

    /**
     * Returns the scheduler's task id, or an empty string when the cron expression is rejected;
     * the exception is only logged.
     */
    fun schedule(): String {
        return try {
            CronUtil.schedule(cron, this)
        } catch (e: Exception) {
            log.info(e.message)
            ""
        }
    }
}
