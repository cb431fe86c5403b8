/*
 * Starts an update check with the state held in a Compose MutableState and a callback that can
 * write new state back into that holder.
 */
package top.myrest.myflow.action.my

import androidx.compose.runtime.MutableState

internal class UpdateCheckAction(
    private val updateCheckStateDelegate: MutableState<AppCheckUpdateState>
) : () -> Unit {
    override fun invoke() {
        AppAboutActionHandler.checkUpdate(
            updateCheckStateDelegate.value,
            UpdateCheckStateCallback(updateCheckStateDelegate)
        )
    }
}
