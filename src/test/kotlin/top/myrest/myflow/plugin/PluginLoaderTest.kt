/*
 * Tests PluginLoader's steps one at a time rather than through a full load. These steps are
 * reading specs from versioned folders, choosing the load order by version and dependency, the
 * private disabled, version and platform checks, the bundled built-in spec, and turning a
 * commandline plugin's script entries into generated classes. Private methods are reached by
 * reflection, so a check's exception arrives wrapped in InvocationTargetException. A check that
 * rejects a plugin still registers it in Plugins with the matching state, and the tests read that
 * state back. The app dir moves to a fresh temp folder once before all tests, so the plugin folder
 * starts empty.
 */
package top.myrest.myflow.plugin

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import cn.hutool.core.io.resource.ResourceUtil
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.ActionPlaceholderUpdater
import top.myrest.myflow.compiler.MyClassLoader
import top.myrest.myflow.component.ThemeProvider
import top.myrest.myflow.enumeration.PlatformType
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.Platforms
import top.myrest.myflow.util.initClass

class PluginLoaderTest {

    companion object {
        @JvmStatic
        @BeforeAll
        fun useTempAppDir() {
            AppInfo.appDir = Files.createTempDirectory("app").toString()
        }
    }

    /**
     * The folder is named id.version, and extra appends further YAML lines to the spec.
     */
    private fun install(id: String, version: String, extra: String = ""): File {
        val dir = File(PluginLoader.pluginDir, "$id.$version")
        dir.mkdirs()
        File(dir, "plugin-spec.yml").writeText("id: $id\nname: $id\nversion: $version\n$extra")
        return dir
    }

    /**
     * A spec built in code with only an id and version, enough for the checks and for ordering.
     */
    private fun spec(id: String) = PluginSpecification().also { it.id = id; it.version = "1.0" }

    /** Calls a private check of the loader and returns what it threw. */
    private fun check(name: String, dir: File, spec: PluginSpecification): Throwable {
        val method = PluginLoader::class.java.getDeclaredMethod(name, File::class.java, PluginSpecification::class.java)
        method.isAccessible = true
        // invoke wraps whatever the check throws. assertFailsWith fails if the check returns
        // normally, and targetException gives the original error.
        return assertFailsWith<InvocationTargetException> { method.invoke(PluginLoader, dir, spec) }.targetException
    }

    @Test
    fun `the highest installed version of a plugin is kept`() {
        install("test.order", "1.2")
        install("test.order", "1.10")
        install("test.order", "1.9.3")
        install("test.other", "2.0")
        // a directory without a valid spec is skipped
        File(PluginLoader.pluginDir, "broken").mkdirs()
        File(PluginLoader.pluginDir, "broken/plugin-spec.yml").writeText("name: no id\n")

        val specs = PluginLoader.loadPluginSpec()
        // Four specs: the three test.order versions and test.other.
        assertEquals(4, specs.size)

        val resolve = PluginLoader::class.java.getDeclaredMethod("resolveLoadOrder", List::class.java)
        resolve.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val ordered = resolve.invoke(PluginLoader, specs) as List<Pair<File, PluginSpecification>>
        // Versions compare by numeric parts, so 1.10 beats 1.9.3 and 1.2. The pairs are sorted by
        // id so the check ignores the order between unrelated plugins.
        assertEquals(listOf("test.order" to "1.10", "test.other" to "2.0"), ordered.map { it.second.id to it.second.version }.sortedBy { it.first })
        // The kept pair carries the folder of the kept version.
        assertEquals("test.order.1.10", ordered.first { it.second.id == "test.order" }.first.name)
    }

    @Test
    fun `a dependency is loaded before the plugin that needs it`() {
        // The dependent plugin comes first in the input, so the output order shows it was moved
        // after its dependency.
        val specs = listOf(
            File("a") to PluginSpecification().also {
                it.id = "test.needs"
                it.dependOnPlugins = listOf(PluginSpecification.DependOnPlugin().also { d -> d.id = "test.base" })
            },
            File("b") to spec("test.base"),
        )
        val resolve = PluginLoader::class.java.getDeclaredMethod("resolveLoadOrder", List::class.java)
        resolve.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val ordered = resolve.invoke(PluginLoader, specs) as List<Pair<File, PluginSpecification>>
        assertEquals(listOf("test.base", "test.needs"), ordered.map { it.second.id })

        // a chain whose middle plugin is visited first still loads from the bottom up
        fun needs(id: String, dep: String) = spec(id).also { it.dependOnPlugins = listOf(PluginSpecification.DependOnPlugin().also { d -> d.id = dep }) }
        // Input order is middle, top, bottom, so neither input order nor its reverse is the
        // expected result.
        val chain = listOf(File("m") to needs("test.middle", "test.bottom"), File("t") to needs("test.top", "test.middle"), File("b") to spec("test.bottom"))
        @Suppress("UNCHECKED_CAST")
        val chainOrder = resolve.invoke(PluginLoader, chain) as List<Pair<File, PluginSpecification>>
        assertEquals(listOf("test.bottom", "test.middle", "test.top"), chainOrder.map { it.second.id })
    }

