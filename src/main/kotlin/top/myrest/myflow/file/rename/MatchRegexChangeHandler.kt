/*
 * Sets the match-regex flag before regenerating the preview, so the preview is computed from the
 * flag the user just chose.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.MutableState

class MatchRegexChangeHandler(
    previewNewName: () -> Unit,
    matchRegex: MutableState<Boolean>
) : (Boolean) -> Unit {
    private val previewNewName: () -> Unit
    private val matchRegex: MutableState<Boolean>

    init {
        this.previewNewName = previewNewName
        this.matchRegex = matchRegex
    }

    override fun invoke(it: Boolean) {
        matchRegex.value = it
        previewNewName()
    }
}
