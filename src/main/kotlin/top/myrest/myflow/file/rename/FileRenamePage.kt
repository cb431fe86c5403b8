/*
 * Composes the file rename page: a FileRenamer panel of options on the left and a
 * FileListPreviewer on the right. The file list and every option state come from the page scope.
 * One PreviewNewName is built over all of them and shared as the preview request and by each
 * change handler. Handlers and actions are remembered against the state instances they hold, so
 * recomposition reuses them. The files list is the object every part shares: the effect, the file
 * chooser action, the rename action, the sort handler and the previewer all get the same instance.
 */
package top.myrest.myflow.file.rename

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import top.myrest.myflow.component.Composes.remember4FuncPage
import top.myrest.myflow.component.FuncPageScope

internal object FileRenamePage {
    // Rename page: rename options on the left, file list preview on the right
    @Composable
    operator fun invoke(scope: FuncPageScope) {
        // Every part that renames, sorts or previews receives this same list instance, so a change
        // made by one part is seen by the others.
        val files = scope.remember4FuncPage<SnapshotStateList<Pair<File, String>>>(supplier = FilesFactory)
        // Kept in a plain remember rather than scope.remember4FuncPage, so it lives only as long
        // as this composition.
        val sortByState = remember { mutableStateOf(0) }

        // Option states are read twice below: as .value for FileRenamer, and as the state object
        // for their change handlers.
        val replaceAllState = scope.remember4FuncPage<MutableState<Boolean>>(supplier = ReplaceAllSupplier)
        val ignoreCaseState = scope.remember4FuncPage<MutableState<Boolean>>(supplier = IgnoreCaseFactory)
        val matchRegexState = scope.remember4FuncPage<MutableState<Boolean>>(supplier = MatchRegexFactory)
        val filenameModeState = scope.remember4FuncPage<MutableState<Int>>(supplier = FilenameModeFactory)
        val replaceModeState = scope.remember4FuncPage<MutableState<Int>>(supplier = ReplaceModeSupplier)
        val valueState = scope.remember4FuncPage<MutableState<String>>(supplier = ValueSupplier)
        // Passed as the list itself both to PreviewNewName and to FileRenamer, so both see the
        // same entries.
        val renameArgs = scope.remember4FuncPage<SnapshotStateList<Pair<Int, String>>>(supplier = RenameArgsSupplier)

        // Remembered without keys: it captures the state objects from the first composition and is
        // not rebuilt if later compositions get different instances.
        val previewNewName = remember {
            // Receives the state objects rather than their current values. The same instance goes
            // to all six change handlers and also serves as onFilenamePreviewRequest.
            PreviewNewName(
                files = files,
                renameArgs = renameArgs,
                valueState = valueState,
                replaceAllState = replaceAllState,
                ignoreCaseState = ignoreCaseState,
                matchRegexState = matchRegexState,
                filenameModeState = filenameModeState,
                replaceModeState = replaceModeState,
            )
        }

        // Keyed on Unit, so the effect runs once when the page enters composition and disposes
        // once when it leaves, not on every recomposition.
        DisposableEffect(Unit, FileRenameEffect(scope, files, sortByState))

        // file chooser
        val baseModifier = scope.removeStateCacheOnUnpin(Modifier.fillMaxSize())
        // Rebuilt only when the files list instance changes; sortByState comes from a plain
        // remember, so it never forces a rebuild here.
        val onFileChooser = remember(files) {
            // The same sortByState instance is also given to FileRenameEffect and
            // SortChangeHandler, so all three share one sort value.
            ShowFileChooserAction(files, sortByState)
        }
        // Wraps the modifier returned by removeStateCacheOnUnpin, so the Row carries both
        // behaviours, with the padding added after them.
        val modifier = scope.onFileChooserRequest(
            baseModifier,
            onFileChooser
        )

        Row(
            modifier = modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // Passing .value reads each state during composition, so any change to these states
            // recomposes this row.
            FileRenamer(
                value = valueState.value,
                replaceAll = replaceAllState.value,
                ignoreCase = ignoreCaseState.value,
                matchRegex = matchRegexState.value,
                filenameMode = filenameModeState.value,
                replaceMode = replaceModeState.value,
                renameArgs = renameArgs,
                onValueChange = remember(valueState) { ValueChangeHandler(previewNewName, valueState) },
                onReplaceAllChange = remember(replaceAllState) {
                    // Each handler is keyed only on its own state, because previewNewName is
                    // remembered without keys and stays the same instance.
                    ReplaceAllChangeHandler(
                        previewNewName,
                        replaceAllState
                    )
                },
                onIgnoreCaseChange = remember(ignoreCaseState) {
                    IgnoreCaseChangeHandler(
                        previewNewName,
                        ignoreCaseState
                    )
                },
                onMatchRegexChange = remember(matchRegexState) {
                    MatchRegexChangeHandler(
                        previewNewName,
                        matchRegexState
                    )
                },
                onFilenameModeChange = remember(filenameModeState) {
                    FilenameModeChangeHandler(
                        previewNewName,
                        filenameModeState
                    )
                },
                onReplaceModeChange = remember(replaceModeState, valueState) {
                    // Keyed on both states because this handler holds both replaceModeState and
                    // valueState; a new instance of either state rebuilds it.
                    ReplaceModeChangeHandler(
                        previewNewName,
                        replaceModeState,
                        valueState
                    )
                },
                onFilenamePreviewRequest = previewNewName,
                onFileRenameRequest = remember(files) { RenameAllAction(files) }
            )

            Spacer(modifier = Modifier.width(4.dp))

            // Reading sortByState.value here means a sort change recomposes the previewer with the
            // new order.
            FileListPreviewer(
                scope.pin,
                files = files,
                sortBy = sortByState.value,
                sortByUpdater = remember(files) { SortChangeHandler(files, sortByState) }
            )
        }
    }
}
