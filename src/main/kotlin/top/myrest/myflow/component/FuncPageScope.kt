/*
 * Gives function page content its pin and argument, plus modifiers that tie the pin's cached
 * states, the action text and file chooser requests to the page.
 */
package top.myrest.myflow.component

import androidx.compose.ui.Modifier
import top.myrest.myflow.action.ActionParam

/**
 * Receiver of function page content.
 */
interface FuncPageScope {

    val pin: ActionKeywordPin

    val arg: Any?

    /**
     * The states remembered for the page are dropped when its pin is unpinned.
     */
    fun removeStateCacheOnUnpin(modifier: Modifier): Modifier

    /**
     * The listener gets the action text while the page is shown.
     */
    fun onActionTextChanged(modifier: Modifier, listener: (ActionParam) -> Unit): Modifier

    /**
     * The listener replaces the default file chooser of the page.
     */
    fun onFileChooserRequest(modifier: Modifier, listener: () -> Unit): Modifier
}
