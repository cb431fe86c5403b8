/*
 * Wraps the base function-page result so that its composable content also clears this result's
 * cache once the page leaves the composition. createImpl builds copies of this subclass, so copies
 * keep that behaviour.
 */
package top.myrest.myflow.action

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.fasterxml.jackson.annotation.JsonIgnore
import top.myrest.myflow.component.ActionFuncPageResult

class ActionFuncPageResultImpl(
    pluginId: String,
    result: ActionKeywordFuncPageContentResult
) : top.myrest.myflow.baseimpl.action.ActionFuncPageResultImpl(pluginId, result) {

    @JsonIgnore
    override val content: @Composable () -> Unit = {
        DisposableEffect(Unit) {
            onDispose {
                removeCache()
            }
        }
        super.content.invoke()
    }

    override fun createImpl(pluginId: String, result: ActionKeywordFuncPageContentResult): ActionFuncPageResult {
        return ActionFuncPageResultImpl(pluginId, result)
    }
}
