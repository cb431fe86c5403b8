/*
 * Orders action results by an integer weight, highest first. The weight is computed once per
 * result unique key and cached for the comparator's lifetime. It combines a content score scaled
 * by 10000 with recency and usage terms taken from each plugin's stored weight factors, which are
 * loaded once at construction. The suggest-count term uses a random multiplier, so caching keeps
 * every comparison of the same key consistent within one sort.
 */
package top.myrest.myflow.action

import cn.hutool.core.util.RandomUtil
import top.myrest.myflow.baseimpl.util.ActionUtilities
import top.myrest.myflow.component.Composes
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Comparator
import java.util.stream.Collectors

//重新排列动作结果
internal class ResultReorderComparator(list: List<ActionResult>) : Comparator<ActionResult> {
    private val log: Logger = LoggerFactory.getLogger(ResultReorderComparator::class.java)

    /**
     * Sized to the result count with load factor 1, so one sort's keys fit without resizing.
     */
    private val weightCache = HashMap<String, Int>(list.size, 1f)

    //按结果唯一键加载各插件已记录的权重因子
    private val weightFactorMap = list.stream().map(ActionResult::pluginId).distinct().flatMap { ActionResultWeightRepo.getBy(it).entries.stream() }.collect(Collectors.toMap({ it.key }, { it.value }))

    /**
     * Scaling the score by 10000 puts each score point above any time weight. The threshold
     * 2140000000 / 10000 = 214000 caps each count before it is multiplied.
     */
    private val countBase = 10000

    //尽量避免乘法运算的结果越界
    private val countThreshold = 2140000000 / countBase

    private val weightComputer: (ActionResult) -> Int = { result ->
        var timeWeight = 0
        var countWeight = 0
        val uniqueKey = ActionUtilities.uniqueKey(result)
        val factor = weightFactorMap[uniqueKey]
        if (factor != null) {
            // The two millisecond values are summed before conversion. For example, a combined
            // 7,200,000 ms gives 2 hours and a timeWeight of 1.
            val lastAt = factor.lastExecuteAt + factor.lastSuggestAt

            //转换为小时级后减半
            val hours = (lastAt / 1000 / 60 / 60).toInt()
            timeWeight = hours shr 1
            if (factor.executeCount > 0) {
                // For example, 3 executions add 30000.
                countWeight = minOf(factor.executeCount, countThreshold) * countBase
            }
            if (factor.suggestCount > 0) {
                // RandomUtil.randomInt(10000) yields 0..9999, so 3 suggestions add anywhere from 0
                // to 29997.
                countWeight += minOf(factor.suggestCount, countThreshold) * RandomUtil.randomInt(countBase)
            }
        }
        val scoreWeight = calcScore(result) * countBase
        val weight = scoreWeight + timeWeight + countWeight
        log.info("get {} weight: {}+{}+{}={}", uniqueKey, scoreWeight, timeWeight, countWeight, weight)
        weight
    }

    private fun calcScore(actionResult: ActionResult): Int {
        var finalScore = actionResult.getScore()
        val actionId = actionResult.actionId
        //扣非字母字符
        finalScore -= actionId.count { !it.isLetter() }
        val titleStr = actionResult.getTitleString()
        val window = Composes.actionWindowProvider
        if (titleStr == window?.action) {
            //与当前输入相同则降分，最多降至0分
            finalScore -= minOf(titleStr.length * 10, finalScore)
        }
        val pluginId = actionResult.pluginId
        finalScore += pluginId.count { it.isLetter() && it.isLowerCase() }
        if (actionResult.logo != null) {
            finalScore += 1
        }
        if (actionResult.result != null) {
            //查找标题最长前缀字符连续匹配长度
            val resultStr = actionResult.result.toString()
            var i = 0
            val size = minOf(50, resultStr.length)
            // Counts the leading characters shared by the result text and the title, checking at
            // most 50. Each match adds 2, so a full 50-character match reaches the cap of 100.
            while (i < size) {
                val c1 = resultStr.getOrNull(i)
                val c2 = titleStr.getOrNull(i)
                if (c1 == null || c2 == null || c1 != c2) {
                    break
                }
                i++
            }
            finalScore += minOf(100, i shl 1)
        }
        if (!actionResult.subtitle.isBlank()) {
            finalScore += 1
        }
        if (actionResult.executedCallback != null) {
            finalScore += 1
        }
        if (actionResult.content != null) {
            finalScore += 10
        }
        finalScore += actionResult.callbacks.size

        return finalScore
    }

    override fun compare(e1: ActionResult, e2: ActionResult): Int {
        // The weight is evaluated only the first time a key is seen. Results that share a unique
        // key also share one weight.
        val v1 = weightCache.computeIfAbsent(ActionUtilities.uniqueKey(e1)) { weightComputer(e1) }
        val v2 = weightCache.computeIfAbsent(ActionUtilities.uniqueKey(e2)) { weightComputer(e2) }
        //按权重降序
        return v2.compareTo(v1)
    }
}
