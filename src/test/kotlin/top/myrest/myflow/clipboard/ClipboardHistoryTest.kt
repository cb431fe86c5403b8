package top.myrest.myflow.clipboard

import java.awt.datatransfer.StringSelection
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import org.dizitart.no2.Nitrite
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.component.ActionWindow
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.db.NitriteLuceneService
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ClipboardContentType
import top.myrest.myflow.event.ClipboardChangedEvent
import top.myrest.myflow.event.EventBus

class ClipboardHistoryTest {

    @TempDir
    lateinit var dir: Path

    private fun copy(text: String) {
        EventBus.emit(ClipboardChangedEvent(ClipboardContent(StringSelection(text), ClipboardContentType.TEXT))).get(3, TimeUnit.SECONDS)
        Thread.sleep(20)
    }

    @Test
    fun `copied texts are recorded once and found newest first`() {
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
        copy("   ")

        val results = handler.queryAction(ActionParam("cb", listOf(ActionParam.Arg("note", ActionArgType.STRING)), "note"))
        assertEquals(listOf("clipboard:second note", "clipboard:first note"), results.map { it.actionId })
        assertEquals("second note", results[0].callbacks[0].result)
        MyDb.db.close()
    }
}
