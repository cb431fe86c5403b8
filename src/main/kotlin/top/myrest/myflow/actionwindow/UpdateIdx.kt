/*
 * Routes a hovered index to contextIdx while the context menu is open, and to selectedIndex
 * otherwise.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.runtime.MutableState

class UpdateIdx(
    private val contextMenuVisible: MutableState<Boolean>,
    private val contextIdx: MutableState<Int>,
    private val selectedIndex: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(newIdx: Int) {
        if (contextMenuVisible.value) {
            contextIdx.value = newIdx
        } else {
            selectedIndex.value = newIdx
        }
    }

}
