/*
 * Extension properties on ActionKeywordPin for the QR code plugin: a keyword pair built from the
 * plugin id and the pin name, the action text while the pin is active, and an integer kept for
 * each pin.
 */
package top.myrest.myflow.qrcode

import java.util.concurrent.ConcurrentHashMap
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes

/**
 * The action keyword of a pin as the QR code toolbars name it: the plugin is the category and the
 * pin name the action.
 */
internal class PinActionKeyword(val categoryId: String, val actionId: String)

internal val ActionKeywordPin.actionKeyword: PinActionKeyword
    get() = PinActionKeyword(pluginId, pinName)

/**
 * The action text shown under the pin, null while another pin is active.
 */
internal val ActionKeywordPin.cacheInfo: String?
    get() = Composes.actionWindowProvider?.takeIf { it.getActiveKeywordPin() == this }?.action

/**
 * Keyed by pin id and shared across threads; nothing in this file removes an entry.
 */
private val spans = ConcurrentHashMap<String, Int>()

/**
 * A counter kept per pin id, starting at 0.
 */
internal var ActionKeywordPin.span: Int
    get() = spans[pinId] ?: 0
    set(value) {
        spans[pinId] = value
    }
