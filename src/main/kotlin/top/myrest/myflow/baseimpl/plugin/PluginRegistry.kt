/*
 * Turns a parsed plugin specification into a ParsedPluginInfo and records it in Plugins. register
 * runs the whole load with the plugin's class loader as the thread's context loader. It asks the
 * optional cycle listener for a start state, instantiates every declared handler, extension,
 * toolbar, encryptor, translator and matcher by class name, and loads the language bundle. For a
 * RUNNING plugin it then enables the action handlers and registers the callback extensions. A
 * class that fails to instantiate is logged and left out, so one bad class never stops the rest of
 * the plugin from loading.
 */
package top.myrest.myflow.baseimpl.plugin

import com.fasterxml.jackson.core.type.TypeReference
import org.slf4j.LoggerFactory
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.ActionResultCallbackExtension
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.data.DataEncryptor
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.language.LocalizationMatcher
import top.myrest.myflow.language.Translator
import top.myrest.myflow.language.findAvailableLanguage
import top.myrest.myflow.language.translate
import top.myrest.myflow.plugin.ParsedPluginInfo
import top.myrest.myflow.plugin.PluginCycleListener
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.initClass

/**
 * 将插件描述实例化为插件信息并登记到 [Plugins]，运行中的插件的关键字注册到 Actions
 */
object PluginRegistry {

    private val log = LoggerFactory.getLogger(PluginRegistry::class.java)

    /**
     * Must run after the plugin's classes can be resolved by classLoader. It swaps the context
     * loader because plugin code, and libraries such as Jackson, may look up classes through it.
     * Listener failures are logged and never abort the load.
     */
    fun register(path: String, spec: PluginSpecification, cycleListener: PluginCycleListener?, classLoader: ClassLoader) {
        val thread = Thread.currentThread()
        val previous = thread.contextClassLoader
        thread.contextClassLoader = classLoader
        try {
            // With no listener, or when beforeLoad throws, the plugin starts as RUNNING.
            val state = try {
                cycleListener?.beforeLoad(path) ?: PluginState.RUNNING
            } catch (e: Exception) {
                log.error("plugin[${spec.id}] before load error", e)
                PluginState.RUNNING
            }
            // Keyed by handler class name; unavailable actions and handlers whose class fails to
            // load are dropped.
            val actionHandlerMap = spec.actions.filter { it.isAvailable }
                .mapNotNull { action -> create<ActionKeywordHandler>(spec, action.handler, classLoader)?.let { action.handler to it } }.toMap()
            // Toolbar services come from both the toolbar list and each action's toolbar field;
            // blank names are skipped, and duplicates are removed before instantiation.
            val toolbarNames = spec.toolbars.map { it.service } + spec.actions.map { it.toolbar }.filter { it.isNotBlank() }
            val info = ParsedPluginInfo(
                path,
                spec,
                state,
                cycleListener,
                bundleLanguage(spec.id, path, spec.languageBundleName, classLoader),
                classLoader,
                actionHandlerMap,
                createAll<ActionResultCallbackExtension>(spec, spec.callbackExtensions, classLoader),
                createAll<ActionKeywordToolbar>(spec, toolbarNames.distinct(), classLoader),
                createAll<DataEncryptor>(spec, spec.dataEncryptors, classLoader),
                createAll<Translator>(spec, spec.translators, classLoader),
                createAll<LocalizationMatcher>(spec, spec.localizationMatchers, classLoader),
            )
            // Updater instances are created only for the side effects of their construction; the
            // returned objects are not kept.
            spec.placeholderUpdaters.forEach { create<Any>(spec, it.updater, classLoader) }
            Plugins.putInfo(info)
            // A plugin in any other state is still stored in Plugins, but its handlers and
            // callback extensions stay unregistered.
            if (state == PluginState.RUNNING) {
                actionHandlerMap.keys.forEach { Plugins.enableActionHandler(it, false) }
                info.callbackExtensionMap.values.forEach { ActionCallbackExtensions.register(spec.id, it) }
            }
            try {
                cycleListener?.afterLoaded(path)
            } catch (e: Exception) {
                log.error("plugin[${spec.id}] after loaded error", e)
            }
            log.info("registered plugin: {} {} {}", spec.id, spec.version, state)
        } finally {
            // Restored in finally so a failure never leaves the plugin's loader attached to the
            // caller's thread.
            thread.contextClassLoader = previous
        }
    }

    /**
     * 读取插件目录下的语言包 {languageBundleName}_{language}.yml，不存在时返回 null
     * @return 语言包的键值，languageType 为语言包的语言
     */
    fun bundleLanguage(pluginId: String, path: String, languageBundleName: String, classLoader: ClassLoader): MutableMap<String, Any?>? {
        val thread = Thread.currentThread()
        val previous = thread.contextClassLoader
        thread.contextClassLoader = classLoader
        try {
            // a path inside a jar is looked up as a resource relative to the jar root
            val parent = path.substringAfter("!/", path)
            val (type, content) = findAvailableLanguage(parent, "${languageBundleName}_", "yml")
            if (type == null || content.isNullOrBlank()) {
                return null
            }
            // LinkedHashMap keeps the YAML key order; any parse error falls through to the catch
            // and yields null.
            val bundle = Jackson.yamlMapper.readValue(content, object : TypeReference<LinkedHashMap<String, Any?>>() {})
            // Added after parsing, so a "languageType" key in the file itself is overwritten.
            bundle["languageType"] = type
            translate(bundle)
            return bundle
        } catch (e: Exception) {
            log.error("bundle plugin[$pluginId] language error", e)
            return null
        } finally {
            thread.contextClassLoader = previous
        }
    }

    /**
     * Returns only the classes that were created, keyed by class name; a duplicate name keeps a
     * single entry.
     */
    private fun <T> createAll(spec: PluginSpecification, classNames: List<String>, classLoader: ClassLoader): Map<String, T> {
        return classNames.mapNotNull { name -> create<T>(spec, name, classLoader)?.let { name to it } }.toMap()
    }

    /**
     * Catches Throwable rather than Exception, so linkage errors from a broken plugin jar are also
     * turned into a logged null.
     */
    private fun <T> create(spec: PluginSpecification, className: String, classLoader: ClassLoader): T? {
        return try {
            initClass<T>(className, classLoader)
        } catch (e: Throwable) {
            log.error("plugin[${spec.id}] init class[$className] error", e)
            null
        }
    }
}
