/*
 * Groups seven components, from action dispatch and result execution to event, native and setting
 * configuration plus the app and its API, into one value of read-only properties with data-class
 * equality and copy.
 */
package top.myrest.myflow.baseimpl

import top.myrest.myflow.baseimpl.action.ActionHandlerDispatcher
import top.myrest.myflow.baseimpl.action.ActionResultExecutor
import top.myrest.myflow.baseimpl.event.AppEventConfigure
import top.myrest.myflow.baseimpl.event.NativeConfigure
import top.myrest.myflow.baseimpl.setting.SettingKeys
import top.myrest.myflow.component.AppApis

data class Replacement(
    val actionHandlerDispatcher: ActionHandlerDispatcher,
    val actionResultExecutor: ActionResultExecutor,
    val appEventConfigure: AppEventConfigure,
    val nativeConfigure: NativeConfigure,
    val settingKeys: SettingKeys,
    val flowApp: FlowApp,
    val api: AppApis,
)
