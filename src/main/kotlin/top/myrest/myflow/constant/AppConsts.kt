/*
 * Holds constants shared across the app. The guide and feedback URLs are built lazily from the
 * version host on first access, so AppInfo.versionProps must be readable by then.
 */
package top.myrest.myflow.constant

import top.myrest.myflow.AppInfo

object AppConsts {

    val guideDocUrl by lazy { AppInfo.versionProps.host + "/guide/myflow/user" }
    val feedbackUrl by lazy { AppInfo.versionProps.host + "/feedback" }

    const val ANY_KEYWORD = "*"
    const val USER_HOME_SYMBOL = "~"
    const val QUESTION_MARK = "?"

    const val PLUGIN_ID: String = "pluginId"

    const val HTTP = "http"

    const val LOADER_NAME: String = "loaderName"

    const val COMMANDLINE: String = "commandline"

    const val PYTHON: String = "python"
    const val QL_EXPRESS: String = "qlexpress"

    const val JSON_SUFFIX: String = ".json"

    const val DEFAULT_SIZE: Int = 10

    const val LOGO: String = "Logo"

    const val SIMPLE_ENCRYPTOR: String = "simple encryptor"

}
