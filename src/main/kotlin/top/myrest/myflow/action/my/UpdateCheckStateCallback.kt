/*
 * Stores each check state it receives in the wrapped Compose MutableState, replacing the previous
 * value for anything reading it.
 */
package top.myrest.myflow.action.my

import androidx.compose.runtime.MutableState

internal class UpdateCheckStateCallback(
    private val updateCheckStateDelegate: MutableState<AppCheckUpdateState>
) : (AppCheckUpdateState) -> Unit {
    override fun invoke(updated: AppCheckUpdateState) {
        updateCheckStateDelegate.value = updated
    }
}
