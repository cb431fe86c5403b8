/*
 * Provides a recording hot event handler and a helper that registers it in a running plugin. Tests
 * fire triggers and then read the recorded event types, context class loaders and MDC maps. The
 * lists are copy-on-write because a trigger may fire on another thread, such as a cron
 * scheduler's.
 */
package top.myrest.myflow.event

import java.util.concurrent.CopyOnWriteArrayList
import org.slf4j.MDC
import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.plugin.ParsedPluginInfo
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins

/**
 * A handler that records the hot events it is fired by, together with the context class loader
 * it ran under.
 */
internal class HotEventTestHandler : ActionKeywordHandler {

    val events = CopyOnWriteArrayList<HotEventType>()

    val loaders = CopyOnWriteArrayList<ClassLoader?>()

    /** The log tags (MDC) each event ran under. */
    val logTags = CopyOnWriteArrayList<Map<String, String>?>()

    /**
     * Keyword queries give no results; only hot events are of interest.
     */
    override fun queryAction(param: ActionParam): List<ActionResult> = emptyList()

    override val isSupportHotEventTrigger: Boolean
        get() = true

    /**
     * The event is recorded last, so a test that sees it also finds the loader and log tags of the
     * same call.
     */
    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        loaders.add(Thread.currentThread().contextClassLoader)
        logTags.add(MDC.getCopyOfContextMap())
        events.add(hotEventType)
    }

    companion object {
        /**
         * Registers [handler] under [handlerName] in a running plugin [pluginId], where
         * [Plugins.getActionHandler] finds it.
         */
        fun register(pluginId: String, handlerName: String, handler: ActionKeywordHandler, loader: ClassLoader? = null) {
            // The spec carries only the plugin id.
            val spec = PluginSpecification().apply { id = pluginId }
            // The plugin is registered as RUNNING with a one-entry handler map; the loader is null
            // unless given.
            Plugins.putInfo(ParsedPluginInfo("plugins/$pluginId", spec, PluginState.RUNNING, classLoader = loader, actionHandlerMap = mapOf(handlerName to handler)))
        }
    }
}
