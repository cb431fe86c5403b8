/*
 * Covers hotkey naming and the licence gate. Hotkey names a combination by its key aliases sorted,
 * so press order does not matter. SingleHotkey adds a click count, and duplicate() snapshots that
 * count. The last test binds both kinds, feeds native key events with no user signed in, and
 * checks that neither the handler nor any HotkeyEvent listener is reached.
 */
package top.myrest.myflow.event

import com.github.kwhat.jnativehook.NativeInputEvent
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import top.myrest.myflow.AppInfo
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.enumeration.KeyCode

class HotkeyTriggerTest {

    @Test
    fun `a combination is named by its sorted key aliases, whatever the press order`() {
        val hotkey = Hotkey(listOf("K", "Ctrl", "Alt"))
        // K, Ctrl and Alt sort to Alt, Ctrl, K.
        assertEquals("Alt+Ctrl+K", hotkey.toString())
        assertEquals(Hotkey(listOf("Ctrl", "K", "Alt")), hotkey)
        assertNotEquals(Hotkey(listOf("Ctrl", "K")), hotkey)

        // native key codes are named by their KeyCode alias, unknown codes as undefined
        val typed = Hotkey()
        typed.addKey(NativeKeyEvent.VC_CONTROL)
        typed.addKey(NativeKeyEvent.VC_K)
        assertEquals("Ctrl+K", typed.toString())
        // removeKey answers true because K was present.
        assertTrue(typed.removeKey(NativeKeyEvent.VC_K))
        assertEquals("Ctrl", typed.toString())
        // A code with no KeyCode entry, such as -12345, is named by VC_UNDEFINED's alias.
        assertEquals(setOf(KeyCode.VC_UNDEFINED.alias), Hotkey().apply { addKey(-12345) }.getAllKeys())
    }

    @Test
    fun `a released key is named with its click count`() {
        val single = SingleHotkey(KeyCode.VC_UNDEFINED)
        single.addKey(NativeKeyEvent.VC_CONTROL)
        // Adding the key gives a count of 1; two plusClickCount calls bring it to 3.
        assertEquals("Ctrl*1", single.toString())
        single.plusClickCount()
        val copy = single.duplicate()
        single.plusClickCount()
        assertEquals("Ctrl*3", single.toString())
        // the copy handed out in a HotkeyEvent keeps the count it had
        assertEquals("Ctrl*2", copy.toString())
        assertEquals(setOf("Ctrl"), copy.getAllKeys())
    }

    @Test
    fun `a bound hotkey reaches nothing without a licence or trial`() {
        val handler = HotEventTestHandler()
        HotEventTestHandler.register("test.hotkey", "test.HotkeyHandler", handler)
        // Both a combination and a single-key binding point at the handler, so the test covers
        // both paths.
        AppInfo.runtimeProps.hotkeyTriggers = linkedMapOf(
            "Ctrl+K" to ConfigProps.HotkeyPair(true, "test.HotkeyHandler"),
            "K*1" to ConfigProps.HotkeyPair(true, "test.HotkeyHandler"),
        )
        val hotkeyEvents = CopyOnWriteArrayList<HotkeyEvent>()
        val listener = EventBus.addListener(HotkeyEvent::class.java) { _, e -> hotkeyEvents.add(e) }
        HotkeyTrigger.listenKeyEvent()

        // nobody signed in: neither a trial nor a licence is known
        assertNull(UserInfos.userInfoRef.get())
        val ctrl = NativeInputEvent.CTRL_L_MASK
        // Ctrl and K are pressed with the left-Ctrl mask; Ctrl's release carries mask 0 because no
        // modifier is left held.
        EventBus.post(NativeKeyPressedEvent(NativeKeyEvent.VC_CONTROL, ctrl, false))
        EventBus.post(NativeKeyPressedEvent(NativeKeyEvent.VC_K, ctrl, false))
        EventBus.post(NativeKeyReleasedEvent(NativeKeyEvent.VC_K, ctrl, false))
        EventBus.post(NativeKeyReleasedEvent(NativeKeyEvent.VC_CONTROL, 0, false))

        // post delivers on this thread, so everything the key events caused has already run.
        assertTrue(handler.events.isEmpty())
        assertTrue(hotkeyEvents.isEmpty())
        listener.unlisten()
    }
}
