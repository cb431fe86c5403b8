/*
 * Marks a plugin as stopped. It updates the Compose state, removes the plugin's id from the
 * disabled set, records STOPPED in Plugins and asks the settings menu to re-render.
 */
package top.myrest.myflow.plugin

import androidx.compose.runtime.MutableState

import top.myrest.myflow.AppInfo
import top.myrest.myflow.baseimpl.setting.ShouldReRenderSettingMenuEvent
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.event.EventBus

/**
 * 插件状态设置-标记为停止
 */
class PluginStateSettingMarkStopped(
    private val info: ParsedPluginInfo,
    private val state: MutableState<PluginState>
) : () -> Unit
{
    override fun invoke()
    {
        state.value = PluginState.STOPPED

        // After this removal, a stopped plugin no longer counts as disabled.
        AppInfo.runtimeProps.disabledPluginIds.remove(info.specification.id)
        Plugins.updateState(info.specification.id, PluginState.STOPPED)

        EventBus.emit(ShouldReRenderSettingMenuEvent())
    }
}
