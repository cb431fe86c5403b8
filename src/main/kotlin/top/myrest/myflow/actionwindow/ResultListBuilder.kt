/*
 * Renders the current results into a lazy list, where each row gets a height, a highlight when
 * selected, pointer handlers, its own content or the default title view, and a context menu.
 * Selection is read from selectedIndex and written back onto each item. Moves and enters go to
 * OnMouseEvent, and releases go to ResultRelease, which also receives the results and selection
 * states.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ResultTitleViewer

class ResultListBuilder(
    private val results: MutableState<List<ActionResult>>,
    private val selectedIndex: MutableState<Int>,
    private val pin: ActionKeywordPin,
    private val contextMenuVisible: MutableState<Boolean>,
    private val defaultLogo: Painter
) : (LazyListScope) -> Unit {
    @OptIn(ExperimentalComposeUiApi::class)
    override fun invoke(lazyListScope: LazyListScope) {
        // The list is read once here, so row indexes refer to this snapshot, while the check
        // inside each row compares against the live results size.
        val resultList = results.value
        lazyListScope.items(
            count = resultList.size,
            itemContent = { idx ->
                val item = resultList[idx]
                if (idx < results.value.size) {
                    val height = item.finalHeight()
                    // A negative finalHeight means the row gets no height modifier and can never
                    // be selected.
                    val visibleRow = height >= 0
                    // Example: with one result and no callbacks, idx 0 equals selectedIndex 0 but
                    // selected stays false, because a lone row needs callbacks to be highlighted.
                    // Rows with an empty pluginId are never selected.
                    val selected = idx == selectedIndex.value && item.pluginId.isNotEmpty()
                            && visibleRow
                            && (item.callbacks.isNotEmpty() || results.value.size > 1)
                    // This runs on every composition of the row, so an item that lost the
                    // selection is reset to false.
                    item.selected = selected
                    var modifier = Modifier
                        .fillMaxWidth()
                        .focusable(false)
                    if (visibleRow) {
                        modifier = modifier.height(height.dp)
                    }
                    if (selected) {
                        modifier = modifier.background(MaterialTheme.colors.primaryVariant)
                    }
                    val onMouseEvent = OnMouseEvent(pin, idx, contextMenuVisible)
                    modifier = modifier.onPointerEvent(PointerEventType.Move, onEvent = onMouseEvent)
                    modifier = modifier.onPointerEvent(PointerEventType.Enter, onEvent = onMouseEvent)
                    modifier = modifier.onPointerEvent(PointerEventType.Release, onEvent = ResultRelease(item, pin, contextMenuVisible, results, selectedIndex))
                    modifier = modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                    Box(
                        modifier = modifier,
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        if (item.content != null) {
                            item.content!!.invoke(selected)
                        } else {
                            ResultTitleViewer(item, defaultLogo)
                        }
                        ContextDefaultMenu(pin, item, selected)
                    }
                }
            }
        )
    }

}
