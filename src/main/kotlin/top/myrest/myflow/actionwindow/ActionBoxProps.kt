package top.myrest.myflow.actionwindow

import top.myrest.myflow.plugin.PluginSpecification

/**
 * Action Box Properties
 */
internal data class ActionBoxProps(
    val pluginId: String,
    val name: String,
    val keywordProps: PluginSpecification.ActionKeywordProps
)
