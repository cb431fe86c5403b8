/*
 * Lists the kinds of argument, and allTypes holds every constant in declaration order.
 */
package top.myrest.myflow.enumeration

enum class ActionArgType {
    STRING,
    FILE;

    fun isFile(): Boolean {
        return this == FILE
    }

    companion object {
        /**
         * Built once from entries, as a plain list in declaration order.
         */
        val allTypes: List<ActionArgType> = entries.toList()
    }
}
