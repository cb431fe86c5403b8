/*
 * Describes a keyword tab with its plugin, pin name, scene, logo and optional toolbar. Identity is
 * the derived pin id alone, so copies made by unpin or newPin behave predictably in sets and maps.
 * unpin keeps the id; newPin makes a distinct one.
 */
package top.myrest.myflow.component

import com.fasterxml.jackson.annotation.JsonIgnore
import top.myrest.myflow.enumeration.ActionKeywordScene

/**
 * A keyword shown as a tab (or in a separate window), identified by [pinId].
 */
class ActionKeywordPin(
    val pluginId: String,
    val pinName: String,
    val keyword: String,
    val nameBundleId: String,
    val scene: ActionKeywordScene,
    val actionHandlerName: String?,
    val pin: Boolean,
    val initSelect: Boolean,
    val logo: Any?,
    @JsonIgnore val toolbar: ActionKeywordToolbar?,
    val placeholderBundleId: String,
) {

    /**
     * For example "top.myrest.myflow.builtin.main".
     */
    val pinId: String
        get() = "$pluginId.$pinName"

    /**
     * The same keyword, marked as not pinned.
     */
    fun unpin(): ActionKeywordPin = copy(pin = false)

    /**
     * The same keyword under the pin name with [suffix] appended, so it gets its own pin id.
     */
    fun newPin(suffix: String): ActionKeywordPin = copy(pinName = pinName + suffix)

    /**
     * Resolves the logo through the plugin id and handler name and keeps only the first element of
     * the returned pair.
     */
    fun resolveLogo(): Any? = Composes.resolveLogo(pluginId, actionHandlerName, logo).first

    /**
     * Every field except pinName and pin is carried over unchanged, the toolbar instance included.
     */
    private fun copy(pinName: String = this.pinName, pin: Boolean = this.pin) = ActionKeywordPin(
        pluginId, pinName, keyword, nameBundleId, scene, actionHandlerName, pin, initSelect, logo, toolbar, placeholderBundleId
    )

    /**
     * Equality ignores everything but pinId, so unpin() returns a pin equal to the original and a
     * set keeps only one of them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActionKeywordPin) return false
        return pinId == other.pinId
    }

    override fun hashCode(): Int = pinId.hashCode()

    /**
     * Shows only the fields that identify the tab and its state; logo and toolbar are left out.
     */
    override fun toString(): String = "ActionKeywordPin(pinId='$pinId', keyword='$keyword', scene=$scene, pin=$pin)"
}
