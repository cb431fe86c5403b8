/*
 * Gives window code the app's conversion of plugin content results into function pages.
 */
package top.myrest.myflow.component

import top.myrest.myflow.action.ActionKeywordFuncPageContentResult

/**
 * Services the app offers to the window and plugin code.
 */
interface AppApis {

    fun convertFuncPage(pluginId: String, result: ActionKeywordFuncPageContentResult): ActionFuncPageResult
}
