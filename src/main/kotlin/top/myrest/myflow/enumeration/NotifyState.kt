/*
 * Notification outcome; isValidNotify is false only for DEFAULT.
 */
package top.myrest.myflow.enumeration

enum class NotifyState {
    /** No notification. */
    DEFAULT,
    SUCCESS,
    FAILURE;

    fun isValidNotify(): Boolean {
        return this != DEFAULT
    }
}
