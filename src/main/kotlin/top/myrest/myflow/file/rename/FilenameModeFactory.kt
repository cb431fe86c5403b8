/*
 * Creates a fresh filename mode state starting at 1 on every call.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object FilenameModeFactory : () -> MutableState<Int> {
    override fun invoke(): MutableState<Int> {
        return mutableStateOf(1)
    }
}
