/*
 * Composes the action window's content and routes pins, typed text and result lists either to a
 * separate window or to the main action window. Routing first checks separateWindowCache by pin id
 * and falls back to the main window only when no entry matches. Per-pin text and results are kept
 * in actionTextCache and resultListCache, so switching tabs can restore them. The composition
 * registers nullable callbacks such as setKeyword and updateList; until they are set, calls here
 * only update the caches.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowScope

import com.fasterxml.jackson.annotation.JsonIgnore

import java.awt.Point

import org.slf4j.LoggerFactory

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionFocusedKeywordHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.Actions
import top.myrest.myflow.action.PluginActionKeywordHandler
import top.myrest.myflow.component.ActionFuncPageResult
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionWindowProvider
import top.myrest.myflow.component.ActionWindowState
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.MyWindow
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.Jackson

class MyActionWindowProvider : ActionWindowProvider {
    
    internal val log = LoggerFactory.getLogger(MyActionWindowProvider::class.java)

    /**
     * Keeps the composable lambda out of Jackson serialization of this provider.
     */
    @JsonIgnore
    override val actionWindowContent: @Composable() (DialogWindowScope.(Painter) -> Unit) = { icon: Painter ->
        val density = LocalDensity.current
        log.info("current density: ${density.density}")
        Column(
            modifier = Modifier.fillMaxSize().border(
                1.dp,
                MaterialTheme.colors.primaryVariant
            ).focusable(false).background(MaterialTheme.colors.background).onKeyEvent(::actionWindowKeyEventHandler),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Holds the pin whose tab is shown; the initial value is read once from
            // actionKeywordPin, and remember keeps it across recompositions.
            val pinState = remember { mutableStateOf(actionKeywordPin) }
            // Runs once on first composition, handing the pin state to ResultViewerDisplayToggle
            // so it can change the shown pin later.
            LaunchedEffect(Unit) {
                toggleResultViewerDisplay = ResultViewerDisplayToggle(pinState)
            }
            // Each child reads pinState.value, so a pin change recomposes the tab bar, field and
            // list together.
            ActionTabBar(pinState.value)
            ActionField(pinState.value)
            Divider(color = MaterialTheme.colors.primaryVariant)
            ActionResultBox {
                ActionResultList(pinState.value, icon)
            }
            // After every recomposition, the text and list are restored from the caches for the
            // current pin, or set empty when nothing is cached. Done outside the composition, as
            // lists of the pin may arrive from other threads at the same time.
            SideEffect {
                setKeyword?.invoke(actionTextCache[pinState.value.pinId]?:"")
                updateList?.invoke(pinState.value, resultListCache[pinState.value.pinId]?: emptyList())
            }
        }
    }

    /**
     * The text field sits below the tab bar, so its offset is x 0 and y tabHeight, fixed when the
     * provider is constructed.
     */
    override val actionTextFieldLocationOffset: Point = Point(0, tabHeight)

    override val windowInitHeight: Int
        get() = getInitHeight()

    override fun hasFocus(): Boolean {
        return isHasFocus
    }

    override val actionTextFieldHeight: Int
        get() = top.myrest.myflow.actionwindow.actionTextFieldHeight

    override val state: ActionWindowState?
        get() = top.myrest.myflow.actionwindow.state

    override val action: String
        get() = getKeyword?.invoke()?: ""

    /**
     * Synchronized with pinActionKeyword on this instance. The cache is written before routing, so
     * getActionResults returns the list even when a separate window takes it.
     */
    @Synchronized
    override fun updateActionResultList(pin: ActionKeywordPin, list: List<ActionResult>) {
        resultListCache[pin.pinId] = list
        separateWindowCache.forEach{
            if(it.key == pin.pinId){
                it.value.updateList(list)
                // forEach is inline, so this return leaves the whole method and the main window's
                // updateList is skipped.
                return
            }
        }
        updateList?.invoke(pin, list)
    }

    /**
     * Chooses the main pin when asked or when the action window is focused, then the first focused
     * separate window, else Composes.mainPin.
     */
    override fun getActiveKeywordPin(onlyActionWindow: Boolean): ActionKeywordPin {
        if(onlyActionWindow || AppInfo.actionWindow.hasFocused()) return actionKeywordPin
        separateWindowCache.forEach{
            if(it.value.focused.get()){
                return it.value.pin
            }
        }
        return Composes.mainPin
    }

    /**
     * A separate window with this exact pin id takes the text without caching it.
     */
    override fun setAction(pin: ActionKeywordPin, action: String) {
        separateWindowCache.forEach{
            if(it.key == pin.pinId){
                it.value.setAction(action)
                return
            }
        }
        // Caching before switching means any restore from actionTextCache for this pin already
        // yields the new text.
        actionTextCache[pin.pinId] = action
        switchKeyword(pin)
        setKeyword?.invoke(action)
    }

    @Synchronized
    override fun pinActionKeyword(pin: ActionKeywordPin) {
        // Pins in a non-main scene open in their own window when all keywords run separately or
        // this pin id is listed.
        if(pin.scene.isNotMain() && pin.pin && (RunSeparateActionHandler.alwaysRunSeparate
                    || RunSeparateActionHandler.separateKeywords.contains(pin.pinId))){
            RunSeparateActionHandler.runInSeparate(pin)
            return
        }
        log.info("pin keyword: {}", Jackson.toJsonString(pin))
        // contains prevents adding an equal pin twice.
        if(pin.pin && !keywordPins.contains(pin)) keywordPins.add(pin)
        pinKeyword?.invoke(pin)
        // An unpin only notifies the pinKeyword callback; the steps below apply to pinning.
        if(!pin.pin) return
        if(!AppInfo.actionWindow.isVisible && pin.initSelect){
            AppInfo.actionWindow.showWindow()
        }
        // A pin that asks for initial selection becomes the active tab.
        if(pin.initSelect) switchKeyword(pin)
        if(pin.actionHandlerName.isNullOrBlank()){
            return
        }
        // A missing handler ends the method; only focused keyword handlers get focused data
        // registered.
        val pluginActionHandler: PluginActionKeywordHandler = Plugins.getActionHandler(pin.actionHandlerName) ?: return
        val (_, actionHandler) = pluginActionHandler
        if(actionHandler is ActionFocusedKeywordHandler){
            Actions.setFocusedData(pin, pin.pluginId, pin.keyword, actionHandler)
        }
    }

    /**
     * The page is cached under its pin id before the pin goes through the normal pinning path.
     */
    override fun pinActionFuncPage(result: ActionFuncPageResult) {
        funcPageCache[result.pin.pinId] = result
        pinActionKeyword(result.pin)
    }

    override fun getPinnedKeywords(onlyActionWindow: Boolean): List<ActionKeywordPin> {
        if(onlyActionWindow){
            // Returns the live list itself; the other branch builds a new list with main-window
            // pins first, then each separate window's pin.
            return keywordPins
        }
        val result = mutableListOf<ActionKeywordPin>()
        result.addAll(keywordPins)
        result.addAll(separateWindowCache.values.map {
            it.pin
        })
        return result
    }

    override fun getActionResults(pin: ActionKeywordPin): List<ActionResult> {
        return resultListCache[pin.pinId]?: emptyList()
    }

    /**
     * Matches by prefix, so any separate window whose key starts with this pin id counts. Setting
     * isAlwaysOnTop to true and restoring the earlier value raises the dialog without changing its
     * setting.
     */
    override fun pinOrOpenExist(pin: ActionKeywordPin): ActionKeywordPin {
        // find separate window exist
        separateWindowCache.forEach { (k, window) ->
            if (k.startsWith(pin.pinId)) {
                val alwaysOnTop = window.dialog.isAlwaysOnTop
                window.dialog.isAlwaysOnTop = true
                window.dialog.isAlwaysOnTop = alwaysOnTop
                return window.pin
            }
        }
        pinActionKeyword(pin)
        return pin
    }

    override fun pinOrOpenExist(result: ActionFuncPageResult): ActionFuncPageResult {
        // find separate window exist
        separateWindowCache.forEach { (k, window) ->
            if (k.startsWith(result.pin.pinId)) {
                val alwaysOnTop = window.dialog.isAlwaysOnTop
                window.dialog.isAlwaysOnTop = true
                window.dialog.isAlwaysOnTop = alwaysOnTop
                // Falls back to the given result when the existing window has no function page.
                return window.funcPage?: result
            }
        }
        pinActionFuncPage(result)
        return result
    }

    /**
     * Exact key lookup; unknown ids resolve to the main action window.
     */
    override fun getWindow(pinId: String): MyWindow {
        return separateWindowCache[pinId] ?: AppInfo.actionWindow
    }

}
