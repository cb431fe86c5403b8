/*
 * Holds process-wide state in one singleton: the data directory and a temp directory derived from
 * it, two copies of the settings (as saved and as in effect), the version info, a cached language
 * bundle, the action window and the theme colours. tempDir is computed on every read, so changing
 * appDir before anything uses it moves the temp directory too. currLanguageBundle reads a bundle
 * on first access unless one was set earlier. actionWindow is lateinit, so it must be assigned
 * before any read; main does this on the Swing thread. themeColors is Compose state, so
 * composables that read it recompose when it is replaced.
 */
package top.myrest.myflow

import androidx.compose.material.Colors
import androidx.compose.material.lightColors
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.component.ActionWindow
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.config.VersionProps
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins

/**
 * App-wide state: data directories, settings, version, language bundle, theme and the action
 * window.
 */
object AppInfo {

    /**
     * 数据目录, `<user.home>/.myflow` unless set before start.
     */
    var appDir: String = System.getProperty("user.home") + File.separator + ".myflow"

    /**
     * 临时目录, always under the current [appDir].
     */
    val tempDir: String
        get() = appDir + File.separator + "temp"

    /**
     * Settings as saved in the settings file.
     */
    var configProps: ConfigProps = ConfigProps()

    /**
     * Settings in effect while running; written back on exit.
     */
    var runtimeProps: ConfigProps = ConfigProps()

    /**
     * Read through VersionProps.read on first access only; later reads return that same instance.
     */
    val versionProps: VersionProps by lazy { VersionProps.read() }

    /**
     * Backing cache of currLanguageBundle; null until the getter reads a bundle or the setter
     * stores one.
     */
    private var languageBundle: LanguageBundle? = null

    /**
     * The bundle of the runtime language; read on first use if [LanguageBundle.load] has not run.
     */
    var currLanguageBundle: LanguageBundle
        get() = languageBundle ?: LanguageBundle.read().also { languageBundle = it }
        set(value) {
            // Replacing the cache makes later reads return this bundle without reading again.
            languageBundle = value
        }

    /**
     * Reading this before main assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var actionWindow: ActionWindow

    val actionWindowLoader: ClassLoader = AppInfo::class.java.classLoader

    /**
     * The pid of this JVM, taken once when the object initializes.
     */
    val currPid: Long = ProcessHandle.current().pid()

    /**
     * Starts from lightColors(); assigning a new value triggers recomposition of readers.
     */
    var themeColors: Colors by mutableStateOf(lightColors())

    val successColor = Color(0xFF4CAF50)

    val warningColor = Color(0xFFFF9800)

    /**
     * Toolbars shown in the main scene, in the configured order.
     */
    val mainToolbars: AtomicReference<List<ActionKeywordToolbar>> = AtomicReference(emptyList())

    /**
     * Action window implementations declared by the loaded plugins.
     */
    fun listActionWindowProvider() = Plugins.listPluginInfo(true).flatMap { it.specification.actionWindows }
}
