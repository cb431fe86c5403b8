/*
 * Contract for a plugin toolbar drawn beside its keyword tab. The main-window settings offer only
 * toolbars that report main-scene support.
 */
package top.myrest.myflow.component

import androidx.compose.runtime.Composable
import top.myrest.myflow.action.ActionParam

/**
 * A toolbar that a plugin draws in the tab bar for its keyword.
 */
interface ActionKeywordToolbar {

    val toolbar: @Composable (pin: ActionKeywordPin, toolbar: ActionToolbar) -> Unit

    /**
     * Whether the toolbar may also be shown in the main scene.
     */
    fun isSupportMainScene(): Boolean = false

    /**
     * By default the toolbar contributes no arguments.
     */
    fun toArgs(): List<ActionParam.Arg> = emptyList()
}
