/*
 * Turns a plugin's declared expressions into runnable parts. convertPlugin may first start an HTTP
 * plugin's entry process. Then, for themes, placeholder updaters and keyword actions, it fills a
 * Java source template with the resolved expression, compiles it and writes the generated class
 * name back into the specification in place of the expression. convertCycleListener instead wraps
 * the lifecycle expression in a listener that sends one JSON-RPC request per hook. Both paths
 * share resolveExpress, and processes kept in pluginProcessList are ended when the application is
 * about to exit.
 */
package top.myrest.myflow.plugin

import cn.hutool.core.io.FileUtil
import cn.hutool.core.io.resource.ResourceUtil
import cn.hutool.core.util.RuntimeUtil
import java.io.File
import javax.tools.ToolProvider
import org.slf4j.LoggerFactory
import top.myrest.myflow.compiler.MyClassLoader
import top.myrest.myflow.compiler.MyJavaFileManager
import top.myrest.myflow.compiler.MyJavaSourceFileObject
import top.myrest.myflow.enumeration.JsonRpcMethod
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.event.AppBeforeExitEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.util.Runtimes
import top.myrest.myflow.util.isNotEmpty
import top.myrest.myflow.util.singleList

/**
 * 抽象化插件各个组件的代码生成器
 */
object PluginConverter {
    private val log = LoggerFactory.getLogger(PluginConverter::class.java)

    /**
     * HTTP 方式的插件启动的进程，应用退出前会被销毁
     */
    internal val pluginProcessList: MutableList<Process> = mutableListOf()