    @Test
    fun `a disabled plugin is registered as disabled and not loaded`() {
        AppInfo.runtimeProps.disabledPluginIds.add("test.disabled")
        // The folder is a dummy path, and the message identifies the rejection.
        val error = check("checkDisabled", File("x"), spec("test.disabled"))
        assertEquals("plugin disabled", error.message)
        assertEquals(PluginState.DISABLED, Plugins.getInfo("test.disabled")?.state)
        assertTrue(Plugins.listPluginInfo(true).none { it.specification.id == "test.disabled" })
    }

    @Test
    fun `a plugin built for a newer app is version incompatible`() {
        val spec = spec("test.newer")
        // A sinceBuild one above the current build means the app is too old for this plugin.
        spec.compatibleVersion.sinceBuild = AppInfo.versionProps.buildNumber + 1
        check("checkVersionCompatible", File("x"), spec)
        assertEquals(PluginState.VERSION_INCOMPATIBLE, Plugins.getInfo("test.newer")?.state)

        val older = spec("test.older")
        // An untilBuild one below the lowest supported build puts the plugin's whole range below
        // the app.
        older.compatibleVersion.untilBuild = AppInfo.versionProps.lowestBuild - 1
        check("checkVersionCompatible", File("x"), older)
        assertEquals(PluginState.VERSION_INCOMPATIBLE, Plugins.getInfo("test.older")?.state)
    }

    @Test
    fun `a plugin for another platform is platform incompatible`() {
        val spec = spec("test.platform")
        // Every platform except the current one.
        spec.platforms = PlatformType.values().filter { it != Platforms.currPlatform }
        check("checkPlatformCompatible", File("x"), spec)
        assertEquals(PluginState.PLATFORM_INCOMPATIBLE, Plugins.getInfo("test.platform")?.state)
    }

    @Test
    fun `the built-in spec is valid and names classes that exist`() {
        val spec = Jackson.yamlMapper.readValue(ResourceUtil.readUtf8Str("builtin/plugin-spec.yml"), PluginSpecification::class.java)
        assertEquals("top.myrest.myflow.builtin", spec.id)
        assertTrue(spec.isValid(false).first)
        // Collects every class name the spec references: handlers, non-blank toolbars, services,
        // encryptors, callback extensions, and, for http modules, the part before the last dot.
        val classes = spec.actions.map { it.handler } + spec.actions.map { it.toolbar }.filter { it.isNotBlank() } +
            (spec.toolbars + spec.actionWindows + spec.dataSyncServices).map { it.service } +
            spec.dataEncryptors + spec.callbackExtensions + spec.httpModules.map { it.substringBeforeLast('.') }
        // Class.forName with initialize set to false only checks that each class can be found,
        // without running its static initializers.
        classes.forEach { Class.forName(it, false, javaClass.classLoader) }
        assertTrue(spec.actions.all { it.keywords.isNotEmpty() })
    }

    @Test
    fun `actions of a commandline plugin are compiled into handler classes`() {
        val dir = Files.createTempDirectory("cmd").toFile()
        // The {entry} placeholders in the handler, updater and theme service all refer to the
        // entry script.
        val spec = Jackson.yamlMapper.readValue(
            "id: test.cmd\nversion: '1.0'\ncustomize-loader: commandline\nentry: run.sh\nactions:\n  - handler: ./{entry}\n    keywords: [cmd]\n" +
                "placeholder-updaters:\n  - updater: ./{entry}\nthemes:\n  - service: ./{entry}\n",
            PluginSpecification::class.java
        )
        val loader = MyClassLoader("test.cmd")
        // After conversion, each script reference in the spec names a generated class that the
        // given loader can instantiate.
        PluginConverter.convertPlugin(dir, File(dir, "run.sh"), spec, loader)
        // The generated handler name is the plugin id, AutoGenerateActionHandler, and $ followed
        // by the action's index.
        assertEquals("test.cmd.AutoGenerateActionHandler\$0", spec.actions[0].handler)
        // initClass creates each instance through the loader the generated classes belong to.
        assertTrue(initClass<Any>(spec.actions[0].handler, loader) is ActionKeywordHandler)
        assertTrue(initClass<Any>(spec.placeholderUpdaters[0].updater, loader) is ActionPlaceholderUpdater)
        assertTrue(initClass<Any>(spec.themes[0].service, loader) is ThemeProvider)
    }
}
