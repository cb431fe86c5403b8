/*
 * Adapts an ActionKeywordFuncPageContentResult into an ActionFuncPageResult by copying its display
 * fields and building one FUNC_PAGE pin from them. That pin is the instance's identity: equality
 * and hashing use only the pin, and its pinId keys every per-page map in the companion. The
 * composable content creates a FuncPageScope on its first run and passes it to the wrapped
 * content. The companion registers three event listeners when it is initialized. An unpin event
 * then clears that pin's entries in all four shared maps.
 */
package top.myrest.myflow.baseimpl.action

import androidx.compose.runtime.Composable
import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.concurrent.ConcurrentHashMap
import javax.swing.SwingUtilities
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.component.ActionFuncPageResult
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.enumeration.ActionKeywordScene
import top.myrest.myflow.event.ActionKeywordUnpinEvent
import top.myrest.myflow.event.ActionWindowShowEvent
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.ShouldOpenFileChooserDialogEvent

/**
 * 默认的页面操作界面结果
 * @param pluginId 插件id
 */
open class ActionFuncPageResultImpl(
    final override val pluginId: String,
    private val result: ActionKeywordFuncPageContentResult,
) : ActionFuncPageResult {
    final override val logo: Any = result.logo
    override val height: Int = result.height
    final override val nameBundleId: String = result.nameBundleId
    final override val pinName: String = result.pinName
    final override val toolbar: ActionKeywordToolbar? = result.toolbar
    /**
     * Per instance and created only inside content, so the scope stays null until the page is
     * first composed.
     */
    private var scope: FuncPageScope? = null

    override val hideActionTextField: Boolean = result.hideActionTextField
    final override val initSelect: Boolean = result.initSelect
    final override val placeholderBundleId: String = result.placeholderBundleId
    /**
     * Built once from the result's fields with keyword "*", so two results with equal pins count
     * as the same page.
     */
    final override val pin: ActionKeywordPin = ActionKeywordPin(
        pluginId,
        result.pinName,
        "*",
        result.nameBundleId,
        ActionKeywordScene.FUNC_PAGE,
        null,
        true,
        result.initSelect,
        result.logo,
        result.toolbar,
        result.placeholderBundleId
    )

    @JsonIgnore
    override val content: @Composable (() -> Unit) = {
        if (scope == null) {
            // The scope is created once, so later runs of content reuse the same scope instead of
            // replacing it.
            scope = FuncPageScopeImpl(pin, result.arg)
        }
        scope?.let {
            result.content(it)
        }
    }

    override fun newFuncPage(suffix: String): ActionFuncPageResult {
        // Only pinName changes. For example, pinName "calc" with suffix "2" gives "calc2". Going
        // through createImpl lets a subclass return its own type.
        return createImpl(pluginId, result.copy(pinName = pinName + suffix))
    }

    protected open fun createImpl(
        pluginId: String, result: ActionKeywordFuncPageContentResult
    ): ActionFuncPageResult {
        return ActionFuncPageResultImpl(pluginId, result)
    }

    override fun hashCode(): Int {
        return pin.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact-class check means a subclass instance never equals a base instance, even when
        // both have the same pin.
        if (javaClass != other?.javaClass) return false

        other as ActionFuncPageResultImpl

        return pin == other.pin
    }

    override fun removeCache() {
        // Drops this pin's entries from all four maps but not its Composes state cache, which only
        // the unpin listener may remove.
        removeCache(pin.pinId)
    }

    companion object {
        /**
         * Shared by all instances and keyed by pinId. Entries are read on event callbacks and on
         * the Swing thread, hence the concurrent maps.
         */
        internal val textListeners = ConcurrentHashMap<String, ((ActionParam) -> Unit)?>()
        internal val fileChooserListeners = ConcurrentHashMap<String, (() -> Unit)?>()
        /**
         * A true value for a pin makes an unpin also drop that pin's Composes state cache.
         */
        internal val removeStats = ConcurrentHashMap<String, Boolean?>()
        internal val actionWindowShowListeners = ConcurrentHashMap<String, (() -> Unit)?>()

        private val fileChooserListener =
            object : BaseEventListener<ShouldOpenFileChooserDialogEvent>(
                ShouldOpenFileChooserDialogEvent::class.java
            ) {
                override fun onEvent(
                    detail: EventExtraDetail,
                    event: ShouldOpenFileChooserDialogEvent
                ) {
                    // The lookup and the dialog run later on the Swing event thread rather than on
                    // the thread that delivered the event.
                    SwingUtilities.invokeLater {
                        val listener = fileChooserListeners[event.pin.pinId]
                        // With no listener registered for the pin, the default opens a file
                        // chooser and takes the first chosen file. That file's absolute path is
                        // set as the action text for the event's pin.
                        if (listener == null) {
                            val file = AppInfo.actionWindow.showFileChooser().firstOrNull()
                            if (file != null) {
                                Composes.actionWindowProvider?.setAction(
                                    event.pin,
                                    file.absolutePath,
                                    true
                                )
                            }
                        } else {
                            listener()
                        }
                    }
                }
            }

        private val unpinListener = object : BaseEventListener<ActionKeywordUnpinEvent>(
            ActionKeywordUnpinEvent::class.java
        ) {
            override fun onEvent(detail: EventExtraDetail, event: ActionKeywordUnpinEvent) {
                event.unpin.pinId.let {
                    // The value is a nullable Boolean, so only an explicit true drops the state
                    // cache, while false or a missing entry keeps it.
                    if (removeStats[it] == true) {
                        Composes.removeStateCache(event.unpin.pinId)
                    }
                    // All map entries for the pin are removed whether or not the state cache was
                    // dropped.
                    removeCache(it)
                }
            }
        }

        private val actionWindowShowListener = object : BaseEventListener<ActionWindowShowEvent>(
            ActionWindowShowEvent::class.java
        ) {
            override fun onEvent(detail: EventExtraDetail, event: ActionWindowShowEvent) {
                // The listener run is the one for the pin that is active when the window shows.
                // Without a provider or an active pin, the fallback key is looked up instead.
                val pinId = Composes.actionWindowProvider?.getActiveKeywordPin(true)?.pinId ?: ""
                actionWindowShowListeners[pinId]?.invoke()
            }
        }

        private fun removeCache(pinId: String) {
            textListeners.remove(pinId)
            fileChooserListeners.remove(pinId)
            removeStats.remove(pinId)
            actionWindowShowListeners.remove(pinId)
        }

        /**
         * Properties initialize in source order, so the three listeners already exist when this
         * block calls listen. Registration happens once, when the companion is first initialized.
         */
        init {
            fileChooserListener.listen()
            unpinListener.listen()
            actionWindowShowListener.listen()
        }
    }
}
