/*
 * Stops the given plugin, then emits a global re-render event once the stop call returns.
 */
package top.myrest.myflow.plugin

import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldGloballyReRenderEvent

/**
 * 插件状态设置-停止
 */
class PluginStateSettingStop(
    private val info: ParsedPluginInfo
) : () -> Unit
{
    override fun invoke()
    {
        stopPlugin(info)
        EventBus.emit(ShouldGloballyReRenderEvent())
    }
}
