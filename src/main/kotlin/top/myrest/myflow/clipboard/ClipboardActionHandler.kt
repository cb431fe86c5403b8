/*
 * Serves clipboard history as action results and opens the clipboard function page on a hot event.
 * With no args, queryArgAction returns an entry that leads to the function page and, if the limit
 * allows, appends a wildcard search. Otherwise it searches ClipboardRepo with the user's args plus
 * fixed filter tokens. Each hit gets a calcScore score, a time-ago suffix, and copy and delete
 * callbacks.
 */
package top.myrest.myflow.clipboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.ActionTitles
import top.myrest.myflow.action.asSuggestionResult
import top.myrest.myflow.action.getHighlight
import top.myrest.myflow.action.getPlain
import top.myrest.myflow.action.getSeparateByBundledLanguage
import top.myrest.myflow.action.getSubtitle
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.component.Composes
import top.myrest.myflow.db.Page
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.HotEventType
import top.myrest.myflow.event.ClipboardChangedEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.util.DateFormats
import top.myrest.myflow.util.SearchingHighlightTitle
import top.myrest.myflow.util.SearchingSyntax
import top.myrest.myflow.util.compact
import top.myrest.myflow.util.singleList

class ClipboardActionHandler : ActionRequireArgHandler() {
    /**
     * Each new instance registers ClipboardChangedListener on the EventBus.
     */
    init {
        EventBus.addListener(ClipboardChangedEvent::class.java, ClipboardChangedListener)
    }

    /**
     * After any of these characters, the time-ago suffix is attached without a separating space.
     */
    private val stopChars = "`~!^-_|;:'\",.".toSet()
    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> = ActionArgMode.NOTHING to ActionArgType.STRING.singleList()

    override val funcPageResults get() = listOf(getClipboardFuncPageResult())

    override val isSupportHotEventTrigger = true
    override fun triggerOnHotEvent(hotEventType: HotEventType) {
        // This does nothing when no action window provider is set; otherwise it pins or reopens
        // the clipboard page under the builtin plugin id.
        Composes.actionWindowProvider?.pinOrOpenExist("top.myrest.myflow.builtin", getClipboardFuncPageResult())
    }

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        if (param.args.isEmpty()) {
            val gotoFuncPage = gotoFuncPage()
            if (param.sizeLimit > 1) {
                // The nested call has a non-empty arg, so it recurses only once, and it keeps the
                // same sizeLimit.
                gotoFuncPage.addAll(queryArgAction(param.copy(args = listOf(ActionParam.Arg("*", ActionArgType.STRING)))))
            }
            return gotoFuncPage
        }
        val args = param.args.map { it.value.toString() }.toMutableList()
        // These tokens are appended after the user's args, so every search carries the same fixed
        // filters.
        args.add("type:text")
        args.add("off:file")
        args.add("off:image")
        // kw is what the repo matched on, and it drives the highlighting below.
        val (kw, rs) = ClipboardRepo.searchText(args, Page(1, param.sizeLimit))
        // Blank entries are dropped, and titles use a compacted copy of the text while the copy
        // callback still gets the raw text.
        return rs.filter { it.text.isNotBlank() }.map {
            val text = compact(it.text)
            val highlight = SearchingSyntax.highlightTitle(kw, text)
            val score = calcScore(highlight)
            // The list is copied to a mutable one so the suffix can be appended.
            val titles = ActionTitles.omitExceed(highlight.titles).toMutableList()
            val lastChar = titles.last().value.last()
            // For example, a title ending in "hello" gets a space before the time-ago text, while
            // one ending in "." or whitespace gets none.
            val sep = if (lastChar.isWhitespace() || stopChars.contains(lastChar)) {
                ""
            } else {
                " "
            }
            val suffix = sep + DateFormats.toTimeAgoFormat(it.copyAt)
            titles.add(suffix.getSubtitle())
            // The id embeds the compacted text, so entries whose compacted text is the same share
            // an id.
            ActionResult(
                "clipboard:$text",
                "",
                score,
                "logos/clipboard.png",
                titles,
                text,
                it.asSuggestionResult(text),
                callbacks = listOf(
                    ActionResultCallback(
                        Icons.Outlined.ContentCopy,
                        AppInfo.currLanguageBundle.shared.copy,
                        it.text,
                        actionMethod = ActionMethod.COPY_RESULT
                    ),
                    ActionResultCallback(
                        Icons.Outlined.Delete,
                        AppInfo.currLanguageBundle.shared.remove,
                        it.id,
                        actionCallback = {
                            if (it is String) {
                                // The callback receives the entry id passed above and ignores
                                // anything that is not a String; the list is then refreshed.
                                ClipboardRepo.removeById(it)
                            }
                        },
                        actionWindowBehavior = ActionWindowBehavior.REFRESH_LIST
                    )
                )
            )
        }
    }

    /**
     * This returns a mutable list so queryArgAction can append search results. Its fixed score of
     * 100 is above the at most 90 that calcScore gives clipboard hits.
     */
    private fun gotoFuncPage(): MutableList<ActionResult> {
        return mutableListOf(
            ActionResult(
                "clipboard",
                "top.myrest.myflow.builtin",
                100,
                "logos/clipboard.png",
                listOf(
                    AppInfo.currLanguageBundle.shared.open.getPlain(),
                    getSeparateByBundledLanguage(),
                    AppInfo.currLanguageBundle.shared.clipboard.getHighlight()
                ),
                "",
                getClipboardFuncPageResult(),
                callbacks = singleCallback(actionMethod = ActionMethod.GOTO_FUNC_PAGE)
            )
        )
    }

    // Lowers the score by the length of unmatched text lying between highlighted parts.
    private fun calcScore(highlight: SearchingHighlightTitle): Int {
        var unHitLen = 0
        var lastIsHit = false
        // lastIsHit is never reset, so after the first highlighted title, every later highlighted
        // title adds the length of the title just before it, whatever that title's type.
        for (idx in 0..highlight.titles.size - 1) {
            val title = highlight.titles[idx]
            if (title.type.isHighlight) {
                if (lastIsHit) {
                    val lastHit = highlight.titles[idx - 1]
                    unHitLen += lastHit.value.length
                }
                lastIsHit = true
            }
        }
        // For example, titles [highlight "ab", plain "xyz", highlight "c"] give unHitLen 3 and a
        // score of 90 - 4/2 = 88. A single highlight gives 90 - 1/2 = 90 under integer division.
        return 90 - (unHitLen + 1) / 2
    }
}
