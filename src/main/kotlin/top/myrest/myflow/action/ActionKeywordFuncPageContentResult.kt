package top.myrest.myflow.action

import androidx.compose.runtime.Composable
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.component.FuncPageScope

/**
 * A function page offered by a handler.
 * @param logo logo path or painter source
 * @param height height of the page
 * @param nameBundleId language bundle id of the page name
 * @param pinName name of the pin the page opens under
 * @param placeholderBundleId language bundle id of the action field placeholder
 * @param hideActionTextField the page has no action field
 * @param arg argument handed to the page scope
 */
data class ActionKeywordFuncPageContentResult(
    val logo: Any,
    val height: Int,
    val nameBundleId: String,
    val pinName: String,
    val toolbar: ActionKeywordToolbar? = null,
    val hideActionTextField: Boolean = false,
    val placeholderBundleId: String = "",
    val arg: String = "",
    val initSelect: Boolean = true,
    val content: @Composable FuncPageScope.() -> Unit,
) {
    /**
     * The plugin that offers the page, set when a result carrying the page is listed.
     */
    @Volatile
    var pluginId: String = ""
}
