/*
 * Registry of parsed plugin info. Every read and write of the map holds this object's monitor.
 * Updates replace an entry with a copy rather than editing it in place. Handler lookup walks
 * plugins in registration order, and enabling or disabling a handler registers or removes its
 * keywords in Actions. runWithLoader runs plugin code with the plugin's class loader and logging
 * context, and restores both afterwards.
 */
package top.myrest.myflow.plugin

import org.slf4j.LoggerFactory
import org.slf4j.MDC
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.Actions
import top.myrest.myflow.action.PluginActionKeywordHandler
import top.myrest.myflow.compiler.MyClassLoader
import top.myrest.myflow.constant.AppConsts
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.language.Translator

/**
 * 已注册插件的登记表，按插件 id 保存解析后的插件信息
 */
object Plugins {

    private val log = LoggerFactory.getLogger(Plugins::class.java)

    /**
     * Insertion-ordered, so lookups walk plugins in registration order; re-putting an existing id
     * replaces its value but keeps its place.
     */
    private val infoMap = LinkedHashMap<String, ParsedPluginInfo>()

    /**
     * @param withLoaded 为 true 时只返回运行中的插件
     */
    @Synchronized
    fun listPluginInfo(withLoaded: Boolean = false): List<ParsedPluginInfo> {
        // Both branches return a new list, so callers can iterate after the lock is released.
        return if (withLoaded) infoMap.values.filter { it.state.isRunning } else infoMap.values.toList()
    }

    @Synchronized
    fun getInfo(id: String): ParsedPluginInfo? = infoMap[id]

    @Synchronized
    fun putInfo(info: ParsedPluginInfo) {
        infoMap[info.specification.id] = info
    }

    @Synchronized
    fun removeInfo(id: String) {
        infoMap.remove(id)
    }

    @Synchronized
    fun updateState(id: String, state: PluginState) {
        // An unknown id is ignored; the stored entry is replaced by a copy carrying the new state.
        infoMap.computeIfPresent(id) { _, info -> info.copy(state = state) }
    }

    @Synchronized
    fun reBundleLanguage(id: String, languageBundle: Any?) {
        infoMap.computeIfPresent(id) { _, info -> info.copy(languageBundle = languageBundle) }
    }

    /**
     * 按处理器类名查找处理器及其所属插件
     */
    fun getActionHandler(handlerName: String): PluginActionKeywordHandler? {
        // The first plugin that yields the handler wins, so a handler name declared by two plugins
        // resolves to the earlier-registered one.
        for (info in listPluginInfo()) {
            val handler = info.actionHandlerMap[handlerName]
                ?: if (info.classLoader != null && info.specification.actions.any { it.handler == handlerName }) {
                    info.getActionHandler(handlerName)
                } else null
            if (handler != null) {
                return PluginActionKeywordHandler(info.specification.id, handler)
            }
        }
        return null
    }

    /**
     * 注册处理器的关键字
     * @param force 为 false 时跳过用户禁用的处理器
     */
    fun enableActionHandler(handlerName: String, force: Boolean) {
        // force bypasses the user's disabled list, for callers that enable a handler explicitly.
        if (!force && AppInfo.runtimeProps.disabledActionHandlers.contains(handlerName)) {
            return
        }
        val pluginHandler = getActionHandler(handlerName) ?: return
        val info = getInfo(pluginHandler.pluginId) ?: return
        // One handler may back several actions; every keyword of each, as edited by the user, is
        // registered to it.
        info.specification.actions.filter { it.handler == handlerName }.forEach { action ->
            for (keyword in action.userKeywords) {
                Actions.register(keyword, pluginHandler.handler, pluginHandler.pluginId)
            }
        }
    }

    /**
     * 移除处理器的关键字，处理器实例仍保留在插件信息中
     */
    fun disableActionHandler(handlerName: String) {
        val pluginHandler = getActionHandler(handlerName) ?: return
        val info = getInfo(pluginHandler.pluginId) ?: return
        info.specification.actions.filter { it.handler == handlerName }.forEach { action ->
            for (keyword in action.userKeywords) {
                Actions.remove(keyword, pluginHandler.handler)
            }
        }
    }

    /**
     * 以插件的类加载器作为线程上下文类加载器执行，出错时返回 null；其间日志带插件 id 与类加载器名
     */
    fun <T> runWithLoader(info: ParsedPluginInfo?, block: () -> T): T? {
        val thread = Thread.currentThread()
        val previous = thread.contextClassLoader
        // Kept so the caller's logging context can be put back; it is null when the thread had
        // none.
        val previousMdc = MDC.getCopyOfContextMap()
        // A null info, or a plugin without its own loader, runs under AppInfo.actionWindowLoader.
        thread.contextClassLoader = info?.classLoader ?: AppInfo.actionWindowLoader
        info?.let { MDC.put(AppConsts.PLUGIN_ID, it.specification.id) }
        (info?.classLoader as? MyClassLoader)?.let { MDC.put(AppConsts.LOADER_NAME, it.loaderName) }
        return try {
            block()
        } catch (e: Exception) {
            log.error("run with plugin[${info?.specification?.id}] loader error", e)
            null
        } finally {
            thread.contextClassLoader = previous
            // Restoring the exact previous map, or clearing it, stops the plugin id and loader
            // name leaking into later logs on this thread.
            if (previousMdc == null) MDC.clear() else MDC.setContextMap(previousMdc)
        }
    }

    /**
     * Only running plugins contribute translators.
     */
    fun getTranslators(): List<Translator> = listPluginInfo(true).flatMap { it.translators.values }

    /**
     * 查找第一个同时支持源语言和目标语言的翻译器
     */
    fun getFirstAvailableTranslator(from: LanguageType, to: LanguageType): SimpleTranslator? {
        // Identical languages need no translation, so no translator is returned.
        if (from == to) return null
        val translator = getTranslators().firstOrNull {
            val languages = it.getSupportLanguages()
            languages.contains(from) && languages.contains(to)
        } ?: return null
        // The lambda captures the chosen translator and the fixed pair, so each call translates
        // only from `from` to `to`.
        return SimpleTranslator { text -> translator.translate(text, from, to) }
    }
}
