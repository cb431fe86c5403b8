/*
 * Answers date-calculator queries by turning the argument text into result rows. queryArgAction
 * tries three readings in order: the keyword "now", a day count between two dates split on a
 * hyphen, and finally a formula handed to Dates.parseFormula. The first reading that yields
 * anything is returned, and a query that fits none gives an empty list. Every row shares the same
 * actionId, logo and a score of 100.
 */
package top.myrest.myflow.timing

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import cn.hutool.core.date.DatePattern
import cn.hutool.core.date.DateUtil

import java.util.Date

import kotlinx.coroutines.delay

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.customContentResult
import top.myrest.myflow.action.getPlain
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.component.ResultTitleViewer
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.util.removeEndDot
import top.myrest.myflow.util.singleList

class DateCalculatorActionHandler : ActionRequireArgHandler() {

    private val actionId = "calculator.date"
    override val argRequireMode = ActionArgMode.REQUIRE_NOT_EMPTY to ActionArgType.STRING.singleList()

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        // The argument words are joined with spaces, and the pair returned by removeEndDot feeds
        // both the matching text and the flag that picks which "now" result to show.
        val (formula, found) = removeEndDot(param.argsToString(" "))
        when (formula) {
            "now" -> return if (found) {
                packResult(Date())
            } else {
                listOf(getNowResult())
            }
        }
        // The day-count reading runs before formula parsing, so text with an odd number of hyphens
        // whose two halves both parse as dates is read as a range, never as a formula.
        val resultList = calcDayBetween(formula)
        if (resultList.isNotEmpty()) {
            return resultList
        }
        return Dates.parseFormula(formula)?.let {
            packResult(it)
        } ?: emptyList()
    }

    /**
     * The content composable keeps its own Date state, so the row shows a ticking clock rather
     * than the moment the query ran.
     */
    private fun getNowResult(): ActionResult {
        return customContentResult(
            actionId,
            100,
            ActionKeywordNowResult(),
            content = {
                var now by remember { mutableStateOf(Date()) }
                // refresh the shown time every 100 ms
                LaunchedEffect(Unit) {
                    // LaunchedEffect(Unit) starts this loop once per composition, and it is
                    // cancelled when the row leaves the composition, so the endless loop ends with
                    // the row.
                    while (true) {
                        delay(100)
                        now = Date()
                    }
                }
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This inner ActionResult, with its empty actionId, is built only so
                    // ResultTitleViewer can draw the title and subtitle.
                    ResultTitleViewer(
                        actionResult = ActionResult(
                            actionId = "",
                            logo = "logos/datetime.png",
                            title = listOf(
                                getPlain(
                                    value = DateUtil.format(
                                        now, DatePattern.NORM_DATETIME_MS_FORMATTER
                                    )
                                )
                            ),
                            subtitle = AppInfo.currLanguageBundle.shared.copyResult
                        )
                    )
                }
            },
        )
    }

    /**
     * The Date itself becomes the row's result value, while the title shows it formatted with
     * milliseconds.
     */
    private fun packResult(date: Date): List<ActionResult> {
        return listOf(
            ActionResult(
                actionId = actionId,
                score = 100,
                logo = "logos/datetime.png",
                title = listOf(
                    getPlain(
                        value = DateUtil.format(date, DatePattern.NORM_DATETIME_MS_FORMATTER)
                    )
                ),
                subtitle = AppInfo.currLanguageBundle.shared.copyResult,
                result = date
            )
        )
    }

    /**
     * Only an odd number of hyphens is accepted, so the middle one splits the text into two date
     * strings.
     */
    private fun calcDayBetween(formula: String): List<ActionResult> {
        val lineIndexes = arrayListOf<Int>()
        formula.forEachIndexed { i, char ->
            if (char == '-') {
                lineIndexes.add(i)
            }
        }
        // the middle '-' of an odd count separates the two dates
        if (lineIndexes.isEmpty() || lineIndexes.size % 2 == 0) {
            return emptyList()
        }
        // Example: hyphens at indexes 4, 7, 10, 15 and 18 give a size of 5, and 5 / 2 = 2 selects
        // index 10, leaving two hyphens on each side.
        val idx = lineIndexes[lineIndexes.size / 2]
        val startStr = formula.substring(0, idx)
        val endStr = formula.substring(idx + 1)
        // A leading or trailing split hyphen leaves one side empty, and that side is rejected
        // before any parsing.
        if (startStr.isEmpty() || endStr.isEmpty()) {
            return emptyList()
        }
        val startDate = Dates.toDate(startStr) ?: return emptyList()
        val endDate = Dates.toDate(endStr) ?: return emptyList()
        // Passing false tells Hutool not to truncate both dates to the start of the day, so their
        // time-of-day parts count too.
        val result = DateUtil.betweenDay(startDate, endDate, false)
        // The count is both the row's result and the payload of a copy callback.
        return listOf(
            ActionResult(
                actionId = actionId,
                score = 100,
                logo = "logos/datetime.png",
                title = listOf(
                    getPlain(
                        value = "$result ${AppInfo.currLanguageBundle.phrase.timing.day}"
                    )
                ),
                subtitle = AppInfo.currLanguageBundle.shared.copyResult,
                result = result,
                callbacks = singleCallback(result = result, actionMethod = ActionMethod.COPY_RESULT)
            )
        )
    }
}
