/*
 * Finds, orders, checks and loads plugins at startup, and uninstalls them on request. loadPlugins
 * retries pending deletions, registers the built-in plugin and reads every plugin-spec.yml it can
 * find. It keeps one spec per id, ordered so that dependencies come first, deletes stale entries
 * under the plugin directory, and passes each remaining spec through the disabled, version,
 * platform and dependency checks before loadPlugin. A failing check records a ParsedPluginInfo
 * with its state and throws; the loop logs the error and moves on. Class loaders are shared
 * through a map keyed by lowercase loader name, and language bundles are rebuilt once every plugin
 * has been tried.
 */
package top.myrest.myflow.plugin

import cn.hutool.core.comparator.ComparatorChain
import cn.hutool.core.io.FileUtil
import cn.hutool.core.io.resource.ResourceUtil
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.baseimpl.plugin.PluginRegistry
import top.myrest.myflow.compiler.MyClassLoader
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldGloballyReRenderEvent
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.Platforms
import top.myrest.myflow.util.initClass

object PluginLoader {

    internal val pluginDir: String = "${AppInfo.appDir}${File.separator}plugins"

    private val log = LoggerFactory.getLogger(PluginLoader::class.java)

    /**
     * This is a sentinel: loadPluginSpec maps unparsable specs to this exact instance and drops
     * them by identity (!==), so a parsed spec that merely equals the defaults is kept.
     */
    private val emptySpec = PluginSpecification()
    private val loaders = ConcurrentHashMap<String, MyClassLoader>()

    private const val DEFAULT_NAME = "default"
    private const val ISOLATE_NAME = "isolate"

    private const val UNINSTALL_KEY = "app.uninstall"

    init {
        // The directory is created on first use of the object, so the FileUtil.ls calls below
        // always have a directory to list.
        if (!FileUtil.exist(pluginDir)) FileUtil.mkdir(pluginDir)
    }

    fun loadPlugins() {
        try {
            // These paths were recorded by uninstallPlugin when their files could not be deleted
            // during an earlier run.
            // The key is removed first, so paths that still cannot be deleted are recorded again.
            AppInfo.runtimeProps.getParam<List<String>>(UNINSTALL_KEY, null)
                ?.toList()
                ?.also { AppInfo.runtimeProps.paramMap.remove(UNINSTALL_KEY) }
                ?.forEach {
                    // Passing false asks for the plugin's saved data to be left in place.
                    uninstallPlugin(it, false)
                }
        } catch (e: Exception) {
            log.error("uninstall plugin error", e)
        }
        loadBuiltin()
        val specs = loadPluginSpec()
        // Ids that are already registered are skipped, so calling this again only loads plugins
        // that are new.
        val shouldLoadPlugins = specs.filterNot {
            Plugins.getInfo(it.second.id) != null
        }.let { resolveLoadOrder(it) }
        // Every entry under pluginDir that is neither registered nor the highest version of its id
        // is deleted, so a downloaded update of a registered plugin waits for the next start.
        removeLowerVersionPlugins(resolveLoadOrder(specs).map { it.first.absolutePath }.toSet())
        log.info("version info: {}", Jackson.toJsonString(AppInfo.versionProps))
        // The checks run in this order and the first one to fail decides the recorded state, so a
        // disabled plugin is reported as DISABLED even if it is also incompatible. checkDependency
        // relies on dependencies earlier in this list already being registered, which
        // resolveLoadOrder arranges.
        shouldLoadPlugins.forEach {
            try {
                checkDisabled(it.first, it.second)
                checkVersionCompatible(it.first, it.second)
                checkPlatformCompatible(it.first, it.second)
                checkDependency(it.first, it.second)
                loadPlugin(it.first, it.second)
            } catch (e: Exception) {
                log.error("plugin[${it.first.absolutePath}] load error: ", e)
            }
        }
        for (info in Plugins.listPluginInfo(true)) {
            if (info.classLoader != null)
                // Bundles are rebuilt only after all loading is done, from each plugin's own path
                // and class loader.
                Plugins.reBundleLanguage(
                    info.specification.id,
                    PluginRegistry.bundleLanguage(
                        info.specification.id,
                        info.path,
                        info.specification.languageBundleName,
                        info.classLoader!!
                    )
                )
        }
        Thread.currentThread().contextClassLoader = AppInfo.actionWindowLoader
    }

