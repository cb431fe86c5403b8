/*
 * Wraps an ActionResult so that a row shows its own logo, title, subtitle and content until it is
 * selected, and then shows the wrapped result's versions instead. Each overriding getter checks
 * the inherited selected flag every time it is read, so the display switches without building a
 * new object. The payload, the callbacks and rendering are all taken from the wrapped result. The
 * copy keeps this split between the two objects.
 */
package top.myrest.myflow.action

import androidx.compose.runtime.Composable
import com.fasterxml.jackson.annotation.JsonIgnore

//选中时显示resultOnSelect的对应属性，否则显示自身属性
//结果与回调始终取自resultOnSelect
class ActionResultSelectionWrapper(
    private val resultOnSelect: ActionResult,
    actionId:String,
    logo: Any? = null,
    title: List<ActionResultTitle> = listOf(),
    subtitle: String = "",
    content: (@Composable (selected:Boolean) -> Unit)? = null,
    contentHeight: Int? = null,
    pluginId:String = "",
    score: Int = ACTION_DEFAULT_SCORE,
) : ActionResult(
    actionId = actionId,
    pluginId = pluginId,
    score = score,
    logo = logo,
    title = title,
    subtitle = subtitle,
    content = content,
    contentHeight = contentHeight
) {
    /**
     * The getter is evaluated on every read, so the logo follows the current selected flag. The
     * constructor value passed to super is the fallback when the row is not selected.
     */
    override val logo: Any?
        get() = if(selected) resultOnSelect.logo else super.logo

    override val title: List<ActionResultTitle>
        get() = if(selected) resultOnSelect.title else super.title

    override val subtitle: String
        get() = if(selected) resultOnSelect.subtitle else super.subtitle

    /**
     * JsonIgnore on the getter stops Jackson from trying to serialize the composable lambda,
     * whichever of the two objects supplies it.
     */
    @get:JsonIgnore
    override val content: (@Composable (selected:Boolean) -> Unit)?
        get() = if(selected) resultOnSelect.content else super.content

    override val contentHeight: Int?
        get() = if(selected) resultOnSelect.contentHeight else super.contentHeight

    override val result: Any?
        get() = resultOnSelect.result

    override val callbacks: List<ActionResultCallback>
        get() = resultOnSelect.callbacks

    override val executedCallback: ((Any?)->Unit)?
        get() = resultOnSelect.executedCallback

    /**
     * Follows the same selection rule as title, so the text form always matches what is shown for
     * the current state.
     */
    override fun getTitleString(): String
        = if(selected) resultOnSelect.getTitleString() else super.getTitleString()

    /**
     * Only the wrapped result's onRender runs. The base implementation is never invoked for the
     * wrapper.
     */
    override fun onRender() {
        resultOnSelect.onRender()
    }

    override fun copy(
        logo: Any?,
        title: List<ActionResultTitle>?,
        subtitle: String?,
        result: Any?,
        callbacks: List<ActionResultCallback>?,
        content: (@Composable (Boolean) -> Unit)?,
        contentHeight: Int?,
        score: Int?,
        executedCallback: ((Any?) -> Unit)?
    ): ActionResult {
        // Result, callbacks and executedCallback must go into the copy of resultOnSelect, because
        // the getters read them only from there. Display fields stay on the wrapper, taken from its
        // own unselected values.
        return ActionResultSelectionWrapper(
            resultOnSelect.copy(
                result = result,
                callbacks = callbacks,
                executedCallback = executedCallback
            ),
            actionId,
            logo ?: super.logo,
            title ?: super.title,
            subtitle ?: super.subtitle,
            content  ?: super.content,
            contentHeight ?: super.contentHeight,
            pluginId,
            score ?: this.getScore()
        )
    }
}
