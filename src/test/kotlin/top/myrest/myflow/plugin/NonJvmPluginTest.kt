/*
 * Builds a temp plugin folder holding a stub store plugin, a python plugin, and shell plugins: one
 * in an external folder and one disabled up front. All of them are loaded once with
 * PluginLoader.loadPlugins. The tests then query plugins through Actions.getHandlers and drive the
 * settings actions stop, run, mark stopped, disable and uninstall. The python script appends each
 * request's method and callback name to py.log, so tests can check which lifecycle calls reached
 * it and in what order. The tests share the loaded registry and AppInfo.runtimeProps, and the
 * stop/run test leaves test.py running with its action enabled again.
 */
package top.myrest.myflow.plugin

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import cn.hutool.core.io.FileUtil
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import top.myrest.myflow.AppInfo
import top.myrest.myflow.MyFlowApp
import top.myrest.myflow.SettingKeysImpl
import top.myrest.myflow.baseimpl.ApisImpl
import top.myrest.myflow.baseimpl.Replacement
import top.myrest.myflow.baseimpl.action.ActionHandlerDispatcher
import top.myrest.myflow.baseimpl.action.ActionResultExecutor
import top.myrest.myflow.baseimpl.action.FuncPageScopeImpl
import top.myrest.myflow.baseimpl.event.AppEventConfigure
import top.myrest.myflow.baseimpl.event.NativeConfigure
import top.myrest.myflow.baseimpl.replacement
import top.myrest.myflow.baseimpl.setting.SettingKeys
import top.myrest.myflow.baseimpl.setting.SettingsPage
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.Actions
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.PluginState

