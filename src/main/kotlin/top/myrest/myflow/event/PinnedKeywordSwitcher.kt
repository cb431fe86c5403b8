/*
 * Maps hotkeys to pinned keywords of the action window. Alt and the platform main key are first
 * removed from event.hotkey.duplicate(), and the remaining keys decide the action. Main key plus
 * one digit selects a pin by position and shows or focuses the window. Alt plus Left or Right
 * inside the app cycles the active pin with wrap-around.
 */
package top.myrest.myflow.event

import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.KeyCode
import top.myrest.myflow.util.Platforms
import top.myrest.myflow.util.activeActionWindow

object PinnedKeywordSwitcher : BaseEventListener<HotkeyEvent>(HotkeyEvent::class.java) {
    private val log = LoggerFactory.getLogger(PinnedKeywordSwitcher::class.java)

    private val mainKey = when {
        Platforms.currPlatform.isMac() -> KeyCode.VC_META.alias
        else -> KeyCode.VC_CONTROL.alias
    }

    override fun onEvent(detail: EventExtraDetail, event: HotkeyEvent) {
        if (!UserInfos.isActivated()) {
            log.info("your license is expired")
            return
        }
        val hotkey = event.hotkey.duplicate()
        val containsAltKey = hotkey.removeKey(KeyCode.VC_ALT.alias)
        // removeKey(mainKey) runs before the && check, so the main key is stripped from keys
        // whether or not it counts. It counts only with Alt held or inside the app, so main key+3
        // outside the app does nothing, but main key+Alt+3 does.
        val withMainKey = hotkey.removeKey(mainKey) && (containsAltKey || event.inApp)
        val keys = hotkey.getAllKeys()

        when {
            withMainKey && keys.size == 1 -> {
                val keyCode = keys.first()
                val index = when {
                    keyCode == KeyCode.VC_0.alias -> 0
                    keyCode == KeyCode.VC_1.alias -> 1
                    keyCode == KeyCode.VC_2.alias -> 2
                    keyCode == KeyCode.VC_3.alias -> 3
                    keyCode == KeyCode.VC_4.alias -> 4
                    keyCode == KeyCode.VC_5.alias -> 5
                    keyCode == KeyCode.VC_6.alias -> 6
                    keyCode == KeyCode.VC_7.alias -> 7
                    keyCode == KeyCode.VC_8.alias -> 8
                    keyCode == KeyCode.VC_9.alias -> 9
                    else -> -1
                }
                if (index > -1) {
                    val pins = Composes.actionWindowProvider?.getPinnedKeywords(true) ?: emptyList()
                    // Digit 0 picks the first pin. An index past the end falls back to the last
                    // pin, so main key+7 with three pins selects the third. With no pins,
                    // Composes.mainPin is used.
                    val pin = pins.getOrNull(index) ?: pins.lastOrNull() ?: Composes.mainPin
                    Composes.actionWindowProvider?.pinActionKeyword(pin)
                    Composes.actionWindowProvider?.setAction(pin, "", false)

                    if (AppInfo.actionWindow.isVisible) {
                        activeActionWindow()
                        return
                    }
                    AppInfo.actionWindow.showWindow()
                }
            }

            // This branch is reached only when the first branch did not match. So main
            // key+Alt+Left inside the app ends in the first branch with index -1 and does nothing.
            containsAltKey && keys.size == 1 && event.inApp -> {

                val step = when (keys.first()) {
                    KeyCode.VC_LEFT.alias -> -1
                    KeyCode.VC_RIGHT.alias -> 1
                    else -> 0
                }
                if (step != 0) {
                    val pins = Composes.actionWindowProvider?.getPinnedKeywords(true)
                    if (pins.isNullOrEmpty()) {
                        return
                    }
                    val activePin = Composes.actionWindowProvider?.getActiveKeywordPin(true)
                    val index = pins.indexOfFirst { it == activePin }
                    // Adding pins.size keeps the value non-negative. With four pins and the first
                    // active, Left gives (0-1+4)%4 = 3, the last pin. If the active pin is not in
                    // the list (index -1), Right gives 0.
                    val newIndex = (index + step + pins.size) % pins.size
                    if (newIndex != index) {
                        Composes.actionWindowProvider?.pinActionKeyword(pins[newIndex])
                    }
                }
            }
        }
    }


}
