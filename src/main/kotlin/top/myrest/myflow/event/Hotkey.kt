/*
 * Holds key aliases in a concurrent set, so adding and removing while another thread reads does
 * not throw. Every read (keys, equals, hashCode, toString) works on a copy. Key codes become
 * aliases through KeyCode, and unknown codes become VC_UNDEFINED's alias. Equality looks only at
 * the key set, so a SingleHotkey equals another with the same key whatever their click counts.
 */
package top.myrest.myflow.event

import java.util.concurrent.ConcurrentHashMap
import top.myrest.myflow.enumeration.KeyCode

/**
 * A combination of keys, named by their [KeyCode] aliases. Its string form is the sorted aliases
 * joined by "+", for example "alt+ctrl+1".
 */
open class Hotkey(keys: Collection<String> = emptyList()) {

    private val keySet: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { addAll(keys) }

    val keys: Set<String>
        get() = getAllKeys()

    open fun addKey(alias: String): Boolean = keySet.add(alias)

    fun addKey(keyCode: Int): Boolean = addKey(aliasOf(keyCode))

    open fun removeKey(alias: String): Boolean = keySet.remove(alias)

    fun removeKey(keyCode: Int): Boolean = removeKey(aliasOf(keyCode))

    fun removeKey(keyCode: KeyCode): Boolean = removeKey(keyCode.alias)

    open fun getAllKeys(): Set<String> = keySet.toSet()

    open fun duplicate(): Hotkey = Hotkey(getAllKeys())

    override fun equals(other: Any?): Boolean = other is Hotkey && getAllKeys() == other.getAllKeys()

    override fun hashCode(): Int = getAllKeys().hashCode()

    /**
     * Plain string sort puts digits before letters: keys "b", "a" and "1" give "1+a+b".
     */
    override fun toString(): String = getAllKeys().sorted().joinToString("+")

    /**
     * A code without a [KeyCode] counts as [KeyCode.VC_UNDEFINED].
     */
    private fun aliasOf(keyCode: Int): String = (KeyCode.values().firstOrNull { it.keyCode == keyCode } ?: KeyCode.VC_UNDEFINED).alias
}
