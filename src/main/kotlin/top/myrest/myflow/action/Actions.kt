/*
 * Central registry. Handlers are kept per keyword in synchronized lists inside a
 * ConcurrentHashMap, and each pin id has at most one focused session. register ignores a handler
 * already listed under that keyword. remove drops the keyword once its list is empty. getHandlers
 * returns a snapshot copy, so callers iterate without holding the lock. Starting focus mode
 * replaces the pin's earlier session and exits the old one only after the new one is stored.
 */
package top.myrest.myflow.action

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory
import top.myrest.myflow.component.ActionKeywordPin

/**
 * Registry of the handlers per keyword, and of the focused sessions per pin.
 */
object Actions {

    private val log = LoggerFactory.getLogger(Actions::class.java)

    /**
     * Handlers per keyword. The lists are synchronized; iterate them under their own lock.
     */
    val actionHandlers = ConcurrentHashMap<String, MutableList<PluginActionKeywordHandler>>()

    private val focusedData = ConcurrentHashMap<String, FocusedData>()

    val keywords: Set<String>
        get() = actionHandlers.keys

    fun register(keyword: String, handler: ActionKeywordHandler, pluginId: String = "") {
        // computeIfAbsent creates the list atomically, so concurrent registrations for a keyword
        // share one list.
        val list = actionHandlers.computeIfAbsent(keyword) { Collections.synchronizedList(ArrayList()) }
        synchronized(list) {
            // Duplicates are detected by handler equality; registering the same handler with
            // another pluginId changes nothing.
            if (list.none { it.handler == handler }) {
                list.add(PluginActionKeywordHandler(pluginId, handler))
            }
        }
    }

    fun remove(keyword: String, handler: ActionKeywordHandler) {
        val list = actionHandlers[keyword] ?: return
        synchronized(list) {
            list.removeIf { it.handler == handler }
        }
        // Returning null from computeIfPresent removes the entry, so a keyword with no handlers
        // leaves keywords.
        actionHandlers.computeIfPresent(keyword) { _, v -> if (v.isEmpty()) null else v }
    }

    fun getHandlers(keyword: String): List<PluginActionKeywordHandler> {
        val list = actionHandlers[keyword] ?: return emptyList()
        return synchronized(list) { list.toList() }
    }

    fun getFocusedData(pinId: String): FocusedData? = focusedData[pinId]

    /**
     * Starts focus mode of [handler] for the pin, closing a session the pin had before.
     */
    fun setFocusedData(pin: ActionKeywordPin, pluginId: String, keyword: String, handler: ActionFocusedKeywordHandler) {
        // The session is created before the map changes, so if enterFocusMode throws, the pin
        // keeps its old session.
        val session = handler.enterFocusMode(pin)
        val old = focusedData.put(pin.pinId, FocusedData(pin, pluginId, keyword, handler.javaClass.name, session))
        // exit logs a failing exitFocusMode instead of throwing, so the new session stays in
        // place.
        old?.exit()
    }

    fun closeFocusedData(pinId: String) {
        focusedData.remove(pinId)?.exit()
    }

    /**
     * Closes every session of the handler with this class name.
     */
    fun closeFocusedSession(handlerName: String) {
        // filter copies the matches first, so closeFocusedData removes entries outside that
        // iteration.
        focusedData.values.filter { it.handlerName == handlerName }.forEach { closeFocusedData(it.pin.pinId) }
    }

    class FocusedData(
        val pin: ActionKeywordPin,
        val pluginId: String,
        val keyword: String,
        val handlerName: String,
        val session: ActionFocusedSession,
    ) {
        internal fun exit() {
            try {
                session.exitFocusMode()
            } catch (e: Exception) {
                log.warn("exit focus mode failed: {}", handlerName, e)
            }
        }
    }
}
