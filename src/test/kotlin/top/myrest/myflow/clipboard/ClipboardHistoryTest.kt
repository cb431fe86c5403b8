/*
 * Exercises clipboard history end to end. A Nitrite database with Lucene text indexing is opened
 * in a JUnit temporary directory and set as MyDb.db. Clipboard changes are then emitted on the
 * EventBus for the ClipboardActionHandler's listener to record. A query returns the recorded texts
 * newest first, and the history page is rendered in an off-screen Compose scene, where the hover
 * menu is found by its secondary-coloured pixels.
 */
package top.myrest.myflow.clipboard

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.pointer.PointerEventType
import java.awt.datatransfer.StringSelection
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.dizitart.no2.Nitrite
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.baseimpl.action.FuncPageScopeImpl
import top.myrest.myflow.baseimpl.theme.LightTheme
import top.myrest.myflow.component.ActionWindow
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.MyMaterialTheme
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.db.NitriteLuceneService
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionKeywordScene
import top.myrest.myflow.enumeration.ClipboardContentType
import top.myrest.myflow.event.ClipboardChangedEvent
import top.myrest.myflow.event.EventBus

class ClipboardHistoryTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Waits up to 3 seconds for the listeners to take the event, then sleeps 20 ms before the next
     * copy.
     */
    private fun copy(text: String) {
        EventBus.emit(ClipboardChangedEvent(ClipboardContent(StringSelection(text), ClipboardContentType.TEXT))).get(3, TimeUnit.SECONDS)
        Thread.sleep(20)
    }

    @Test
    fun `copied texts are recorded once, found newest first and listed on the history page`() {
        MyDb.db = Nitrite.builder()
            .textIndexingService(NitriteLuceneService(dir.toString()))
            .filePath(dir.resolve("my.db").toString())
            .openOrCreate()
        // result titles are fitted to the launcher width
        SwingUtilities.invokeAndWait { AppInfo.actionWindow = ActionWindow(800, 0) }
        // the handler registers the listener that records the clipboard
        val handler = ClipboardActionHandler()

        copy("first note")
        copy("second note")
        // the same content again is not a new entry
        copy("second note")
        // A blank copy does not show up among the query results below.
        copy("   ")

        // The query holds one string argument, note, so both texts match, with the later copy
        // first.
        val results = handler.queryAction(ActionParam("cb", listOf(ActionParam.Arg("note", ActionArgType.STRING)), "note"))
        assertEquals(listOf("clipboard:second note", "clipboard:first note"), results.map { it.actionId })
        // The first callback's result is the copied text itself.
        assertEquals("second note", results[0].callbacks[0].result)

        // the history page: the copy and remove buttons show on the record under the pointer only
        AppInfo.themeColors = LightTheme().provideTheme()
        val page = getClipboardFuncPageResult()
        // the page's pin carries its toolbar, whose type filters the query reads
        val pin = ActionKeywordPin("", page.pinName, "", page.nameBundleId, ActionKeywordScene.FUNC_PAGE, null, true, true, null, page.toolbar, "")
        val scene = ImageComposeScene(600, 200) { MyMaterialTheme { page.content(FuncPageScopeImpl(pin, null)) } }
        fun menuRows(): List<Int> {
            // Renders a frame and returns every row that has at least one pixel in the theme's
            // secondary colour; this is how the menu buttons are located.
            val pixels = scene.render().toComposeImageBitmap().toPixelMap()
            return (0 until 200).filter { y -> (0 until 600).any { x -> pixels[x, y] == AppInfo.themeColors.secondary } }
        }
        // the records come with the page's first query
        scene.render()
        // With no pointer over the page, no record shows its menu.
        assertEquals(emptyList(), menuRows())
        // the second record is the second line of h5 text
        scene.sendPointerEvent(PointerEventType.Move, Offset(100f, 40f))
        val rows = menuRows()
        // Every menu row must fall within 28 to 56, the band of the second record.
        assertTrue(rows.isNotEmpty() && rows.all { it in 28..56 }, rows.toString())
        scene.close()
        MyDb.db.close()
    }
}
