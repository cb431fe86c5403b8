/*
 * Starts the application from configApp in a fixed order: it creates the data directory, loads
 * configuration, applies the proxy, opens the database and builds the Replacement. It then loads
 * plugins and language bundles, picks the action window provider, theme and main toolbar, and
 * finally starts the HTTP server, plugin configuration and data sync. Most steps read
 * AppInfo.runtimeProps, so ConfigProps.load must come first. The provider and theme lookups search
 * Plugins.listPluginInfo for the loader that owns a class, so plugins must load before them. A
 * shutdown hook writes runtimeProps back as the saved configuration.
 */
package top.myrest.myflow.baseimpl

import cn.hutool.core.io.FileUtil
import cn.hutool.core.lang.JarClassLoader
import cn.hutool.core.util.ReflectUtil
import cn.hutool.system.oshi.OshiUtil
import java.io.File
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicLong
import org.dizitart.no2.Nitrite
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.actionwindow.MyActionWindowProvider
import top.myrest.myflow.baseimpl.action.ActionHandlerDispatcher
import top.myrest.myflow.baseimpl.action.ActionResultExecutor
import top.myrest.myflow.baseimpl.event.AppEventConfigure
import top.myrest.myflow.baseimpl.event.NativeConfigure
import top.myrest.myflow.baseimpl.plugin.PluginConfigInitializer
import top.myrest.myflow.baseimpl.plugin.PluginRegistry
import top.myrest.myflow.baseimpl.setting.SettingKeys
import top.myrest.myflow.baseimpl.theme.LightTheme
import top.myrest.myflow.baseimpl.theme.readThemeByJsonFile
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.component.ActionWindowProvider
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.ThemeProvider
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.data.DataSyncServices
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.db.NitriteLuceneService
import top.myrest.myflow.dev.DevProps
import top.myrest.myflow.http.HttpServices
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.PluginCycleListener
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.PlatformProperty
import top.myrest.myflow.util.Platforms
import top.myrest.myflow.util.Threads
import top.myrest.myflow.util.currWorkDir
import top.myrest.myflow.util.javaClassName
import top.myrest.myflow.util.initClass

open class FlowApp {

    internal val log: Logger = LoggerFactory.getLogger(FlowApp::class.java)

    open fun configApp() {

        DevProps.dev = false

        registerShutdownHook()

        printLaunchLog()

        // 创建数据目录
        FileUtil.mkdir(AppInfo.appDir)

        // 初始化配置文件
        ConfigProps.load()

        // 配置代理
        configProxy()

        // 准备数据库
        openDb()

        // Stored before its appEventConfigure and api are used on the next lines; getReplacement
        // is open, so a subclass decides which parts are used.
        replacement = getReplacement()

        // 初始化监听器
        replacement.appEventConfigure.init()

        // 准备api
        Composes.apis = replacement.api

        // 加载插件
        loadPlugins()

        // 加载语言包
        LanguageBundle.load()

        // 配置动作快捷窗体
        provideActionWindow()

        // 配置主题
        configTheme()

        // 配置主界面快捷操作
        configMainToolbar()

        // 启动http服务
        HttpServices.startHttpServer()

        // 执行插件配置初始化
        PluginConfigInitializer.initPluginConfigure()

        // 数据同步初始化
        DataSyncServices.init()

        // 创建临时目录
        FileUtil.mkdir(AppInfo.tempDir)
    }

    /**
     * Reads runtimeProps.proxy at call time, so calling this again applies whatever value is
     * current.
     */
    internal fun configProxy() {
        configProxy(AppInfo.runtimeProps.proxy)
    }

    protected open fun registerShutdownHook() {
        // Copies runtimeProps over configProps before writing, so settings changed while running
        // are what gets saved on exit.
        Runtime.getRuntime().addShutdownHook(Threads.newThread("shutdown-hook", {
            AppInfo.configProps = AppInfo.runtimeProps
            ConfigProps.write()
        }))
    }

    internal val reduceNativeMoveEvent = AtomicLong()

