/*
 * Pointer-exit handler that clears a list item's hover by setting the shared state to false.
 */
package top.myrest.myflow.plugin.store

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

/**
 * 悬浮离开.
 *
 * @property hoveredState 当前的悬浮状态.
 * @constructor 创建悬浮离开.
 */
internal class PluginListHoverExit(private val hoveredState: MutableState<Boolean>) : (
    AwaitPointerEventScope, PointerEvent
) -> Unit {
    /**
     * The scope and event are ignored, so every exit event clears the flag.
     */
    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        hoveredState.value = false
    }
}
