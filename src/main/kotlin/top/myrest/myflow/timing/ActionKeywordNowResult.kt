/*
 * Keyword result whose value is the current date and time.
 */
package top.myrest.myflow.timing

import java.util.Date

import top.myrest.myflow.action.ActionKeywordResultWrapper

/**
 * 当前时间
 */
internal class ActionKeywordNowResult : ActionKeywordResultWrapper<Date>() {

    /**
     * A getter, so every read creates a new Date at the moment of access.
     */
    override val result: Date
        get() = Date()
}
