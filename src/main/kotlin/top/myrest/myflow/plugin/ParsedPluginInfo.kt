/*
 * Holds one parsed plugin's path, specification, state and registered components, and resolves
 * action handlers and toolbars by name. Each lookup checks the supplied map first, then a
 * per-instance cache that builds the component by passing the name and a class loader to
 * initClass. The plugin's class loader is used when set, otherwise this class's own loader.
 */
package top.myrest.myflow.plugin

import java.util.concurrent.ConcurrentHashMap
import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.ActionResultCallbackExtension
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.data.DataEncryptor
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.language.LocalizationMatcher
import top.myrest.myflow.language.Translator
import top.myrest.myflow.util.initClass

/**
 * Because copy() hands the same cache maps to the new instance, copies share any components
 * already loaded.
 */
data class ParsedPluginInfo(
    val path: String,
    val specification: PluginSpecification,
    val state: PluginState,
    val cycleListener: PluginCycleListener? = null,
    val languageBundle: Any? = null,
    val classLoader: ClassLoader? = null,
    val actionHandlerMap: Map<String, ActionKeywordHandler> = emptyMap(),
    val callbackExtensionMap: Map<String, ActionResultCallbackExtension> = emptyMap(),
    val toolbarMap: Map<String, ActionKeywordToolbar> = emptyMap(),
    val dataEncryptors: Map<String, DataEncryptor> = emptyMap(),
    val translators: Map<String, Translator> = emptyMap(),
    val localizationMatchers: Map<String, LocalizationMatcher> = emptyMap(),
    /**
     * 按类名延迟加载并实例化的组件缓存，避免重复 initClass。
     */
    private val actionHandlerCache: ConcurrentHashMap<String, ActionKeywordHandler?> = ConcurrentHashMap(),
    private val actionToolbarCache: ConcurrentHashMap<String, ActionKeywordToolbar?> = ConcurrentHashMap(),
) {
    fun getActionHandler(handlerName: String): ActionKeywordHandler? {
        actionHandlerMap[handlerName]?.let { return it }
        // computeIfAbsent runs the loader at most once per name at a time. A null result, from any
        // exception including a failed cast, stores nothing, so a later call retries.
        return actionHandlerCache.computeIfAbsent(handlerName) {
            try {
                val loader = classLoader ?: this::class.java.classLoader
                initClass(it, loader) as ActionKeywordHandler
            } catch (e: Exception) { null }
        }
    }

    fun getActionToolbar(toolbarName: String): ActionKeywordToolbar? {
        toolbarMap[toolbarName]?.let { return it }
        // Resolves a toolbar the same way as getActionHandler, with its own cache.
        return actionToolbarCache.computeIfAbsent(toolbarName) {
            try {
                val loader = classLoader ?: this::class.java.classLoader
                initClass(it, loader) as ActionKeywordToolbar
            } catch (e: Exception) { null }
        }
    }
}
