/*
 * Covers the hot event settings page. toConfigMap turns the page's editable rows into trigger maps
 * and keeps one empty row at the end. The maps are written as settings and read back after both
 * settings objects are reset. A render test draws one saved global hotkey row offscreen and checks
 * that its scope text shows. The settings file lives in a temp app dir.
 */
package top.myrest.myflow.event

import androidx.compose.foundation.layout.Row
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import top.myrest.myflow.AppInfo
import top.myrest.myflow.baseimpl.theme.LightTheme
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.config.ConfigProps.HotkeyPair
import top.myrest.myflow.enumeration.CornerType
import top.myrest.myflow.enumeration.MouseButton

class HotEventSettingsTest {

    @TempDir
    lateinit var dir: Path

    @Test
    fun `rows edited on the page are saved as trigger maps and read back`() {
        AppInfo.appDir = dir.toString()
        ConfigProps.load()

        // the rows as the page keeps them, turned into maps with the page's own key and value mappers
        val cron = mutableStateListOf<Pair<String, String>?>(
            "0 0 * * * *" to "a.Handler", "* * * * * *" to "", "0 30 * * * *" to "c.Handler", "0 0 * * * *" to "b.Handler",
        )
        // The four cron rows become two entries. The row without a handler is dropped, and the
        // second "0 0 * * * *" row replaces the first one's handler.
        AppInfo.runtimeProps.cronTriggers = cron.toConfigMap({ it.first }, { it.second })
        // an empty row is added for the next entry, but only one
        assertNull(cron.last())
        // This list already ends with an empty row, so none is added and its size stays 2.
        val hotkeys = mutableStateListOf<Pair<String, HotkeyPair>?>("Ctrl+Space" to HotkeyPair(true, "a.Handler"), null)
        AppInfo.runtimeProps.hotkeyTriggers = hotkeys.toConfigMap({ it.first }, { it.second })
        assertEquals(2, hotkeys.size)
        // RIGHT_TOP has an empty handler and is left out of the map.
        val corners = mutableStateListOf<Pair<CornerType, String>?>(CornerType.LEFT_TOP to "a.Handler", CornerType.RIGHT_TOP to "")
        AppInfo.runtimeProps.cornerTriggers = corners.toConfigMap({ it.first }, { it.second })
        val mouse = mutableStateListOf<Pair<MouseButton, String>?>(MouseButton.MIDDLE to "b.Handler")
        AppInfo.runtimeProps.mouseLongClickTriggers = mouse.toConfigMap({ it.first }, { it.second })

        // saved on exit, read on the next start
        AppInfo.configProps = AppInfo.runtimeProps
        ConfigProps.write()
        // Both settings objects are replaced with fresh ones, so the values below can only come
        // from the file just written.
        AppInfo.configProps = ConfigProps()
        AppInfo.runtimeProps = ConfigProps()
        ConfigProps.load()

        val props = AppInfo.runtimeProps
        // a row without a handler is left out; a repeated key keeps its first place with the later handler
        assertEquals(listOf("0 0 * * * *" to "b.Handler", "0 30 * * * *" to "c.Handler"), props.cronTriggers.toList())
        assertEquals(mapOf("Ctrl+Space" to HotkeyPair(true, "a.Handler")), props.hotkeyTriggers)
        assertEquals(mapOf(CornerType.LEFT_TOP to "a.Handler"), props.cornerTriggers)
        assertEquals(mapOf(MouseButton.MIDDLE to "b.Handler"), props.mouseLongClickTriggers)
    }

    @Test
    fun `a saved global hotkey row shows its scope`() {
        val rows = mutableStateListOf<Pair<String, HotkeyPair>?>("Ctrl+Space" to HotkeyPair(true, "a.Handler"))
        // The row is drawn offscreen in a 300×30 scene under the light theme; no window is needed.
        val scene = ImageComposeScene(300, 30) {
            // Row 0 is passed with its index, as the page passes each row.
            MaterialTheme(LightTheme().provideTheme()) { Row { HotEventSettingsContent.hotkeyFields(rows, 0, rows[0]) } }
        }
        val pixels = scene.render().toComposeImageBitmap().toPixelMap()
        // Closing the scene frees it once the pixels are copied.
        scene.close()
        // the scope's text is drawn left of the combo's arrow
        assertTrue((4 until 30).any { x -> (4 until 22).any { y -> pixels[x, y].luminance() < 0.3f } })
    }
}