    /**
     * Registered when the object is first initialized. On AppBeforeExitEvent every recorded
     * process is forcibly destroyed and its pid is also passed to Runtimes.execute. The try sits
     * inside the loop, so one failing process does not stop the others from being handled.
     */
    init {
        EventBus.addSimpleListener(AppBeforeExitEvent::class.java) {
            pluginProcessList.forEach {
                try {
                    it.destroyForcibly()
                    Runtimes.execute("skill ${it.pid()}")
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * 根据插件配置的加载方式，将主题、占位符更新器和关键字动作编译为可执行的类
     * HTTP 方式会先启动插件的入口进程
     */
    fun convertPlugin(pluginDir: File, entry: File?, spec: PluginSpecification, classLoader: MyClassLoader) {

        // Only HTTP plugins with an entry file get a process. It starts with the plugin directory
        // as its working directory, before any template is compiled, and is recorded so the exit
        // listener can end it.
        if (spec.customizeLoader == PluginMethod.HTTP.loaderName && entry != null) {
            val process = RuntimeUtil.exec(null, pluginDir, entry.absolutePath)
            pluginProcessList.add(process)
        }

        // Maps the loader name back to its PluginMethod. A name matching none of the four
        // loaderName values aborts conversion with a RuntimeException.
        val method = when (spec.customizeLoader) {
            PluginMethod.HTTP.loaderName -> PluginMethod.HTTP
            PluginMethod.QL_EXPRESS.loaderName -> PluginMethod.QL_EXPRESS
            PluginMethod.PYTHON.loaderName -> PluginMethod.PYTHON
            PluginMethod.COMMANDLINE.loaderName -> PluginMethod.COMMANDLINE
            else -> throw RuntimeException("error customize loader")
        }
        // Each step overwrites expressions in spec with generated class names. A second call on
        // the same spec would feed those class names into the templates as expressions.
        convertTheme(method, spec, classLoader, pluginDir)
        convertPlaceholderUpdater(method, spec, classLoader, pluginDir)
        convertKeywordAction(method, spec, classLoader, pluginDir)
    }

    /**
     * 将json-rpc封装实现插件运行周期的各个过程
     */
    fun convertCycleListener(entry: File?, spec: PluginSpecification, dir: File): PluginCycleListener? {
        // A blank cycleListener means there are no lifecycle hooks, and null is returned before
        // the loader name is checked.
        if (spec.cycleListener.isBlank()) {
            return null
        }
        val method = when (spec.customizeLoader) {
            PluginMethod.HTTP.loaderName -> PluginMethod.HTTP
            PluginMethod.QL_EXPRESS.loaderName -> PluginMethod.QL_EXPRESS
            PluginMethod.PYTHON.loaderName -> PluginMethod.PYTHON
            PluginMethod.COMMANDLINE.loaderName -> PluginMethod.COMMANDLINE
            else -> throw RuntimeException("error customize loader")
        }
        val expression = resolveExpress(spec.cycleListener, dir, spec)
        return GeneralPluginCycleListener(spec.id, method, expression)
    }

    /**
     * 将插件配置的[PluginSpecification.ActionKeywordProps]处理器编译成代码执行
     */
    private fun convertKeywordAction(
        method: PluginMethod, spec: PluginSpecification, classLoader: MyClassLoader, dir: File
    ) {
        // The template is read once. Each action gets class AutoGenerateActionHandler$<index> in
        // the package named by spec.id, e.g. the third action of plugin a.b becomes
        // a.b.AutoGenerateActionHandler$2, which then replaces action.handler.
        if (spec.actions.isNotEmpty()) {
            val template = ResourceUtil.readUtf8Str("template/ActionHandlerConverterTemplate.java")
            spec.actions.forEachIndexed { idx, action ->
                val className = "AutoGenerateActionHandler$$idx"
                val javaClassName = compileTemplate(
                    template, method, spec.id, className, action.handler, classLoader, spec, dir
                )
                action.handler = javaClassName
            }
        }
    }

    /**
     * 将插件配置的[PluginSpecification.PlaceholderUpdater]编译成代码执行
     */
    private fun convertPlaceholderUpdater(
        method: PluginMethod, spec: PluginSpecification, classLoader: MyClassLoader, dir: File
    ) {
        if (spec.placeholderUpdaters.isNotEmpty()) {
            val template = ResourceUtil.readUtf8Str("template/PlaceholderUpdaterConverterTemplate.java")
            spec.placeholderUpdaters.forEachIndexed { idx, placeholderUpdater ->
                val className = "AutoGeneratePlaceholderUpdater$$idx"
                val javaClassName = compileTemplate(
                    template, method, spec.id, className, placeholderUpdater.updater, classLoader, spec, dir
                )
                placeholderUpdater.updater = javaClassName
            }
        }
    }

    /**
     * 如果在[PluginSpecification.themes]配置的主题是json文件，则不需要动态编译
     */
    private fun convertTheme(method: PluginMethod, spec: PluginSpecification, classLoader: MyClassLoader, dir: File) {
        // Services ending in .json are left untouched, and the index counts only the remaining
        // themes. With services [a.json, x, y], x gets AutoGenerateThemeProvider$0 and y gets $1.
        val themes = spec.themes.filter { theme -> !theme.service.endsWith(".json") }
        if (themes.isNotEmpty()) {
            val template = ResourceUtil.readUtf8Str("template/ThemeProviderConverterTemplate.java")
            themes.forEachIndexed { idx, theme ->
                val className = "AutoGenerateThemeProvider$$idx"
                val javaClassName = compileTemplate(
                    template, method, spec.id, className, theme.service, classLoader, spec, dir
                )
                theme.service = javaClassName
            }
        }
    }

    /**
     * Each placeholder is replaced only at its first occurrence, in the order package, class,
     * expression, method. The source is compiled by the system Java compiler through a
     * MyJavaFileManager built on classLoader. The qualified name is returned whether or not
     * task.call() succeeded, and the outcome is only logged.
     */
    private fun compileTemplate(
        template: String,
        method: PluginMethod,
        packageName: String,
        className: String,
        expression: String,
        classLoader: MyClassLoader,
        spec: PluginSpecification,
        dir: File,
    ): String {
        val resolvedExpression = resolveExpress(expression, dir, spec)
        var sourceCode = template.replaceFirst("{package-name}", packageName)
        sourceCode = sourceCode.replaceFirst("{class-name}", className)
        sourceCode = sourceCode.replaceFirst("{expression}", resolvedExpression)
        sourceCode = sourceCode.replaceFirst("{plugin-method}", "PluginMethod.${method.name}")
        val javaClassName = "$packageName.$className"
        val sourceFile = MyJavaSourceFileObject(javaClassName, sourceCode)
        val compiler = ToolProvider.getSystemJavaCompiler()
        val standardFileManager = compiler.getStandardFileManager(null, null, Charsets.UTF_8)
        val fileManager = MyJavaFileManager(classLoader, standardFileManager)
        val task = compiler.getTask(null, fileManager, null, null, null, sourceFile.singleList())
        fileManager.use {
            val flag = if (task.call()) "true" else "false"
            log.info("compiled source java: {}, {}", flag, javaClassName)
        }
        return javaClassName
    }

    /**
     * 替换表达式中的{entry}，以'.'开头的相对路径解析为插件目录下的绝对路径
     */
    private fun resolveExpress(
        template: String,
        dir: File,
        spec: PluginSpecification,
    ): String {
        // Every {entry} is replaced before the leading dot is checked. With entry main.py,
        // "./{entry}" becomes the canonical <plugin dir>/main.py with backslashes turned into
        // slashes, while "python {entry}" comes back as python main.py.
        val express = template.replace("{entry}", spec.entry)
        return if (express.startsWith('.')) {
            FileUtil.file(dir, express).canonicalPath.replace('\\', '/')
        } else {
            express
        }
    }

    /**
     * Each hook becomes one JSON-RPC request for pluginId, dispatched with the plugin's method and
     * resolved expression. Only beforeLoad reads the reply.
     */
    private class GeneralPluginCycleListener(
        private val pluginId: String,
        private val method: PluginMethod,
        private val expression: String,
    ) : PluginCycleListener {

        override fun beforeLoad(path: String): PluginState {
            val json = JsonRpcActionHandlerConverter.getRequestJson(
                mapOf("path" to path), JsonRpcMethod.BEFORE_PLUGIN_LOAD
            )
            val result = JsonRpcActionHandlerConverter.dispatchQuery(pluginId, method, expression, json)
            // A blank reply means RUNNING. Otherwise the reply is upper-cased and taken as an enum
            // name, so "stopped" gives STOPPED, and a name that is not a PluginState constant
            // makes valueOf throw IllegalArgumentException.
            return if (result.isBlank()) {
                PluginState.RUNNING
            } else {
                PluginState.valueOf(result.uppercase())
            }
        }

        override fun afterLoaded(path: String) {
            val json = JsonRpcActionHandlerConverter.getRequestJson(
                mapOf("path" to path), JsonRpcMethod.AFTER_PLUGIN_LOADED
            )
            JsonRpcActionHandlerConverter.dispatchQuery(pluginId, method, expression, json)
        }

        override fun onPluginRun() {
            val json = JsonRpcActionHandlerConverter.getRequestJson(
                null, JsonRpcMethod.ON_PLUGIN_RUN
            )
            JsonRpcActionHandlerConverter.dispatchQuery(pluginId, method, expression, json)
        }

        override fun onPluginStop() {
            val json = JsonRpcActionHandlerConverter.getRequestJson(
                null, JsonRpcMethod.ON_PLUGIN_STOP
            )
            JsonRpcActionHandlerConverter.dispatchQuery(pluginId, method, expression, json)
        }

        override fun onPluginDisable() {
            val json = JsonRpcActionHandlerConverter.getRequestJson(
                null, JsonRpcMethod.ON_PLUGIN_DISABLE
            )
            JsonRpcActionHandlerConverter.dispatchQuery(pluginId, method, expression, json)
        }

        override fun onPluginUninstall(shouldDeleteSavedData: Boolean) {
            val json = JsonRpcActionHandlerConverter.getRequestJson(
                mapOf("shouldDeleteSavedData" to shouldDeleteSavedData), JsonRpcMethod.ON_PLUGIN_UNINSTALL
            )
            JsonRpcActionHandlerConverter.dispatchQuery(pluginId, method, expression, json)
        }

        override fun beforeAppExit() {
            val json = JsonRpcActionHandlerConverter.getRequestJson(
                null, JsonRpcMethod.BEFORE_APP_EXIT
            )
            JsonRpcActionHandlerConverter.dispatchQuery(pluginId, method, expression, json)
        }

    }

}
