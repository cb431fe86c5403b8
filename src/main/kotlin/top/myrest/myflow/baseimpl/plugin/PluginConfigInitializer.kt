/*
 * Schedules the cron-triggered actions read from configuration, then starts the shared Hutool
 * scheduler as a daemon with second-level matching, unless it is already running.
 */
package top.myrest.myflow.baseimpl.plugin

import cn.hutool.cron.CronUtil
import top.myrest.myflow.util.Crons

/**
 * 插件加载完成后应用用户对插件动作的配置
 */
object PluginConfigInitializer {

    /**
     * 按配置调度定时触发的动作，并启动定时调度
     */
    fun initPluginConfigure() {
        Crons.scheduleFromConfig()
        if (!CronUtil.getScheduler().isStarted) {
            CronUtil.setMatchSecond(true)
            CronUtil.start(true)
        }
    }
}
