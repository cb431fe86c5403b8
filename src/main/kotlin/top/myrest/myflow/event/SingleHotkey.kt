/*
 * Holds exactly one key instead of Hotkey's set. addKey replaces it, and removeKey resets it to
 * VC_UNDEFINED's alias only when the alias matches. The inherited set stays empty. A new key
 * starts at 1 click, so after one plusClickCount the name reads "x*2".
 */
package top.myrest.myflow.event

import top.myrest.myflow.enumeration.KeyCode

/**
 * One key released [clickCount] times in a row. Its string form is the alias and the count, for
 * example "ctrl*2".
 */
class SingleHotkey private constructor(private var key: String, var clickCount: Int) : Hotkey() {

    constructor(keyCode: KeyCode) : this(keyCode.alias, 1)

    fun plusClickCount() {
        clickCount++
    }

    /**
     * Replaces the key.
     */
    override fun addKey(alias: String): Boolean {
        key = alias
        return true
    }

    override fun removeKey(alias: String): Boolean {
        if (key != alias) {
            return false
        }
        key = KeyCode.VC_UNDEFINED.alias
        return true
    }

    override fun getAllKeys(): Set<String> = setOf(key)

    override fun duplicate(): Hotkey = SingleHotkey(key, clickCount)

    override fun toString(): String = "$key*$clickCount"
}
