/*
 * Implements a no-argument function so the preview can be handed around as a plain callback. Each
 * call reads the current values of the seven states and passes them, with the argument list, to
 * previewFilename. One instance therefore stays current after any setting changes and never needs
 * rebuilding.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

/**
 * Recomputes the previewed new name of every file from the current rename settings.
 */
class PreviewNewName(
    private val files: SnapshotStateList<Pair<File, String>>,
    private val renameArgs: SnapshotStateList<Pair<Int, String>>,
    private val valueState: MutableState<String>,
    private val replaceAllState: MutableState<Boolean>,
    private val ignoreCaseState: MutableState<Boolean>,
    private val matchRegexState: MutableState<Boolean>,
    private val filenameModeState: MutableState<Int>,
    private val replaceModeState: MutableState<Int>,
) : () -> Unit {

    /**
     * Reads each state's value at call time, not at construction, so the preview always uses the
     * latest settings.
     */
    override fun invoke() {
        previewFilename(
            files,
            valueState.value,
            replaceAllState.value,
            ignoreCaseState.value,
            matchRegexState.value,
            filenameModeState.value,
            replaceModeState.value,
            renameArgs,
        )
    }
}
