/*
 * Holds one plugin's toolbar entry, its optional handler and a mutable enabled flag.
 */
package top.myrest.myflow.baseimpl.setting

import top.myrest.myflow.component.ActionKeywordToolbar

internal data class ToolbarPair(
    val pluginId: String,
    val name: String,
    val toolbar: String,
    val handler: ActionKeywordToolbar?,
    var enabled: Boolean
)
