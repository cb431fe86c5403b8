/*
 * Holds the user's app settings as a mutable bean that Jackson maps to and from YAML in the app
 * directory. load builds two instances: configProps mirrors the file, and runtimeProps is a
 * separate copy made by a YAML round trip, so editing one object leaves the other untouched. write
 * persists only configProps. Plugins keep their own values in the untyped paramMap through
 * getParam and setParam.
 */
package top.myrest.myflow.config

import cn.hutool.core.io.FileUtil
import java.io.File
import java.util.Locale
import top.myrest.myflow.AppInfo
import top.myrest.myflow.constant.AppConsts
import top.myrest.myflow.enumeration.CornerType
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.enumeration.MouseButton
import top.myrest.myflow.util.Jackson

/**
 * Settings of the app, kept as YAML in `<appDir>/config.yml`.
 */
class ConfigProps {

    /**
     * Chinese when the JVM default locale's language is Chinese, as for zh_CN or zh_TW, and
     * English otherwise.
     */
    var language: LanguageType = if (Locale.getDefault().language == Locale.CHINESE.language) LanguageType.ZH_CN else LanguageType.EN_US

    /**
     * Version of the app that last loaded these settings.
     */
    var appVersion: String = ""

    /**
     * A [top.myrest.myflow.component.ThemeProvider] class name or a theme json file; empty for the light theme.
     */
    var theme: String = ""

    /**
     * `host:port`, optionally prefixed by http:// or https://; empty for no proxy.
     */
    var proxy: String = ""

    var httpPort: Int = 12728

    var autoUpdate: Boolean = true

    var actionWindowProvider: String = ""

    var pinActionWindowOnStartupShow: Boolean = false

    var enabledMainToolbar: List<String> = emptyList()

    /**
     * Linked sets keep insertion order, so the YAML lists entries in the order they were added.
     */
    var disabledPluginIds: MutableSet<String> = linkedSetOf()

    var disabledActionHandlers: MutableSet<String> = linkedSetOf()

    var disabledCallbackExtensions: MutableSet<String> = linkedSetOf()

    var enabledDataSyncServices: MutableSet<String> = linkedSetOf()

    var externalPluginPaths: MutableList<String> = mutableListOf()

    /**
     * Keywords the user chose per action handler.
     */
    var userKeywords: MutableMap<String, List<String>> = linkedMapOf()

    /**
     * cron expression to handler name
     */
    var cronTriggers: Map<String, String> = linkedMapOf()

    /**
     * hotkey name to handler
     */
    var hotkeyTriggers: Map<String, HotkeyPair> = linkedMapOf()

    var cornerTriggers: Map<CornerType, String> = linkedMapOf()

    var mouseLongClickTriggers: Map<MouseButton, String> = linkedMapOf()

    /**
     * Milliseconds a button must be held to count as a long click.
     */
    var mouseLongClickMinDuration: Int = 500

    var encryptAlgorithm: EncryptAlgorithm = EncryptAlgorithm("top.myrest.myflow.builtin", AppConsts.SIMPLE_ENCRYPTOR)

    /**
     * Timestamp of the last change taken from data sync.
     */
    var lastSyncFromAt: Long = 0

    /**
     * Free-form settings of plugins and features, by key.
     */
    var paramMap: MutableMap<String, Any> = linkedMapOf()

    /**
     * The value stored under [key], or [defaultValue] when there is none.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getParam(key: String, defaultValue: T?): T {
        // A stored value wins even when a default is given. The cast is unchecked, so a value of
        // another type fails with ClassCastException only where the caller uses it. With no entry
        // and a null default, null comes back.
        return (paramMap[key] ?: defaultValue) as T
    }

    fun setParam(key: String, value: Any) {
        // Replaces any earlier value under the key; nothing is written to disk here.
        paramMap[key] = value
    }

    /**
     * @param global true for a hotkey that works outside the app too
     */
    data class HotkeyPair(val global: Boolean, val handlerName: String)

    data class EncryptAlgorithm(val pluginId: String, val algorithmName: String)

    companion object {

        /**
         * A getter rather than a stored value, so the path follows AppInfo.appDir each time it is
         * read.
         */
        private val configFile: File
            get() = File(AppInfo.appDir, "config.yml")

        /**
         * Reads the settings file into [AppInfo.configProps] and gives [AppInfo.runtimeProps] a copy
         * of it. Without a file the defaults are used.
         */
        fun load() {
            val file = configFile
            // A missing file gives a fresh instance with the defaults above; a malformed file
            // makes readValue throw, and load fails.
            val props = if (file.exists()) Jackson.yamlMapper.readValue(file, ConfigProps::class.java) else ConfigProps()
            AppInfo.configProps = props
            // Serialising and reading back gives runtimeProps its own copy of every collection.
            // Only this copy gets the running build's version; configProps keeps the version read
            // from the file.
            AppInfo.runtimeProps = Jackson.yamlMapper.readValue(Jackson.toYamlString(props), ConfigProps::class.java).also {
                it.appVersion = AppInfo.versionProps.version
            }
        }

        /**
         * Writes [AppInfo.configProps] to the settings file.
         */
        fun write() {
            // Overwrites the file with configProps alone; values changed only on runtimeProps are
            // not saved by this call.
            FileUtil.writeUtf8String(Jackson.toYamlString(AppInfo.configProps), configFile)
        }
    }
}
