/*
 * Runs the plugin and sets the Compose state to RUNNING only after runPlugin returns. It then
 * emits a settings-menu re-render event.
 */
package top.myrest.myflow.plugin

import androidx.compose.runtime.MutableState

import top.myrest.myflow.baseimpl.setting.ShouldReRenderSettingMenuEvent
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.event.EventBus

/**
 * 插件状态设置-运行
 */
class PluginStateSettingRun(
    private val info: ParsedPluginInfo,
    private val state: MutableState<PluginState>
) : () -> Unit
{
    override fun invoke()
    {
        runPlugin(info)
        state.value = PluginState.RUNNING
        EventBus.emit(ShouldReRenderSettingMenuEvent())
    }
}
