/*
 * Turns a typed argument into a live timer result, counting up from now for "start" or down to an
 * end time parsed by Dates.parseFormula, or to end times saved under an alias. queryArgAction
 * picks the case and passes the end time, a label and save or delete callbacks through
 * startBackwardTiming or startForwardTiming into startTiming. startTiming builds one custom result
 * whose composable ticks every 100 ms. The saved countdowns live in TimingCountRepo, which the
 * constructor registers with MyDb.
 */
package top.myrest.myflow.timing

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Save
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import cn.hutool.core.date.DatePattern
import cn.hutool.core.date.DateUtil
import kotlinx.coroutines.delay
import java.util.Date
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.asSuggestionResult
import top.myrest.myflow.action.customContentResult
import top.myrest.myflow.action.getPlain
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.ResultTitleViewer
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.db.Page
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.util.javaClassName
import top.myrest.myflow.util.singleList

class TimerActionHandler : ActionRequireArgHandler() {
    init {
        // Registers the repo under its class name when the handler is built, so it is in
        // MyDb.repos before any save, search or remove below.
        MyDb.repos[TimingCountRepo.javaClassName] = TimingCountRepo
    }

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        // args is non-empty here because argRequireMode demands a non-empty argument.
        val firstArg = param.args.first().strValue
        if (firstArg.equals("start", ignoreCase = true)) {
            return startForwardTiming()
        }
        val name: String
        val endAt: Long
        if (param.args.size > 1) {
            name = firstArg
            // Remaining args are joined with no separator, so "exam", "1h", "30m" parse as
            // "1h30m"; an unparsable formula gives no results.
            endAt = Dates.parseFormula(param.args.drop(1).joinToString("") { it.strValue })?.time ?: return emptyList()
        } else {
            // A lone argument is first tried as an alias; each match gives its own countdown,
            // using the document id as the label and a delete callback instead of save.
            val saved = TimingCountRepo.searchByAlias(firstArg, Page(1, param.sizeLimit))
            if (saved.isNotEmpty()) {
                return saved.stream().flatMap {
                    startBackwardTiming(param, it.endAt, it.id!!, getRemoveCallback(it)).stream()
                }.toList()
            }
            endAt = Dates.parseFormula(firstArg)?.time ?: return emptyList()
            name = ""
        }
        return startBackwardTiming(param, endAt, name, getSaveCallback(name, endAt))
    }

    private fun getRemoveCallback(doc: TimeCountdownDoc) = listOf(
        ActionResultCallback(Icons.Outlined.Delete, AppInfo.currLanguageBundle.shared.delete, doc.id, actionCallback =
        {
            if (it is String) TimingCountRepo.removeById(it)
        }, actionWindowBehavior = ActionWindowBehavior.REFRESH_LIST)
    )

    /**
     * Without a name there is nothing to save under, so unnamed countdowns get no save button.
     */
    private fun getSaveCallback(name: String, endAt: Long) =
        if (name.isEmpty()) emptyList() else listOf(
            ActionResultCallback(
                Icons.Outlined.Save, AppInfo.currLanguageBundle.shared.save, name + ":" + endAt,
                ///TODO 可以加toast
                actionCallback =
                {
                    if (it is String) {
                        // The payload is split at the last colon, so "a:b:5000" saves name "a:b"
                        // with end 5000; index > 0 also rejects an empty name.
                        val index = it.lastIndexOf(':')
                        if (index > 0) {
                            TimingCountRepo.save(it.substring(0, index), it.substring(index + 1).toLong())
                        }
                    }
                }, actionWindowBehavior = ActionWindowBehavior.NOTHING
            )
        )

    private fun startBackwardTiming(
        param: ActionParam,
        endAt: Long,
        name: String,
        callbacks: List<ActionResultCallback>
    ) = startTiming(
        endAt,
        name + " " + AppInfo.currLanguageBundle.phrase.timing.endAt,
        callbacks,
        if (param.isAnyKeyword) name else (param.keyword + " " + name)
    )

    /**
     * Forward timing uses the startAt phrase alone as its prefix; startTiming relies on that exact
     * match to count up rather than down.
     */
    private fun startForwardTiming() =
        startTiming(System.currentTimeMillis(), AppInfo.currLanguageBundle.phrase.timing.startAt, emptyList(), "")

    private fun startTiming(
        fixAt: Long,
        namePrefix: String,
        callbacks: List<ActionResultCallback>,
        suggestion: String
    ) = listOf(
        customContentResult(
            "timing", 100, asSuggestionResult(suggestion), callbacks,
            {
                // These remembered copies hold the current fixAt and namePrefix, because the
                // LaunchedEffect below starts once and would otherwise keep the values from its
                // first run.
                val prevFixAt = remember { mutableStateOf(0L) }
                val result = remember { mutableStateOf(timingResult) }
                val subtitle = remember { mutableStateOf("") }
                val prevNamePrefix = remember { mutableStateOf("") }
                // The subtitle is rebuilt only when the timer target or label changes, not on
                // every recomposition.
                if (prevFixAt.value != fixAt || prevNamePrefix.value != namePrefix) {
                    prevFixAt.value = fixAt
                    prevNamePrefix.value = namePrefix
                    subtitle.value = (namePrefix + " " + DateUtil.format(Date(fixAt), DatePattern.NORM_DATETIME_MS_FORMATTER))
                }
                //每100毫秒刷新一次计时标题
                LaunchedEffect(Unit) {
                    while (true) {
                        delay(100)
                        val now = System.currentTimeMillis()
                        val timing =
                            if (prevNamePrefix.value == AppInfo.currLanguageBundle.phrase.timing.startAt) {
                                now - prevFixAt.value
                            } else {
                                prevFixAt.value - now
                            }.let(Timings::toTimingTitles)
                        // Each tick copies the shared template, so only title and subtitle differ
                        // between updates.
                        result.value = timingResult.copy(title = timing, subtitle = subtitle.value)
                    }
                }
                //显示计时器时固定窗口，销毁时恢复原来的固定状态
                DisposableEffect(Unit) {
                    Composes.actionWindowProvider?.state?.pinWindow(remember = false)
                    onDispose { Composes.actionWindowProvider?.state?.restorePinState() }
                }
                ResultTitleViewer(result.value)
            })
    )


    /**
     * The handler accepts only a non-empty argument list of string type.
     */
    override val argRequireMode = ActionArgMode.REQUIRE_NOT_EMPTY to ActionArgType.STRING.singleList()


    /**
     * Empty template result with the timing logo, filled in per tick by copy.
     */
    private val timingResult = ActionResult("", "", 0, "logos/timing.png", listOf(getPlain("")))
}
