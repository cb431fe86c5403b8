/*
 * Registers plugin action handlers as hutool CronUtil tasks, looking handlers up by name through
 * Plugins. It keeps the ids of the config-driven tasks so that scheduleFromConfig can replace them
 * on each reload.
 */
package top.myrest.myflow.util

import cn.hutool.cron.CronUtil
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.PluginActionKeywordHandler
import top.myrest.myflow.plugin.Plugins

/**
 * Crons
 */
object Crons {

    /**
     * 来自配置文件的cron调度的id集合，重新配置前先移除
     */
    private var configScheduleIds: List<String> = emptyList()

    /**
     * 以调度配置文件中的定时任务，注册到cron中
     */
    fun scheduleFromConfig() {
        // Removing the previous ids first stops repeated reloads from leaving duplicate tasks
        // running.
        for (scheduleId in this.configScheduleIds) {
            CronUtil.remove(scheduleId)
        }
        // Keys of cronTriggers are cron expressions and values are handler names; an unknown
        // handler name adds an empty id.
        this.configScheduleIds = AppInfo.runtimeProps.cronTriggers.map { schedule(it.key, it.value) }
    }

    /**
     * 根据给定的名称，从插件集合中查找action处理器并进行调度
     * @param cron cron表达式
     * @param handlerName 插件的名称
     * @return 返回调度任务的id，如果返回空字符串的话，代表不存在这个插件，无法进行调度
     */
    fun schedule(cron: String, handlerName: String): String {
        val handler = Plugins.getActionHandler(handlerName)
        return if(handler == null) "" else schedule(cron, handler)
    }

    /**
     * 调度插件的任务
     * @param cron cron表达式
     * @param handler 插件的action处理器
     */
    fun schedule(cron: String, handler: PluginActionKeywordHandler): String {
        return MyCronTask(cron, handler)
            .schedule()
    }
}
