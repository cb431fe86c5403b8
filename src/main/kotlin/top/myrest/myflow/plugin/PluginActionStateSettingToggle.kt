/*
 * Turns one plugin action on or off from a Boolean. It keeps three things in step: the set of
 * disabled action handlers, the keyword registrations in Actions, and a Compose state.
 */
package top.myrest.myflow.plugin

import androidx.compose.runtime.MutableState

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.Actions

/**
 * 插件动作状态设置-启用或停用动作
 */
class PluginActionStateSettingToggle(
    private val info: ParsedPluginInfo,
    private val action: PluginSpecification.ActionKeywordProps,
    private val enabled: MutableState<Boolean>
) : (Boolean) -> Unit
{
    override fun invoke(it: Boolean)
    {
        // The handler may be missing from the map. In that case only the disabled set and the
        // state change.
        val handler = info.actionHandlerMap[action.handler]

        // When enabling, each user keyword is registered against this plugin's id.
        if(it)
        {
            AppInfo.runtimeProps.disabledActionHandlers.remove(action.handler)

            if(handler != null)
            {
                action.userKeywords.forEach { k ->

                    Actions.register(k, handler, info.specification.id)
                }
            }
        }
        else
        {
            // When disabling, each keyword's registration is removed.
            AppInfo.runtimeProps.disabledActionHandlers.add(action.handler)

            if(handler != null)
            {
                action.userKeywords.forEach { k -> Actions.remove(k, handler) }
            }
        }

        // The state is written last, after the handler set and the keywords have changed.
        enabled.value = it
    }
}
