/*
 * Keeps a process-wide registry of result-callback extensions and, for a given action result,
 * gathers the extra callbacks they offer. register records each extension along with the id of the
 * plugin that added it, keyed by class name, unless that class name is listed as disabled in the
 * runtime properties; remove drops both entries. getExtendedCallbacks walks the set, skips
 * excluded class names, and asks each remaining extension for callbacks under its plugin's class
 * loader.
 */
package top.myrest.myflow.action

import cn.hutool.core.collection.ConcurrentHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Stream
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.javaClassName

object ActionCallbackExtensions {

    private val log = LoggerFactory.getLogger(ActionResultCallback::class.java)

    /**
     * A concurrent set, so register and remove may run alongside a lookup that streams over it.
     */
    private val extensions = ConcurrentHashSet<ActionResultCallbackExtension>()

    /**
     * Maps an extension's class name to the registering plugin's id; two extensions of the same
     * class share one entry, and the later registration wins.
     */
    internal val pluginIds = ConcurrentHashMap<String, String>()

    fun register(pluginId: String, extension: ActionResultCallbackExtension) {
        val extensionName = extension.javaClassName
        if (AppInfo.runtimeProps.disabledCallbackExtensions.contains(extensionName)) {
            log.info("callback extension disabled: {}", extensionName)
            return
        }
        extensions.add(extension)
        pluginIds[extensionName] = pluginId
        log.info("register extension: {}", extensionName)
    }

    fun remove(extension: ActionResultCallbackExtension) {
        extensions.remove(extension)
        pluginIds.remove(extension.javaClassName)
        log.info("remove extension: {}", extension.javaClassName)
    }

    /**
     * Returns a copy, so later registrations do not change a list already handed out.
     */
    fun getExtensions(): List<ActionResultCallbackExtension> {
        return extensions.toList()
    }

    /**
     * A null result yields no callbacks without consulting any extension. An extension that
     * throws, or for which runWithLoader returns null, contributes nothing instead of failing the
     * whole lookup.
     */
    fun getExtendedCallbacks(result: Any?, excludes: Set<String> = emptySet()): List<ActionResultCallback> {
        return if (result == null) {
            emptyList()
        } else {
            extensions.stream()
                .flatMap {
                    if (excludes.contains(it.javaClassName)) {
                        Stream.empty()
                    } else {
                        // run the extension with the class loader of the plugin that registered it
                        val pluginId = pluginIds[it.javaClassName].orEmpty()
                        Plugins.runWithLoader(Plugins.getInfo(pluginId)) {
                            try {
                                (if (it.isSupport(result, result)) it.getExtendedCallbacks(result, result) else emptyList()).stream()
                            } catch (e: Exception) {
                                Stream.empty()
                            }
                        } ?: Stream.empty()
                    }
                }
                .toList()
        }
    }
}
