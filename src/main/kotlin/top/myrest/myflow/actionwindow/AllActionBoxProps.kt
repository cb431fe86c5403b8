/*
 * Collects every declared action, across the plugins that Plugins.listPluginInfo(true) returns,
 * whose handler supports hot-event triggering. Each match is wrapped with its plugin id and
 * localized name.
 */
package top.myrest.myflow.actionwindow

import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins

internal object AllActionBoxProps : () -> List<ActionBoxProps> {
    override operator fun invoke(): List<ActionBoxProps> {
        // The exclusion matches on the class name because action.handler holds handler class
        // names, the same keys used by actionHandlerMap.
        val ignoreName = ActionBoxActionHandler::class.java.name
        return Plugins.listPluginInfo(true).flatMap { pluginInfo ->
            pluginInfo.specification.actions
                .filter { action ->
                    val handler = pluginInfo.actionHandlerMap[action.handler]
                    // 只保留支持热事件触发的action，排除Action Box自身
                    handler?.isSupportHotEventTrigger == true &&
                            action.handler != ignoreName
                }
                .map { action ->
                    ActionBoxProps(
                        pluginId = pluginInfo.specification.id,
                        name = LanguageBundle.getById(
                            pluginInfo.languageBundle,
                            action.nameBundleId
                        ),
                        keywordProps = action
                    )
                }
        }
    }
}
