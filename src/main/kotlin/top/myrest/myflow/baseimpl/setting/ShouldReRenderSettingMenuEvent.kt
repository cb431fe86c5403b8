package top.myrest.myflow.baseimpl.setting

import top.myrest.myflow.event.AppEvent

/**
 * Emitted when the settings menu must be built again (a plugin was added, removed or changed).
 */
class ShouldReRenderSettingMenuEvent : AppEvent