    private fun configProxy(proxy: String) {
        if (proxy.isEmpty()) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("https.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyPort");
            log.info("clear proxy properties")
            return
        }
        val hostWithPort = proxy.removePrefix("http://").removePrefix("https://")
        if (hostWithPort.contains(':')) {
            val (host, portStr) = hostWithPort.split(':')
            if (host.isNotBlank() && portStr.isNotBlank()) {
                System.setProperty("http.proxyHost", host);
                System.setProperty("https.proxyHost", host);
                System.setProperty("http.proxyPort", portStr);
                System.setProperty("https.proxyPort", portStr);
                log.info("set proxy: {}", proxy)
                return
            }
        }
        configProxy("")
    }

    protected open fun getReplacement() = Replacement(
        ActionHandlerDispatcher(),
        ActionResultExecutor(),
        AppEventConfigure(),
        NativeConfigure(),
        SettingKeys(),
        this,
        ApisImpl()
    )

    private fun printLaunchLog() {
        log.info("start myflow")
        // 版本信息
        val os = OshiUtil.getOs()
        log.info("${os.manufacturer} ${os.family} ${os.versionInfo.version} ${os.versionInfo.buildNumber}")
        // Logs, as key: value, every field of Platforms.platformInfo that holds a
        // PlatformProperty, found by reflection.
        ReflectUtil.getFieldsValue(Platforms.platformInfo).filterIsInstance<PlatformProperty<*>>().forEach { log.info("${it.key}: ${it.value}") }
    }

    private fun provideActionWindow() {
        // A blank setting falls back to the first listed provider; first() throws if that list is
        // empty.
        val providerClassName = AppInfo.runtimeProps.actionWindowProvider.ifBlank { AppInfo.listActionWindowProvider().first().service }
        // 寻找加载对应插件的classloader
        val pluginClassLoader = Plugins.listPluginInfo(true)
            .find { it.specification.actionWindows.any { type -> type.service == providerClassName } }
            ?.classLoader
            ?: this@FlowApp::class.java.classLoader
        // Uses the loader of the plugin whose specification declares this class as an action
        // window, or this class's own loader when no plugin declares it.
        Composes.actionWindowProvider = initClass<ActionWindowProvider>(providerClassName, pluginClassLoader)
        log.info("action window provider: {}", providerClassName)
    }

    internal fun configMainToolbar() {
        val enabledMainToolbar = AppInfo.runtimeProps.enabledMainToolbar
        // Maps each enabled service to its position; e.g. [b, a] gives b→0 and a→1, so the later
        // sort puts b before a whatever order plugins are listed in. A repeated service keeps its
        // last position, and services not listed or not supporting the main scene are left out.
        val serviceIndex = enabledMainToolbar.mapIndexed { index, s -> s to index }.toMap()
        val toolbars = mutableListOf<Pair<Int, ActionKeywordToolbar>>()
        Plugins.listPluginInfo(true).forEach { pluginInfo ->
            pluginInfo.toolbarMap.forEach { (service, toolbar) ->
                val index = serviceIndex[service]
                if (index != null && toolbar.isSupportMainScene()) {
                    toolbars.add(index to toolbar)
                }
            }
        }
        AppInfo.mainToolbars.set(toolbars.sortedBy { it.first }.map { it.second })
    }

    open fun uninstallPlugin(path: String, shouldDeleteSavedData: Boolean) {

    }

    /**
     * 加载插件
     */
    open fun loadPlugins() {
        // Filling in a default here means provideActionWindow, which runs later, finds a non-empty
        // setting.
        val actionWindowProvider = AppInfo.runtimeProps.actionWindowProvider
        if (actionWindowProvider.isEmpty()) {
            AppInfo.runtimeProps.actionWindowProvider = MyActionWindowProvider::class.java.name
        }
        // Only a plugin-spec.yml in the working directory is loaded here; without that file
        // nothing is registered.
        currWorkDir.also { path ->
            Paths.get(path, "plugin-spec.yml").toFile().also {
                log.info("prepare to load plugin spec yaml: {}", it.absolutePath)
                if (it.exists()) {
                    val content = FileUtil.readUtf8String(it)
                    val spec = Jackson.yamlMapper.readValue(content, PluginSpecification::class.java)

                    // A non-empty compiledClassDir loads the plugin classes from that directory
                    // through a new JarClassLoader; the cycle listener and language bundle then
                    // use that same loader.
                    val classLoader = if (DevProps.compiledClassDir.isNotEmpty()) {
                        JarClassLoader().also { classloader ->
                            classloader.addURL(File(DevProps.compiledClassDir))
                        }
                    } else {
                        this::class.java.classLoader
                    }

                    val pluginCycleListener = spec.cycleListener.takeIf(String::isNotBlank)?.let { initClass<PluginCycleListener>(it, classLoader) }
                    PluginRegistry.register(path, spec, pluginCycleListener, classLoader)

                    // 插件语言包
                    val languageBundle = PluginRegistry.bundleLanguage(spec.id, path, spec.languageBundleName, classLoader)
                    Plugins.reBundleLanguage(spec.id, languageBundle)
                }
            }
        }
    }

    open fun configTheme() {
        var configTheme = AppInfo.runtimeProps.theme
        // Three forms: empty selects LightTheme, a value ending in .json is read as a theme file,
        // and anything else is a ThemeProvider class name created with the loader of the plugin
        // that declares it.
        when {
            configTheme.isEmpty() -> {
                LightTheme().run { 
                    AppInfo.themeColors = provideTheme()
                    // Only the local copy changes, so the log shows the LightTheme class name
                    // while runtimeProps.theme stays empty.
                    configTheme = javaClassName
                }
            }
                
            !(configTheme.endsWith(".json")) -> {
                val pluginClassLoader = Plugins.listPluginInfo(true)
                    .find { it.specification.themes.any { type -> type.service == configTheme } }
                    ?.classLoader
                    ?: this@FlowApp::class.java.classLoader
                initClass<ThemeProvider>(configTheme, pluginClassLoader).run { AppInfo.themeColors = provideTheme() }
            }

            else -> {
                FileUtil.file(configTheme).run { AppInfo.themeColors = readThemeByJsonFile(this) }
            }
        }

        log.info("theme provider: {}", configTheme)
    }

    open fun openDb() {
        val nitriteFilePath = Paths
            .get(AppInfo.appDir, "my.db")
            .toAbsolutePath()
            .toString()
        // Opens my.db inside appDir, creating it if missing, as a compressed store whose text
        // indexing is handled by NitriteLuceneService rooted at appDir; the handle becomes
        // MyDb.db.
        MyDb.db = Nitrite
            .builder()
            .textIndexingService(NitriteLuceneService(AppInfo.appDir))
            .compressed()
            .filePath(nitriteFilePath)
            .openOrCreate("myflow", "password")
    }

}
