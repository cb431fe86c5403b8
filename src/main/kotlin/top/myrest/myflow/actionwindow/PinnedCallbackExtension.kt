/*
 * Adds a "run in separate window" callback to results that are either a keyword pin or a
 * function-page content result; sourceResult plays no part. A page result is first converted
 * through Composes.apis to obtain the page and its pin. If no pin comes out, because apis is null
 * or the conversion gives none, the callback does nothing. Otherwise a SeparateWindow is built on
 * the Swing event thread, as wide as the action window and as tall as the initial height plus any
 * page height. The entry sorts last and passes ActionWindowBehavior.NOTHING.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInNew

import javax.swing.SwingUtilities

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.ActionResultCallbackExtension
import top.myrest.myflow.component.ActionFuncPageResult
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.SortOrder
import top.myrest.myflow.language.LanguageBundle

class PinnedCallbackExtension : ActionResultCallbackExtension {
    override fun isSupport(sourceResult: Any?, result: Any?): Boolean {
        return result is ActionKeywordPin || result is ActionKeywordFuncPageContentResult
    }

    override fun getExtendedCallbacks(sourceResult: Any?, result: Any?): List<ActionResultCallback> {
        return listOf(
            ActionResultCallback(
                Icons.Outlined.OpenInNew,
                LanguageBundle.getBy("top.myrest.myflow.builtin", "run-in-separate-window"),
                actionCallback = {
                    var pin: ActionKeywordPin? = null
                    var page: ActionFuncPageResult? = null
                    when (it) {
                        is ActionKeywordPin -> pin = it
                        is ActionKeywordFuncPageContentResult -> {
                            page = Composes.apis?.convertFuncPage(it.pluginId, it)
                            // The pin comes from the converted page, so a null page also means no
                            // pin.
                            pin = page?.pin
                        }
                    }
                    if (pin != null) {
                        // Deferred to the Swing event thread because constructing the window
                        // touches UI components.
                        SwingUtilities.invokeLater {
                            SeparateWindow(
                                pin,
                                page,
                                AppInfo.actionWindow.width,
                                getInitHeight() + (page?.height ?: 0)
                            )
                        }
                    }
                },
                sortOrder = SortOrder.LAST,
                actionWindowBehavior = ActionWindowBehavior.NOTHING
            )
        )
    }
}
