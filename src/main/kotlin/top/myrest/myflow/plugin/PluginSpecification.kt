/*
 * The mapper fills this class from the yml. Each property keeps its initializer when its key is
 * absent, so a minimal spec still yields usable values. The derived properties are marked
 * JsonIgnore so they are not treated as yml fields, and they read runtime props on every access.
 * isValid is the gate that decides whether a parsed spec is accepted.
 */
package top.myrest.myflow.plugin

import com.fasterxml.jackson.annotation.JsonIgnore
import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.enumeration.PlatformType
import top.myrest.myflow.util.Platforms

/**
 * 插件描述文件 plugin-spec.yml 的内容，字段名在 yml 中使用短横线风格，如 customize-loader
 */
class PluginSpecification {

    var id: String = ""

    var name: String = ""

    /**
     * Keyed by language; read by pluginName, which falls back to name when the current language
     * has no entry.
     */
    var names: Map<LanguageType, String> = emptyMap()

    var version: String = ""

    var logo: String = ""

    var entry: String = ""

    var homepage: String = ""

    var owner: Vendor? = null

    /**
     * Omitting the key means every platform is supported.
     */
    var platforms: List<PlatformType> = PlatformType.values().toList()

    var customizeLoader: String = ""

    var cycleListener: String = ""

    var languageBundleName: String = "language"

    /**
     * The defaults 0 and Int.MAX_VALUE leave the build range unbounded when the section is absent.
     */
    var compatibleVersion: CompatibleVersion = CompatibleVersion()

    var dependOnPlugins: List<DependOnPlugin> = emptyList()

    var groups: List<ActionGroup> = emptyList()

    var actions: List<ActionKeywordProps> = emptyList()

    var toolbars: List<ServiceProps> = emptyList()

    var themes: List<ServiceProps> = emptyList()

    var actionWindows: List<ServiceProps> = emptyList()

    var dataSyncServices: List<ServiceProps> = emptyList()

    var placeholderUpdaters: List<PlaceholderUpdater> = emptyList()

    var callbackExtensions: List<String> = emptyList()

    var dataEncryptors: List<String> = emptyList()

    var translators: List<String> = emptyList()

    var localizationMatchers: List<String> = emptyList()

    var httpModules: List<String> = emptyList()

    /**
     * 当前语言下的插件名称，没有对应语言时使用 name
     */
    @get:JsonIgnore
    val pluginName: String
        get() = names[AppInfo.runtimeProps.language] ?: name

    /**
     * @param inPluginDir 插件是否位于应用的插件目录下，该目录下的插件必须声明版本
     * @return 是否有效，以及无效的原因
     */
    fun isValid(inPluginDir: Boolean): Pair<Boolean, Throwable?> {
        // Checks run in order and the first failure is returned: a spec with both a blank id and a
        // blank version reports only the id.
        if (id.isBlank()) {
            return false to IllegalArgumentException("plugin id is blank")
        }
        if (inPluginDir && version.isBlank()) {
            return false to IllegalArgumentException("plugin version is blank: $id")
        }
        // One action with a blank handler rejects the whole specification.
        val handler = actions.find { it.handler.isBlank() }
        if (handler != null) {
            return false to IllegalArgumentException("action handler is blank: $id")
        }
        return true to null
    }

    class Vendor {
        var name: String = ""
        var email: String = ""
        var homepage: String = ""
    }

    class CompatibleVersion {
        var sinceBuild: Int = 0
        var untilBuild: Int = Int.MAX_VALUE
    }

    class DependOnPlugin {
        var id: String = ""
        var optional: Boolean = false
    }

    class ActionGroup {
        var id: String = ""
        var nameBundleId: String = ""
    }

    /**
     * 插件提供的服务，service 为实现类的类名
     */
    class ServiceProps {
        var service: String = ""
        var nameBundleId: String = ""
    }

    class PlaceholderUpdater {
        var updater: String = ""
    }

    class ActionKeywordProps {

        /**
         * 处理器的类名，非 JVM 插件在加载时被替换为生成的类名
         */
        var handler: String = ""

        var keywords: List<String> = emptyList()

        var pinName: String = ""

        var logo: String = ""

        var nameBundleId: String = ""

        var descriptionBundleId: String = ""

        var placeholderBundleId: String = ""

        var toolbar: String = ""

        var groupId: String = ""

        /**
         * isAvailable compares against this list; an empty list means every platform.
         */
        var unsupportedPlatforms: List<PlatformType> = emptyList()

        /**
         * 用户在设置中修改过的关键字优先，否则为插件声明的关键字
         */
        @get:JsonIgnore
        val userKeywords: List<String>
            get() = AppInfo.runtimeProps.userKeywords[handler] ?: keywords

        @get:JsonIgnore
        val isAvailable: Boolean
            get() = !unsupportedPlatforms.contains(Platforms.currPlatform)

        /**
         * For plugin "a.b" and pinName "x" this gives "a.b.x"; an empty pinName gives "a.b.".
         */
        fun getPinId(pluginId: String): String = "$pluginId.$pinName"
    }
}
