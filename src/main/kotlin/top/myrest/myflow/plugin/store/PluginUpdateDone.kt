/*
 * Update completion callback that writes the reported flag into the shared updating state.
 */
package top.myrest.myflow.plugin.store

import androidx.compose.runtime.MutableState

/**
 * 更新回调, 回写更新状态.
 */
internal class PluginUpdateDone(private val updating: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        updating.value = it
    }
}