    /**
     * Synchronized because the UNINSTALL_KEY list is read, changed and written back below.
     */
    @Synchronized
    fun uninstallPlugin(path: String, shouldDeleteSavedData: Boolean) {
        if (path.isBlank()) return
        Plugins.listPluginInfo().find { it.path == path }?.let {
            // The name is fully qualified so that it reaches the package-level function taking a
            // plugin info rather than this member.
            top.myrest.myflow.plugin.uninstallPlugin(it, shouldDeleteSavedData)
        }
        // The re-render event is emitted even when no registered plugin matched the path.
        EventBus.emit(ShouldGloballyReRenderEvent())
        AppInfo.runtimeProps.externalPluginPaths.remove(path)
        // Only paths under pluginDir are deleted. External paths are just dropped from
        // externalPluginPaths and their files are left on disk. Delete errors are swallowed
        // because the existence check below handles them.
        if (path.startsWith(pluginDir)) {
            try {
                FileUtil.del(path)
            } catch (_: Exception) {
            }
        }
        // files that could not be deleted now are retried on the next load
        if (FileUtil.exist(path)) {
            var shouldUninstallPlugins = AppInfo.runtimeProps.getParam<MutableList<String>>(UNINSTALL_KEY, null)
            if (shouldUninstallPlugins == null) {
                shouldUninstallPlugins = mutableListOf(path)
            } else {
                shouldUninstallPlugins.add(path)
            }
            AppInfo.runtimeProps.paramMap[UNINSTALL_KEY] = shouldUninstallPlugins
        }
    }

    /**
     * Here the parameter pluginDir is the plugin's own directory and shadows the object's field.
     */
    internal fun loadPlugin(pluginDir: File, spec: PluginSpecification) {
        // This rewrites spec.entry in place, e.g. "./lib-{os}.jar" becomes "./lib-" plus the
        // lowercase platform name plus ".jar".
        spec.entry = spec.entry.replace("{os}", Platforms.currPlatform.name.lowercase())
        // An entry starting with '.' is resolved against the plugin directory. Any other non-blank
        // entry is used as a path unless the loader is the HTTP one. Otherwise entryFile is null.
        val entryFile = if (spec.entry.startsWith('.')) {
            FileUtil.file(pluginDir.absolutePath, spec.entry)
        } else if (spec.entry.isNotBlank() && spec.customizeLoader != PluginMethod.HTTP.loaderName) {
            FileUtil.file(spec.entry)
        } else null
        log.info("plugin entry: ${entryFile?.absolutePath ?: spec.entry}")
        val isJar = entryFile?.name?.endsWith(".jar") == true
        // Non-jar entries and empty or "default" loaders share the default loader. "isolate" gets
        // a loader per plugin, e.g. id "a.b" gives "isolate.a.b". Any other name is shared by
        // every plugin that uses it.
        val loaderName =
            if (spec.customizeLoader.isEmpty() || spec.customizeLoader == DEFAULT_NAME || !isJar) DEFAULT_NAME
            else if (spec.customizeLoader == ISOLATE_NAME) "$ISOLATE_NAME.${spec.id}" else spec.customizeLoader
        // The name is lowercased, so "Shared" and "shared" resolve to one loader.
        val classLoader = loaders.computeIfAbsent(loaderName.lowercase()) { MyClassLoader(it) }
        val listener = if (isJar) {
            classLoader.addJar(entryFile)
            // A listener that fails to initialise is logged, and the plugin is still registered
            // without one.
            if (spec.cycleListener.isBlank()) null else try {
                initClass(spec.cycleListener, classLoader) as PluginCycleListener
            } catch (e: Exception) {
                log.error("init plugin cycle listener error", e)
                null
            }
        } else {
            // Non-jar entries, including a null entryFile, are converted by PluginConverter into
            // the plugin and its listener.
            PluginConverter.convertPlugin(pluginDir, entryFile, spec, classLoader)
            PluginConverter.convertCycleListener(entryFile, spec, pluginDir)
        }
        // The directory's absolute path is the key that uninstallPlugin and
        // removeLowerVersionPlugins compare against.
        PluginRegistry.register(pluginDir.absolutePath, spec, listener, classLoader)
    }

    private fun removeLowerVersionPlugins(preparedPaths: Set<String>) {
        val loadedPaths = Plugins.listPluginInfo().map { it.path }.toSet()
        FileUtil.ls(pluginDir).forEach {
            val path = it.absolutePath
            // Every listed entry, file or directory, that is neither registered nor chosen by
            // resolveLoadOrder is deleted.
            if (!loadedPaths.contains(path) && !preparedPaths.contains(path)) FileUtil.del(it)
        }
    }

    private fun checkDisabled(plugin: File, spec: PluginSpecification) {
        if (spec.id in AppInfo.runtimeProps.disabledPluginIds) {
            Plugins.putInfo(
                ParsedPluginInfo(
                    plugin.absolutePath,
                    spec,
                    state = PluginState.DISABLED
                )
            )
            throw RuntimeException("plugin disabled")
        }
    }

    private fun checkPlatformCompatible(plugin: File, spec: PluginSpecification) {
        // An empty platforms list counts as incompatible.
        if (!spec.platforms.contains(Platforms.currPlatform)) {
            Plugins.putInfo(
                ParsedPluginInfo(
                    plugin.absolutePath, spec,
                    state = PluginState.PLATFORM_INCOMPATIBLE
                )
            )
            throw RuntimeException("unsupported platform: ${Platforms.currPlatform}")
        }
    }

