/*
 * Defines what the action window shows and how pins, action texts and result lists are read and
 * changed; two members have default bodies built on the others. setAction with requestFocus sets
 * the text, raises the pin's window and asks for the text to be queried again. The pluginId form
 * of pinOrOpenExist converts a plugin's content result through Composes.apis before opening it.
 */
package top.myrest.myflow.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.window.DialogWindowScope
import java.awt.Point
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionResult

/**
 * Supplies the content of the action window and routes pins, texts and result lists to it.
 */
interface ActionWindowProvider {

    val actionWindowContent: @Composable DialogWindowScope.(Painter) -> Unit

    val actionTextFieldLocationOffset: Point

    val windowInitHeight: Int

    val actionTextFieldHeight: Int

    val state: ActionWindowState?

    /**
     * The current text of the action field.
     */
    val action: String

    fun hasFocus(): Boolean

    fun updateActionResultList(pin: ActionKeywordPin, list: List<ActionResult>)

    fun getActiveKeywordPin(onlyActionWindow: Boolean = false): ActionKeywordPin

    fun setAction(pin: ActionKeywordPin, action: String)

    /**
     * Sets the text. When [requestFocus] is true the window of the pin comes to the front and the
     * new text is queried as if it had been typed.
     */
    fun setAction(pin: ActionKeywordPin, action: String, requestFocus: Boolean) {
        setAction(pin, action)
        // Without focus only the text changes, and no query event is emitted.
        if (requestFocus) {
            getWindow(pin.pinId).requestFocus()
            // Emitted after the window is raised, carrying the new text rather than whatever the
            // field holds at that moment.
            Composes.emitActionTextChangedEvent(pin, action)
        }
    }

    fun pinActionKeyword(pin: ActionKeywordPin)

    fun pinActionFuncPage(result: ActionFuncPageResult)

    fun getPinnedKeywords(onlyActionWindow: Boolean = false): List<ActionKeywordPin>

    fun getActionResults(pin: ActionKeywordPin): List<ActionResult>

    fun pinOrOpenExist(pin: ActionKeywordPin): ActionKeywordPin

    fun pinOrOpenExist(result: ActionFuncPageResult): ActionFuncPageResult

    /**
     * Converts the content result of [pluginId] into a function page, then opens it or raises the
     * window that already shows it. Returns null when no api is set.
     */
    fun pinOrOpenExist(pluginId: String, result: ActionKeywordFuncPageContentResult): ActionFuncPageResult? {
        // Converting needs the app's apis, so nothing opens before they are set.
        val funcPage = Composes.apis?.convertFuncPage(pluginId, result) ?: return null
        return pinOrOpenExist(funcPage)
    }

    fun getWindow(pinId: String): MyWindow
}
