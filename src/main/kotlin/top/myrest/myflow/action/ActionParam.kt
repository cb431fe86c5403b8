/*
 * Holds a parsed query: the keyword, typed arguments, the raw text and the nesting depth. Derived
 * members cap the result count and detect the any-keyword case, and argsToString rebuilds text
 * from the arguments.
 */
package top.myrest.myflow.action

import java.io.File
import top.myrest.myflow.constant.AppConsts
import top.myrest.myflow.enumeration.ActionArgType

/**
 * The parsed action text handed to a handler.
 * @param keyword the keyword the handler is registered under ("*" for any keyword)
 * @param args the words after the keyword
 * @param originAction the action text as typed
 * @param depth 0 for a query from the action field, more for a query made by another handler
 */
data class ActionParam(
    val keyword: String,
    val args: List<Arg>,
    val originAction: String = "",
    val depth: Int = 0,
) {

    /**
     * How many results the handler should give at most: a nested query needs only one.
     */
    val sizeLimit: Int
        get() = if (depth > 0) 1 else DEFAULT_SIZE_LIMIT

    val isAnyKeyword: Boolean
        get() = keyword == AppConsts.ANY_KEYWORD

    /**
     * With the default empty separator the arguments run together: args "a" and "b" give "ab",
     * while " " gives "a b".
     */
    fun argsToString(separator: String = ""): String {
        return args.joinToString(separator) { it.strValue }
    }

    /**
     * One argument: a String, or a File for an existing file path.
     */
    data class Arg(val value: Any, val type: ActionArgType) {
        /**
         * File arguments print as absolute paths, so a relative path comes back resolved against
         * the working directory of the JVM.
         */
        val strValue: String
            get() = if (value is File) value.absolutePath else value.toString()
    }

    companion object {
        const val DEFAULT_SIZE_LIMIT = 20

        /**
         * A param with no keyword and no arguments, for callers that need a placeholder param.
         */
        val emptyParam = ActionParam("", emptyList())
    }
}
