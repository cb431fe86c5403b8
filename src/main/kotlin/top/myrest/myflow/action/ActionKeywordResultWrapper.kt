/*
 * Base for result values that carry a payload, whose string form is the payload's own.
 */
package top.myrest.myflow.action

/**
 * Wraps the value a result carries, so that copy and similar callbacks use [result].
 */
abstract class ActionKeywordResultWrapper<T> {

    abstract val result: T

    override fun toString(): String {
        return result.toString()
    }
}
