/*
 * Invoking fires the given handler's hot event as if its keyword had been double-clicked.
 */
package top.myrest.myflow.plugin

import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.enumeration.HotEventType

/**
 * 插件动作状态设置-触发
 */
class PluginActionStateSettingTrigger(
    private val handler: ActionKeywordHandler
) : () -> Unit
{
    override fun invoke()
    {
        handler.triggerOnHotEvent(HotEventType.KEYWORD_DOUBLE_CLICK)
    }
}