/**
 * Plugins answered by a script through the json-rpc bridge, loaded as at start-up, and the
 * buttons of their settings page.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NonJvmPluginTest {

    /**
     * One temp folder holds the app dir, the python log and the external plugin, and it is deleted
     * after all tests.
     */
    private val work = Files.createTempDirectory("plugins").toFile()

    /** Every request the python plugin gets, one line each. */
    private val pyLog = File(work, "py.log")

    private val externalDir = File(work, "external")

    /**
     * Writes a commandline-loader spec whose single action runs main.sh through sh for the given
     * keyword. The script prints a JSON array with one result titled with the given text.
     */
    private fun shPlugin(dir: File, id: String, keyword: String, title: String) {
        dir.mkdirs()
        File(dir, "plugin-spec.yml").writeText(
            "id: $id\nversion: '1.0'\nentry: ./main.sh\ncustomize-loader: commandline\nactions:\n  - handler: sh {entry}\n    keywords: [$keyword]\n"
        )
        File(dir, "main.sh").writeText("printf '[{\"title\":[{\"value\":\"$title\"}]}]'\n")
    }

    @BeforeAll
    fun loadPlugins() {
        // The app dir is pointed into the temp folder before any plugin folder is written.
        AppInfo.appDir = File(work, "app").path
        // Copies the store stub into a folder named by id and version. The false argument is
        // hutool's overwrite flag.
        FileUtil.copyContent(File("stubs/store/uptime"), File(PluginLoader.pluginDir, "example.store.uptime.1.0.0"), false)
        val py = File(PluginLoader.pluginDir, "test.py.1.0").apply { mkdirs() }
        // cycle-listener points at the same script as the handler, so both lifecycle events and
        // queries reach main.py.
        File(py, "plugin-spec.yml").writeText(
            "id: test.py\nversion: '1.0'\nentry: main.py\ncustomize-loader: python\ncycle-listener: ./{entry}\n" +
                "actions:\n  - handler: ./{entry}\n    keywords: [py]\n"
        )
        // The script reads a base64-encoded JSON request from its first argument and logs the
        // method and any actionCallback. For QUERY_ACTION it prints one result that echoes the
        // args joined by spaces, with the request language as subtitle and an Echo callback.
        File(py, "main.py").writeText(
            """
            import base64, json, sys
            req = json.loads(base64.b64decode(sys.argv[1]))
            body = req['body'] or {}
            with open(${"'" + pyLog.absolutePath + "'"}, 'a') as log:
                log.write(req['method'] + ' ' + str(body.get('actionCallback', '')) + '\n')
            if req['method'] == 'QUERY_ACTION':
                words = ' '.join(a['value'] for a in body['args'])
                print(json.dumps([{'title': [{'value': 'python got ' + words}], 'subtitle': req['language'],
                                   'callbacks': [{'label': 'Echo', 'actionCallback': 'echo'}]}]))
            """.trimIndent()
        )
        shPlugin(File(PluginLoader.pluginDir, "test.gone.1.0"), "test.gone", "gone", "still here")
        shPlugin(externalDir, "test.external", "ext", "from outside")
        shPlugin(File(PluginLoader.pluginDir, "test.off.1.0"), "test.off", "off", "woke up")
        // Listed as disabled before loading, so this plugin is registered but not started.
        AppInfo.runtimeProps.disabledPluginIds.add("test.off")
        // The external folder is registered by absolute path, so the loader also picks up plugins
        // outside the plugin folder.
        AppInfo.runtimeProps.externalPluginPaths.add(externalDir.absolutePath)

        PluginLoader.loadPlugins()
    }

    @AfterAll
    fun clean() {
        FileUtil.del(work)
    }

    private fun query(keyword: String, vararg args: String) = Actions.getHandlers(keyword).single().handler
        .queryAction(ActionParam(keyword, args.map { ActionParam.Arg(it, ActionArgType.STRING) }))

    @Test
    fun `a commandline plugin answers its keyword with what its script printed`() {
        assertEquals(PluginState.RUNNING, Plugins.getInfo("example.store.uptime")?.state)
        assertEquals("example.store.uptime", Actions.getHandlers("uptime").single().pluginId)
        val result = query("uptime").single()
        assertTrue(result.title.single().value.contains("load average"), result.title.single().value)
        assertEquals("uptime", result.subtitle)
        assertEquals(ActionMethod.COPY_RESULT, result.callbacks.single().actionMethod)
    }

    @Test
    fun `a python plugin's reply becomes results and its callback goes back to it`() {
        val result = query("py", "hello", "there").single()
        assertEquals("python got hello there", result.title.single().value)
        // The subtitle echoes the request's language field, which carries the app's current
        // language.
        assertEquals(AppInfo.runtimeProps.language.name, result.subtitle)
        // Invoking the callback sends an ACTION_CALLBACK request back to the script, which logs
        // the callback name "echo".
        result.callbacks.single().actionCallback!!.invoke(result.result)
        val log = pyLog.readLines()
        // the cycle listener was told about the load before the keyword was asked
        assertEquals(listOf("BEFORE_PLUGIN_LOAD ", "AFTER_PLUGIN_LOADED "), log.take(2))
        assertTrue("ACTION_CALLBACK echo" in log, log.toString())
    }

    @Test
    fun `an external plugin folder loads, and uninstalling it leaves its files`() {
        assertEquals("from outside", query("ext").single().title.single().value)
        PluginLoader.uninstallPlugin(Plugins.getInfo("test.external")!!.path, true)
        assertNull(Plugins.getInfo("test.external"))
        assertTrue(Actions.getHandlers("ext").isEmpty())
        assertTrue(AppInfo.runtimeProps.externalPluginPaths.isEmpty())
        assertTrue(File(externalDir, "plugin-spec.yml").exists())
    }

    @Test
    fun `stop takes the plugin's keyword away and run gives back the ticked ones`() {
        // Stop both removes the keyword and sends ON_PLUGIN_STOP to the cycle listener.
        PluginStateSettingStop(Plugins.getInfo("test.py")!!).invoke()
        assertEquals(PluginState.STOPPED, Plugins.getInfo("test.py")?.state)
        assertTrue(Actions.getHandlers("py").isEmpty())

        // Run updates this Compose state as well as the registry, so a page showing the state
        // follows it.
        val state = mutableStateOf(PluginState.STOPPED)
        PluginStateSettingRun(Plugins.getInfo("test.py")!!, state).invoke()
        assertEquals(PluginState.RUNNING, Plugins.getInfo("test.py")?.state)
        assertEquals(PluginState.RUNNING, state.value)
        assertEquals("test.py", Actions.getHandlers("py").single().pluginId)
        assertTrue(pyLog.readLines().containsAll(listOf("ON_PLUGIN_STOP ", "ON_PLUGIN_RUN ")))

        // an action unticked on the page stays off through stop and run
        val handler = Plugins.getInfo("test.py")!!.specification.actions.single().handler
        // The stored disabled list and the live registry are both updated. The run below then
        // brings back only actions that are not in the list.
        AppInfo.runtimeProps.disabledActionHandlers.add(handler)
        Plugins.disableActionHandler(handler)
        PluginStateSettingStop(Plugins.getInfo("test.py")!!).invoke()
        PluginStateSettingRun(Plugins.getInfo("test.py")!!, state).invoke()
        assertTrue(Actions.getHandlers("py").isEmpty())
        // Restored so the py keyword answers again for any later test.
        AppInfo.runtimeProps.disabledActionHandlers.remove(handler)
        Plugins.enableActionHandler(handler, true)
    }

    @Test
    fun `a plugin disabled at start-up answers its keyword after enable and run`() {
        val state = mutableStateOf(PluginState.DISABLED)
        PluginStateSettingMarkStopped(Plugins.getInfo("test.off")!!, state).invoke()
        PluginStateSettingRun(Plugins.getInfo("test.off")!!, state).invoke()
        assertEquals("woke up", query("off").single().title.single().value)
    }

    @Test
    fun `disable is remembered and uninstall deletes the plugin folder, the settings page follows`() {
        // the settings page with its plugin entries, as the settings keyword opens it
        val menus = CopyOnWriteArrayList<List<String>>()
        val keys = object : SettingKeys() {
            // Keys are filtered to registered plugins, so only plugin entries are recorded.
            override fun getSettingKeys() = SettingKeysImpl().getSettingKeys().filter { Plugins.getInfo(it.id) != null }.also { menus += it.map { k -> k.id } }
        }
        // The app-wide replacement is set with this recording key source, which the settings page
        // then reads its keys through.
        replacement = Replacement(ActionHandlerDispatcher(), ActionResultExecutor(), AppEventConfigure(), NativeConfigure(), keys, MyFlowApp(), ApisImpl())
        val page = ImageComposeScene(800, 400) { FuncPageScopeImpl(Composes.mainPin, null).SettingsPage() }
        // Renders up to 100 times, 100 ms apart, until count lists are recorded. The assertion
        // fails if that never happens.
        fun awaitMenu(count: Int) {
            for (i in 1..100) {
                if (menus.size >= count) break
                Thread.sleep(100)
                page.render()
            }
            assertEquals(count, menus.size)
        }
        // The first render records the first list, which still contains test.gone.
        page.render()
        val info = Plugins.getInfo("test.gone")!!
        assertEquals("still here", query("gone").single().title.single().value)
        PluginStateSettingDisable(info).invoke()
        assertEquals(PluginState.DISABLED, Plugins.getInfo("test.gone")?.state)
        assertTrue("test.gone" in AppInfo.runtimeProps.disabledPluginIds)
        assertTrue(Actions.getHandlers("gone").isEmpty())
        // Disabling makes the page read its keys again, so a second list appears.
        awaitMenu(2)

        PluginStateSettingUninstall(Plugins.getInfo("test.gone")!!).invoke()
        assertNull(Plugins.getInfo("test.gone"))
        assertTrue(!File(info.path).exists())
        awaitMenu(3)
        // The list taken after disable still holds test.gone, and the list taken after uninstall
        // does not.
        assertTrue("test.gone" in menus[1] && "test.gone" !in menus[2])
        page.close()
    }
}
