/*
 * Operating-system kind with predicates; isUnixLike is true for MACOS and LINUX and false only for
 * WINDOWS.
 */
package top.myrest.myflow.enumeration

enum class PlatformType {
    WINDOWS,
    MACOS,
    LINUX;

    fun isWin(): Boolean {
        return this == WINDOWS
    }

    fun isMac(): Boolean {
        return this == MACOS
    }

    fun isLinux(): Boolean {
        return this == LINUX
    }

    fun isUnixLike(): Boolean {
        return this == MACOS || this == LINUX
    }
}
