/*
 * Round-trips the settings through config.yml. ConfigProps.load reads from AppInfo.appDir into
 * both AppInfo.configProps and AppInfo.runtimeProps. The test sets every kind of field on the
 * running props, writes them the way the shutdown hook does, resets both objects and loads again.
 * Each field must come back equal in both objects, and the two must be separate instances, so
 * changes made while running do not reach the saved copy.
 */
package top.myrest.myflow.config

import java.io.File
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.CornerType
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.enumeration.MouseButton

class ConfigPropsTest {

    @TempDir
    lateinit var dir: Path

    @Test
    fun `settings written on exit are read back on the next start`() {
        // Points the app at the JUnit temporary directory, which has no config.yml yet.
        AppInfo.appDir = dir.toString()

        // no settings file yet: the defaults are used
        ConfigProps.load()
        assertEquals(500, AppInfo.configProps.mouseLongClickMinDuration)
        // Even without a file, the running props carry the build's version.
        assertEquals(AppInfo.versionProps.version, AppInfo.runtimeProps.appVersion)

        // Sets lists, sets, maps keyed by strings and by enums, nested value types and the
        // free-form param map, so each of these must survive YAML.
        AppInfo.runtimeProps.apply {
            language = LanguageType.ZH_CN
            theme = "theme.json"
            proxy = "127.0.0.1:8118"
            httpPort = 23456
            autoUpdate = false
            enabledMainToolbar = listOf("a.Toolbar", "b.Toolbar")
            disabledPluginIds.add("some.plugin")
            disabledActionHandlers.add("some.Handler")
            externalPluginPaths.add("/plugins/dev")
            userKeywords["some.Handler"] = listOf("sh", "shell")
            cronTriggers = linkedMapOf("0 0 * * * *" to "some.Handler")
            hotkeyTriggers = linkedMapOf("Ctrl+Space" to ConfigProps.HotkeyPair(true, "some.Handler"))
            cornerTriggers = linkedMapOf(CornerType.LEFT_TOP to "some.Handler")
            mouseLongClickTriggers = linkedMapOf(MouseButton.MIDDLE to "other.Handler")
            encryptAlgorithm = ConfigProps.EncryptAlgorithm("some.plugin", "aes")
            lastSyncFromAt = 1_700_000_000_000
            // setParam and direct paramMap writes land in the same map and are read back through
            // getParam.
            setParam("shell", "/bin/zsh")
            paramMap["separate"] = mutableListOf("x", "y")
            paramMap["always"] = true
        }

        // what the shutdown hook does
        AppInfo.configProps = AppInfo.runtimeProps
        ConfigProps.write()
        // The file is written into the app directory as config.yml.
        assertTrue(File(dir.toFile(), "config.yml").isFile)

        // Both objects are replaced with defaults, so the values checked below can come only from
        // the file.
        AppInfo.configProps = ConfigProps()
        AppInfo.runtimeProps = ConfigProps()
        ConfigProps.load()

        for (props in listOf(AppInfo.configProps, AppInfo.runtimeProps)) {
            assertEquals(LanguageType.ZH_CN, props.language)
            assertEquals("theme.json", props.theme)
            assertEquals("127.0.0.1:8118", props.proxy)
            assertEquals(23456, props.httpPort)
            assertEquals(false, props.autoUpdate)
            assertEquals(listOf("a.Toolbar", "b.Toolbar"), props.enabledMainToolbar)
            assertEquals(setOf("some.plugin"), props.disabledPluginIds)
            assertEquals(setOf("some.Handler"), props.disabledActionHandlers)
            assertEquals(listOf("/plugins/dev"), props.externalPluginPaths)
            assertEquals(mapOf("some.Handler" to listOf("sh", "shell")), props.userKeywords)
            assertEquals(mapOf("0 0 * * * *" to "some.Handler"), props.cronTriggers)
            assertEquals(mapOf("Ctrl+Space" to ConfigProps.HotkeyPair(true, "some.Handler")), props.hotkeyTriggers)
            assertEquals(mapOf(CornerType.LEFT_TOP to "some.Handler"), props.cornerTriggers)
            assertEquals(mapOf(MouseButton.MIDDLE to "other.Handler"), props.mouseLongClickTriggers)
            assertEquals(ConfigProps.EncryptAlgorithm("some.plugin", "aes"), props.encryptAlgorithm)
            assertEquals(1_700_000_000_000, props.lastSyncFromAt)
            // getParam returns the stored value rather than the default; the missing key falls
            // back to its default, none.
            assertEquals("/bin/zsh", props.getParam("shell", "/bin/bash"))
            assertEquals(listOf("x", "y"), props.getParam("separate", mutableListOf<String>()))
            assertEquals(true, props.getParam("always", false))
            assertEquals("none", props.getParam("missing", "none"))
        }

        // the running settings are a copy: changing them leaves the saved ones alone until exit
        assertNotSame(AppInfo.configProps, AppInfo.runtimeProps)
        AppInfo.runtimeProps.disabledPluginIds.add("other.plugin")
        // A plugin id added while running leaves the saved set unchanged.
        assertEquals(setOf("some.plugin"), AppInfo.configProps.disabledPluginIds)
    }
}
