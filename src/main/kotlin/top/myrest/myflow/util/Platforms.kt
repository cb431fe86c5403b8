/*
 * Detects the running operating system and reads platform facts; each is computed once on first
 * use and then cached.
 */
package top.myrest.myflow.util

import java.awt.Toolkit
import top.myrest.myflow.enumeration.NotifyState
import top.myrest.myflow.enumeration.PlatformType

object Platforms {

    /**
     * Any system that is neither Windows nor macOS counts as Linux.
     */
    val currPlatform: PlatformType by lazy {
        // Example: "Windows 11" lowercases to "windows 11" and takes the first branch.
        val osName = System.getProperty("os.name", "").lowercase()
        when {
            osName.startsWith("windows") -> PlatformType.WINDOWS
            osName.startsWith("mac") -> PlatformType.MACOS
            else -> PlatformType.LINUX
        }
    }

    val platformInfo: PlatformInfo by lazy { PlatformInfo() }

    /**
     * Drive letter of the Windows system disk, without the colon, "C" when unknown.
     */
    val windowsSystemDiskName: String by lazy {
        // Example: "D:" becomes "D"; a missing or blank variable gives the fallback.
        System.getenv("SystemDrive")?.removeSuffix(":")?.ifBlank { null } ?: "C"
    }

    /**
     * Plays the system sound for a notification; DEFAULT plays nothing.
     */
    fun playNotify(state: NotifyState) {
        if (state.isValidNotify()) {
            Toolkit.getDefaultToolkit().beep()
        }
    }

    class PlatformInfo {
        val osName = systemProperty("os.name")
        val osVersion = systemProperty("os.version")
        val osArch = systemProperty("os.arch")
        val jvmArch = systemProperty("sun.arch.data.model")
        val javaRuntimeVersion = systemProperty("java.runtime.version")

        /**
         * Values are read once when PlatformInfo is built; a missing property keeps a null value,
         * and nonNullValue then returns the fallback passed here.
         */
        private fun systemProperty(key: String): PlatformProperty<String> {
            return PlatformProperty(key, System.getProperty(key), "")
        }
    }
}
