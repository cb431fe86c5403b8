package top.myrest.myflow.plugin

/**
 * 插件加载方式
 */
enum class PluginMethod constructor(val loaderName: String) {
    /**
     * 命令行调用本地文件
     */
    COMMANDLINE("commandline"),

    /**
     * 通过http请求方式执行
     */
    HTTP("http"),

    /**
     * 通过QLExpress加载执行
     */
    QL_EXPRESS("qlexpress"),

    /**
     * Python语言支持
     */
    PYTHON("python")
}
