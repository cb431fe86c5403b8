/*
 * Stores the typed input value and then refreshes the preview, which therefore uses the text just
 * entered.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.MutableState

class ValueChangeHandler(
    previewNewName: () -> Unit,
    value: MutableState<String>
) : (String) -> Unit {
    private val previewNewName: () -> Unit
    private val value: MutableState<String>

    init {
        this.previewNewName = previewNewName
        this.value = value
    }

    override fun invoke(it: String) {
        value.value = it
        previewNewName()
    }
}
