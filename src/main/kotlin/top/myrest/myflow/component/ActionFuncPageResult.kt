/*
 * Declares what a page shown in the action window supplies: its look, the pin it is opened under
 * and its Compose content. pluginId and pinName match the fields that ActionKeywordPin joins into
 * a pin id.
 */
package top.myrest.myflow.component

import androidx.compose.runtime.Composable

/**
 * A function page shown in the action window instead of a result list.
 */
interface ActionFuncPageResult {
    val pluginId: String
    val logo: Any
    val height: Int
    val nameBundleId: String
    val pinName: String
    val toolbar: ActionKeywordToolbar?
    val hideActionTextField: Boolean
    val initSelect: Boolean
    val placeholderBundleId: String
    val pin: ActionKeywordPin
    val content: @Composable () -> Unit

    /**
     * A copy of this page under a pin name with the given suffix.
     */
    fun newFuncPage(suffix: String): ActionFuncPageResult

    fun removeCache()
}
