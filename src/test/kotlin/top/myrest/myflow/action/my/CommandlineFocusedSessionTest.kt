package top.myrest.myflow.action.my

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import top.myrest.myflow.AppInfo
import top.myrest.myflow.actionwindow.MyActionWindowProvider
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.enumeration.ActionKeywordScene

class CommandlineFocusedSessionTest {

    @Test
    fun `a command with more output than a pipe holds shows its lines`() {
        AppInfo.appDir = Files.createTempDirectory("cmd").toString()
        ConfigProps.load()
        val provider = MyActionWindowProvider()
        Composes.actionWindowProvider = provider
        val pin = ActionKeywordPin("test", "cmd", "cmd", "", ActionKeywordScene.PINNED_KEYWORD, null, true, false, null, null, "")
        val result = CommandlineFocusedSession(pin).queryAction("seq 200000").first()
        result.callbacks.single().actionCallback!!(result.result)
        val deadline = System.currentTimeMillis() + 20_000
        while (provider.getActionResults(pin).isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(100)
        }
        assertEquals("focused.lines", provider.getActionResults(pin).single().actionId)
    }
}
