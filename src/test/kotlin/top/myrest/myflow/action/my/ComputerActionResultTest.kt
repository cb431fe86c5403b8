/*
 * Asks the lock and empty-trash handlers for results with an empty param and checks the command
 * each gives for the current platform: Windows and macOS give exactly one result with one
 * callback, and any other platform gives none. It also checks that the scripts the handlers refer
 * to are on the classpath.
 */
package top.myrest.myflow.action.my

import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.platform.EmptyComputerTrashActionHandler
import top.myrest.myflow.action.platform.LockComputerActionHandler
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.PlatformType
import top.myrest.myflow.util.Platforms

/**
 * The computer actions give the command of the platform they run on, and none on Linux.
 */
class ComputerActionResultTest {

    @Test
    fun `lock gives the command of this platform`() {
        val results = LockComputerActionHandler().queryAction(ActionParam.emptyParam)
        when (Platforms.currPlatform) {
            PlatformType.WINDOWS -> {
                val callback = results.single().callbacks.single()
                assertEquals(ActionMethod.COMMANDLINE, callback.actionMethod)
                // The Windows lock is a two-item argument list run as a command line.
                assertEquals(listOf("rundll32.exe", "user32.dll,LockWorkStation"), callback.result)
            }
            PlatformType.MACOS -> {
                val callback = results.single().callbacks.single()
                assertEquals(ActionMethod.PYTHON_SCRIPT, callback.actionMethod)
                // Only the ending of the script path is compared, so the test holds whatever
                // directory comes before it.
                assertTrue((callback.result as List<*>).single().toString().endsWith("/scripts/macos/lock_screen.py"))
            }
            else -> assertTrue(results.isEmpty())
        }
    }

    @Test
    fun `empty trash gives the command of this platform`() {
        val results = EmptyComputerTrashActionHandler().queryAction(ActionParam.emptyParam)
        when (Platforms.currPlatform) {
            // On Windows the callback's result is one command string, not an argument list.
            PlatformType.WINDOWS -> assertEquals("Clear-RecycleBin -Force", results.single().callbacks.single().result)
            PlatformType.MACOS -> assertEquals(
                listOf("osascript", "-e", "tell application \"Finder\" to empty trash"),
                results.single().callbacks.single().result,
            )
            else -> assertTrue(results.isEmpty())
        }
    }

    @Test
    fun `the scripts the actions load are bundled`() {
        // A leading slash resolves from the classpath root; null would mean the script is not
        // among the resources.
        assertNotNull(LockComputerActionHandler::class.java.getResource("/scripts/macos/lock_screen.py"))
        assertNotNull(LockComputerActionHandler::class.java.getResource("/scripts/windows/sleep_display.py"))
    }
}
