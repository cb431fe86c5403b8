/*
 * Kinds of clipboard content. Each predicate is true for exactly one constant, so UNKNOWN fails
 * all three.
 */
package top.myrest.myflow.enumeration

enum class ClipboardContentType {
    TEXT,
    FILE,
    IMAGE,
    UNKNOWN;

    fun isText(): Boolean {
        return this == TEXT
    }

    fun isFile(): Boolean {
        return this == FILE
    }

    fun isImage(): Boolean {
        return this == IMAGE
    }
}
