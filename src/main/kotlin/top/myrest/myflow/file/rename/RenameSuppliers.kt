/*
 * Default-state factories for a rename page, each written as a no-argument function object. Every
 * call builds a new state or list, so two callers never share one unless they pass the returned
 * object along.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList

object ReplaceAllSupplier : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        // Every match is replaced by default.
        return mutableStateOf(true)
    }
}

object ReplaceModeSupplier : () -> MutableState<Int> {
    override fun invoke(): MutableState<Int> {
        // A new page starts in replace mode (2).
        return mutableStateOf(2)
    }
}

object ValueSupplier : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        // Empty, as replace mode expects after a mode change.
        return mutableStateOf("")
    }
}

/**
 * Starts empty; an empty list is the normal starting point, not an error.
 */
object RenameArgsSupplier : () -> SnapshotStateList<Pair<Int, String>> {
    override fun invoke(): SnapshotStateList<Pair<Int, String>> {
        // No rename arguments until some are added from the menu.
        return mutableStateListOf()
    }
}