    private fun checkVersionCompatible(plugin: File, spec: PluginSpecification) {
        val sinceBuild = spec.compatibleVersion.sinceBuild
        val untilBuild = spec.compatibleVersion.untilBuild
        // This is a range-overlap test. With since 10, until 50, lowestBuild 20 and buildNumber
        // 40, lower is 20 and upper is 40, so the plugin passes. With until 15, upper becomes 15,
        // which is below 20, so it fails.
        val lower = sinceBuild.coerceAtLeast(AppInfo.versionProps.lowestBuild)
        val upper = untilBuild.coerceAtMost(AppInfo.versionProps.buildNumber)
        if (upper < lower) {
            Plugins.putInfo(
                ParsedPluginInfo(
                    plugin.absolutePath,
                    spec,
                    state = PluginState.VERSION_INCOMPATIBLE
                )
            )
            throw RuntimeException("plugin is incompatible: $sinceBuild $untilBuild")
        }
    }

    private fun checkDependency(plugin: File, spec: PluginSpecification) {
        // Optional dependencies are skipped. A required one that is unregistered counts as not
        // running, and only the first missing one is reported.
        spec.dependOnPlugins.forEach { dependSpec ->
            if (dependSpec.optional) return@forEach
            val isDependPluginRun = Plugins.getInfo(dependSpec.id)?.state?.isRunning ?: false
            if (!isDependPluginRun) {
                Plugins.putInfo(
                    ParsedPluginInfo(
                        plugin.absolutePath,
                        spec,
                        state = PluginState.DEPENDS_NOT_RUNNING
                    )
                )
                throw RuntimeException("depend on plugin not running: ${dependSpec.id}")
            }
        }
    }

    private fun loadBuiltin() {
        // The built-in plugin is registered once, from the bundled resource directory, with no
        // listener and this object's own class loader.
        if (Plugins.getInfo("top.myrest.myflow.builtin") != null) return
        val specStr = ResourceUtil.readUtf8Str("builtin/plugin-spec.yml")
        val spec = Jackson.yamlMapper.readValue(specStr, PluginSpecification::class.java)
        PluginRegistry.register(ResourceUtil.getResource("builtin").path, spec, null, javaClass.classLoader)
    }

    private fun resolveLoadOrder(plugins: List<Pair<File, PluginSpecification>>): List<Pair<File, PluginSpecification>> {
        val defaultValue = 100
        // a dependency gets a lower value than its dependant, so it is loaded first
        val priority = HashMap<String, Int>()
        // One pass per plugin, so a lowered value reaches the dependencies below it whatever the
        // order in which plugins are visited.
        repeat(plugins.size) { plugins.forEach { (_, spec) ->
            val p = priority.getOrDefault(spec.id, defaultValue)
            // With a dependency cycle the values keep falling on every pass, and it is the fixed
            // pass count that ends the loop.
            spec.dependOnPlugins.forEach { d ->
                val dp = priority.getOrDefault(d.id, defaultValue)
                // A dependency gets one less than its dependant, unless it already has a lower
                // value. For example, if A depends on B, then A stays at 100 and B drops to 99.
                priority[d.id] = (p - 1).coerceAtMost(dp)
            }
        } }
        // within the same priority the highest version comes first and wins the distinct step
        val comparatorChain = ComparatorChain.of(Comparator.comparingInt<Pair<File, PluginSpecification>> {
            // Sorting is ascending, so for A→B→C the values 100, 99 and 98 give the order C, B, A.
            priority.getOrDefault(it.second.id, defaultValue)
        }, Comparator<Pair<File, PluginSpecification>> { o1, o2 ->
            compareVersion(o2.second.version, o1.second.version)
        })
        // distinctBy keeps the first entry for each id, which the second comparator makes the
        // highest version.
        return plugins.sortedWith(comparatorChain)
            .distinctBy { it.second.id }
    }

    fun loadPluginSpec(): List<Pair<File, PluginSpecification>> {
        // Candidates are the directories in pluginDir plus external paths that still exist as
        // directories; any without a plugin-spec.yml are dropped.
        return FileUtil.ls(pluginDir).filter { it.isDirectory }.toMutableList().apply {
            addAll(AppInfo.runtimeProps.externalPluginPaths.map { File(it) }.filter { it.exists() && it.isDirectory })
        }.map { it to File(it.absolutePath + File.separator + "plugin-spec.yml") }.filter { it.second.exists() }
            .map {
                val specStr = FileUtil.readUtf8String(it.second)
                try {
                    it.first to Jackson.yamlMapper.readValue(specStr, PluginSpecification::class.java)
                } catch (e: Exception) {
                    log.error("load plugin from '${it.first.absolutePath}' error", e)
                    // A spec that fails to parse is logged and replaced by emptySpec, which the
                    // filter below removes.
                    it.first to emptySpec
                }
            }.filter {
                var valid = it.second !== emptySpec
                if (valid) {
                    // isValid is told whether the directory sits directly inside pluginDir, which
                    // is false for external paths. Its second value is passed to the log when
                    // validation fails.
                    it.second.isValid(it.first.parent == pluginDir).let { p ->
                        valid = p.first
                        if (!p.first) {
                            log.error("load plugin from '${it.first.absolutePath}' error: invalid plugin specification", p.second)
                        }
                    }
                }
                valid
            }
    }

}
