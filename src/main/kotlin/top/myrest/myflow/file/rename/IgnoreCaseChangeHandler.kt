/*
 * Stores the new ignore-case flag and then refreshes the preview; setting the state first means
 * the preview computation sees the updated flag.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.MutableState

class IgnoreCaseChangeHandler(
    previewNewName: () -> Unit,
    ignoreCase: MutableState<Boolean>
) : (Boolean) -> Unit {
    private val previewNewName: () -> Unit
    private val ignoreCase: MutableState<Boolean>

    init {
        this.previewNewName = previewNewName
        this.ignoreCase = ignoreCase
    }

    override fun invoke(it: Boolean) {
        ignoreCase.value = it
        previewNewName()
    }
}
