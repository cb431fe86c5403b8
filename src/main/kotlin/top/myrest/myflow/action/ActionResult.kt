/*
 * One result an action shows in the result list: an id, display data, callbacks and optional
 * Compose content. Fields marked JsonIgnore (logo, result, content, contentHeight,
 * executedCallback) are left out when Jackson serializes the object. The UI state fields selected
 * and selectedCallbackIndex can be changed after construction, and the joined title string is
 * computed on first request and then reused.
 */
package top.myrest.myflow.action

import androidx.compose.runtime.Composable
import com.fasterxml.jackson.annotation.JsonIgnore

open class ActionResult(
    val actionId: String,
    var pluginId: String = "",
    private val score: Int = ACTION_DEFAULT_SCORE,

    @JsonIgnore
    open val logo: Any? = null,
    open val title: List<ActionResultTitle> = emptyList(),
    open val subtitle: String = "",

    @JsonIgnore
    open val result: Any? = null,
    open val callbacks: List<ActionResultCallback> = emptyList(),

    @JsonIgnore
    open val content: (@Composable (Boolean) -> Unit)? = null,
    @JsonIgnore
    open val contentHeight: Int? = null,

    @JsonIgnore
    open val executedCallback: ((Any?) -> Unit)? = null
) {

    /**
     * Clamps the stored score, so 150 reads as 100 and -5 reads as 0.
     */
    fun getScore(): Int {
        return when {
            score < 0 -> 0
            score > 100 -> 100
            else -> score
        }
    }

    open fun onRender() {

    }

    /**
     * Volatile so a change made on one thread is seen by reads on other threads.
     */
    @Volatile
    var selected = false

    var selectedCallbackIndex = 0

    /**
     * Joins the title parts once and caches the text; if a subclass's title changes later, the
     * cached string stays the same.
     */
    open fun getTitleString(): String {
        if (this.titleStr == null) {
            this.titleStr = this.title.joinToString("") { it.value }
        }
        return this.titleStr ?: ""
    }

    /**
     * A null argument means "keep the current value", so copy cannot clear a field to null. The
     * score is taken already clamped through getScore.
     */
    open fun copy(
        logo: Any? = null,
        title: List<ActionResultTitle>? = null,
        subtitle: String? = null,
        result: Any? = null,
        callbacks: List<ActionResultCallback>? = null,
        content: (@Composable (Boolean) -> Unit)? = null,
        contentHeight: Int? = null,
        score: Int? = null,
        executedCallback: ((Any?) -> Unit)? = null
    ): ActionResult {
        return ActionResult(
            actionId,
            pluginId,
            score ?: this.getScore(),
            logo ?: this.logo,
            title ?: this.title,
            subtitle ?: this.subtitle,
            result ?: this.result,
            callbacks ?: this.callbacks,
            content ?: this.content,
            contentHeight ?: this.contentHeight,
            executedCallback ?: this.executedCallback
        )
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("pluginId=$pluginId")
        sb.append(",actionId=$actionId")
        sb.append(",title=${this.getTitleString()}")
        sb.append(",subtitle=$subtitle")
        sb.append(",score=${this.getScore()}")
        // The logo is only printed when it is a String; other logo types are left out.
        if (logo is String) {
            sb.append(",logo=${logo}")
        }
        return sb.toString()
    }

    private var titleStr: String? = null

}
