/*
 * Dispatches native hook registration by current platform: macOS gets its foreground listener,
 * Windows an empty registration, others nothing.
 */
package top.myrest.myflow.hook

import top.myrest.myflow.enumeration.PlatformType
import top.myrest.myflow.util.Platforms

internal fun registerNativeHook() {
    when (Platforms.currPlatform) {
        PlatformType.WINDOWS -> {
            registerWindowsHooks()
        }

        PlatformType.MACOS -> {
            registerMacosHooks()
        }

        else -> {
        }
    }
}

private fun registerWindowsHooks() {
}
