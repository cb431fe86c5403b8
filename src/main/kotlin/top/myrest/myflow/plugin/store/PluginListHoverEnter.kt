/*
 * Pointer-enter handler that marks a list item as hovered by setting the shared state to true.
 */
package top.myrest.myflow.plugin.store

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

/**
 * 悬浮进入.
 *
 * @property hoveredState 当前的悬浮状态.
 * @constructor 创建悬浮进入.
 */
internal class PluginListHoverEnter(private val hoveredState: MutableState<Boolean>) : (
    AwaitPointerEventScope, PointerEvent
) -> Unit {
    /**
     * The scope and event are ignored, so every enter event sets the flag.
     */
    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        hoveredState.value = true
    }
}
