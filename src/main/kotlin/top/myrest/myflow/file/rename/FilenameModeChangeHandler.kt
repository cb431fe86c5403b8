/*
 * Updates the filename mode state and then recomputes the preview, in that order so the preview
 * reads the newly chosen mode.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.MutableState

class FilenameModeChangeHandler(
    previewNewName: () -> Unit,
    filenameMode: MutableState<Int>
) : (Int) -> Unit {
    private val previewNewName: () -> Unit
    private val filenameMode: MutableState<Int>

    init {
        this.previewNewName = previewNewName
        this.filenameMode = filenameMode
    }

    override fun invoke(it: Int) {
        filenameMode.value = it
        previewNewName()
    }
}
