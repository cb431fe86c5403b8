package top.myrest.myflow.baseimpl

import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.baseimpl.action.ActionFuncPageResultImpl
import top.myrest.myflow.component.ActionFuncPageResult
import top.myrest.myflow.component.AppApis

/**
 * The default app services.
 */
open class ApisImpl : AppApis {

    override fun convertFuncPage(pluginId: String, result: ActionKeywordFuncPageContentResult): ActionFuncPageResult {
        return ActionFuncPageResultImpl(pluginId, result)
    }
}
