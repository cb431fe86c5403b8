/*
 * Describes one action that can be run on a result: what to show (icon, label, title), what to run
 * (an actionMethod or an actionCallback), its sort order, window behavior and whether to notify.
 * meaningfulLabel falls back from label, to the joined title values, to the language bundle's
 * execute text. copy builds a new instance in which any null argument keeps the current value.
 * Jackson skips icon, result and actionCallback because of @JsonIgnore.
 */
package top.myrest.myflow.action

import com.fasterxml.jackson.annotation.JsonIgnore
import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.SortOrder

/**
 * @param showNotify 是否显示通知，默认显示
 */
open class ActionResultCallback(
    @JsonIgnore
    open val icon: Any? = null,
    open val label: String = "",
    @JsonIgnore
    open val result: Any? = null,
    open val title: List<ActionResultTitle> = listOf(),
    open val actionMethod: ActionMethod? = null,
    @JsonIgnore
    open val actionCallback: ((Any?) -> Unit)? = null,
    open val sortOrder: SortOrder = SortOrder.NONE,
    open val actionWindowBehavior: ActionWindowBehavior = ActionWindowBehavior.HIDE_IF_POSSIBLE,
    open val showNotify: Boolean = true,
) {

    /**
     * The text shown for this callback: its label, else its title, else the word for "execute".
     */
    val meaningfulLabel: String
        get() = label.ifBlank { title.joinToString("") { it.value } }.ifBlank { AppInfo.currLanguageBundle.shared.execute }

    // 为null的参数沿用当前对象的值
    fun copy(
        icon: Any? = null,
        label: String? = null,
        result: Any? = null,
        title: List<ActionResultTitle>? = null,
        actionMethod: ActionMethod? = null,
        actionCallback: ((Any?) -> Unit)? = null,
        sortOrder: SortOrder? = null,
        actionWindowBehavior: ActionWindowBehavior? = null,
        showNotify: Boolean? = null,
    ): ActionResultCallback {
        // Null means "keep the current value", so this copy can never clear icon, result,
        // actionMethod or actionCallback back to null.
        return ActionResultCallback(
            icon ?: this.icon,
            label ?: this.label,
            result ?: this.result,
            title ?: this.title,
            actionMethod ?: this.actionMethod,
            actionCallback ?: this.actionCallback,
            sortOrder ?: this.sortOrder,
            actionWindowBehavior ?: this.actionWindowBehavior,
            showNotify ?: this.showNotify
        )
    }

    /**
     * Leaves out icon, result and actionCallback, so printing never calls toString on those
     * untyped values or lambdas.
     */
    override fun toString(): String {
        // With only label "Copy" set, this prints label='Copy', title=[], actionMethod=null,
        // sortOrder=NONE, actionWindowBehavior=HIDE_IF_POSSIBLE, showNotify=true.
        return "ActionResultCallback(label='$label', title=$title, actionMethod=$actionMethod, sortOrder=$sortOrder, actionWindowBehavior=$actionWindowBehavior, showNotify=$showNotify)"
    }
}
