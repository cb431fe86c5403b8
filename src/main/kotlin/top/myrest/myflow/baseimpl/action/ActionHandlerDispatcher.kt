package top.myrest.myflow.baseimpl.action

import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.Actions
import top.myrest.myflow.action.PluginActionKeywordHandler
import top.myrest.myflow.baseimpl.util.ActionUtilities
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.constant.AppConsts
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.event.ActionTextChangedEvent
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.plugin.Plugins

/**
 * Turns each change of the action text into results: the text is parsed into a keyword and
 * arguments, the handlers registered for the keyword and for "*" are queried, and the ordered
 * results go to the action window. Slow handler results follow through [lazyQuery].
 *
 * A function page gets the parsed text through its text listener instead, and a pin in focus
 * mode gets the raw text through its session.
 */
open class ActionHandlerDispatcher : BaseEventListener<ActionTextChangedEvent>(ActionTextChangedEvent::class.java) {

    private val log = LoggerFactory.getLogger(ActionHandlerDispatcher::class.java)

    /**
     * Set when a newer text arrives, so the query running for an older text publishes nothing.
     */
    protected val cancelTask = AtomicBoolean(false)

    /**
     * The results last published by a query, which lazy results are added to.
     */
    @Volatile
    private var lastResults: List<ActionResult> = emptyList()

    override fun onEvent(detail: EventExtraDetail, event: ActionTextChangedEvent) {
        handleScene(Callable { dispatch(event) })
    }

    /**
     * Runs the query of one text change; here right away on the calling thread.
     */
    open fun handleScene(callable: Callable<Unit>) {
        callable.call()
    }

    /**
     * Asks each handler for its slow result and, unless a newer text came in meanwhile, adds the
     * results to the published list.
     */
    open fun lazyQuery(
        event: ActionTextChangedEvent,
        lazyHandlers: List<Pair<ActionParam, List<PluginActionKeywordHandler>>>
    ) {
        val results = lazyHandlers.flatMap { (param, handlers) ->
            handlers.flatMap { pluginHandler -> query(param, pluginHandler.pluginId, ActionKeywordLazyHandlerWrapper(pluginHandler.handler)) }
        }
        if (results.isEmpty() || cancelTask.get()) {
            return
        }
        updateResults(event, lastResults + results, true)
    }

    /**
     * Default order: highest score first.
     */
    protected open fun List<ActionResult>.reorder(): List<ActionResult> {
        return this.sortedByDescending { it.getScore() }
    }

    /**
     * Publishes the results of the event's pin, ordered with [reorder] when [reorder] is true.
     */
    protected fun updateResults(event: ActionTextChangedEvent, results: List<ActionResult>, reorder: Boolean) {
        val list = if (reorder) results.reorder() else results
        lastResults = list
        Composes.actionWindowProvider?.updateActionResultList(event.pin, list)
    }

    private fun dispatch(event: ActionTextChangedEvent) {
        cancelTask.set(false)
        val pin = event.pin
        val action = event.action
        if (pin.scene.isFuncPage()) {
            val param = ActionParam(pin.keyword, ActionUtilities.parseArgs(action), action)
            ActionFuncPageResultImpl.textListeners[pin.pinId]?.invoke(param)
            return
        }
        val focused = Actions.getFocusedData(pin.pinId)
        if (focused != null) {
            // The session orders its own results.
            val results = stamp(focused.pluginId, Plugins.runWithLoader(Plugins.getInfo(focused.pluginId)) {
                focused.session.queryAction(action)
            } ?: emptyList())
            if (!cancelTask.get()) {
                updateResults(event, results, false)
            }
            return
        }
        val queries = collectQueries(pin, action)
        val results = queries.flatMap { (param, handlers) ->
            handlers.flatMap { pluginHandler -> query(param, pluginHandler.pluginId, pluginHandler.handler) }
        }
        if (cancelTask.get()) {
            return
        }
        updateResults(event, results, true)
        if (queries.isNotEmpty()) {
            lazyQuery(event, queries)
        }
    }

    /**
     * The handlers to ask, each group with its parameter. In the main scene the first word picks
     * the keyword and the rest are its arguments, while the "*" handlers get all words. A pinned
     * keyword gets all words as its arguments.
     */
    internal fun collectQueries(pin: ActionKeywordPin, action: String): List<Pair<ActionParam, List<PluginActionKeywordHandler>>> {
        val args = ActionUtilities.parseArgs(action)
        val queries = mutableListOf<Pair<ActionParam, List<PluginActionKeywordHandler>>>()
        if (!pin.scene.isMain()) {
            val handlers = pin.actionHandlerName?.let { Plugins.getActionHandler(it) }?.let { listOf(it) }
                ?: Actions.getHandlers(pin.keyword)
            if (handlers.isNotEmpty()) {
                queries.add(ActionParam(pin.keyword, args, action) to handlers)
            }
            return queries
        }
        if (args.isEmpty()) {
            return queries
        }
        val first = args.first()
        if (first.type == ActionArgType.STRING && first.strValue != AppConsts.ANY_KEYWORD) {
            val handlers = Actions.getHandlers(first.strValue)
            if (handlers.isNotEmpty()) {
                queries.add(ActionParam(first.strValue, args.drop(1), action) to handlers)
            }
        }
        val anyHandlers = Actions.getHandlers(AppConsts.ANY_KEYWORD)
        if (anyHandlers.isNotEmpty()) {
            queries.add(ActionParam(AppConsts.ANY_KEYWORD, args, action) to anyHandlers)
        }
        return queries
    }

    private fun query(param: ActionParam, pluginId: String, handler: ActionKeywordHandler): List<ActionResult> {
        if (cancelTask.get()) {
            return emptyList()
        }
        val results = Plugins.runWithLoader(Plugins.getInfo(pluginId)) {
            handler.queryAction(param)
        }
        if (results == null) {
            log.warn("query failed: {} {}", handler.javaClass.name, param)
        }
        return stamp(pluginId, results ?: emptyList())
    }

    /**
     * Results without a plugin id get the id of the plugin whose handler made them, and the
     * callbacks that registered extensions offer for their value.
     */
    private fun stamp(pluginId: String, results: List<ActionResult>): List<ActionResult> {
        return results.map {
            if (it.pluginId.isEmpty()) {
                it.pluginId = pluginId
            }
            (it.result as? ActionKeywordFuncPageContentResult)?.let { page ->
                if (page.pluginId.isEmpty()) page.pluginId = it.pluginId
            }
            val extended = ActionCallbackExtensions.getExtendedCallbacks(it.result)
            if (extended.isEmpty()) it else it.copy(callbacks = it.callbacks + extended)
        }
    }
}
