/*
 * Stores the new replace-all flag, then regenerates the preview so it reflects the flag just set.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.MutableState

class ReplaceAllChangeHandler(
    previewNewName: () -> Unit,
    replaceAll: MutableState<Boolean>
) : (Boolean) -> Unit {
    private val previewNewName: () -> Unit
    private val replaceAll: MutableState<Boolean>

    init {
        this.previewNewName = previewNewName
        this.replaceAll = replaceAll
    }

    override fun invoke(it: Boolean) {
        replaceAll.value = it
        previewNewName()
    }
}
