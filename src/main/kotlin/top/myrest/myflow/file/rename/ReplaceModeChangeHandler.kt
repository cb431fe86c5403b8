/*
 * Switches the replace mode, resets the input text for some modes, and refreshes the preview last
 * so it sees both updated states.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.MutableState

class ReplaceModeChangeHandler(
    previewNewName: () -> Unit,
    replaceMode: MutableState<Int>,
    value: MutableState<String>
) : (Int) -> Unit {
    private val previewNewName: () -> Unit
    private val replaceMode: MutableState<Int>
    private val value: MutableState<String>

    init {
        this.previewNewName = previewNewName
        this.replaceMode = replaceMode
        this.value = value
    }

    override fun invoke(it: Int) {
        replaceMode.value = it
        // Modes 2 and 3 reset the input value
        if (replaceMode.value == 2) {
            // Other modes leave the typed value as it was.
            value.value = ""
        } else if (replaceMode.value == 3) {
            value.value = "0"
        }
        previewNewName()
    }
}
