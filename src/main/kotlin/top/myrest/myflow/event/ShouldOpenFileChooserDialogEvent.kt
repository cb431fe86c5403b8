/*
 * Carries only the ActionKeywordPin the request concerns.
 */
package top.myrest.myflow.event

import top.myrest.myflow.component.ActionKeywordPin

class ShouldOpenFileChooserDialogEvent(val pin: ActionKeywordPin) : AppEvent
