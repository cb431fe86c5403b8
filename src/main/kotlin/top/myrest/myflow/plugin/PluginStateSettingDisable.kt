/*
 * Disables the given plugin, then emits a global re-render event. The event is emitted only after
 * the disable call returns.
 */
package top.myrest.myflow.plugin

import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldGloballyReRenderEvent

/**
 * 插件状态设置-禁用
 */
class PluginStateSettingDisable(
    private val info: ParsedPluginInfo,
) : () -> Unit
{
    override fun invoke()
    {
        disablePlugin(info)
        EventBus.emit(ShouldGloballyReRenderEvent())
    }
}
