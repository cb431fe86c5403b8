package top.myrest.myflow.action

/**
 * A handler together with the id of the plugin that provides it.
 */
data class PluginActionKeywordHandler(
    val pluginId: String,
    val handler: ActionKeywordHandler,
)
