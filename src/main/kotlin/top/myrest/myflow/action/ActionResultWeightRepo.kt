/*
 * Stores ActionResultWeightFactorDoc records and keeps an in-memory map of them for each plugin.
 * saveExecuted looks for a doc in that map, then in the database, and bumps it or creates one. It
 * then saves the doc, puts it back in the map and deletes docs whose execute and suggest times are
 * both older than defaultAliveTime. getBy fills the map for a plugin on first use.
 */
package top.myrest.myflow.action

import cn.hutool.core.map.ReferenceConcurrentMap
import cn.hutool.core.util.ReferenceUtil
import java.lang.System.currentTimeMillis
import java.util.concurrent.ConcurrentHashMap
import org.dizitart.no2.objects.filters.ObjectFilters
import org.slf4j.LoggerFactory
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.baseimpl.util.ActionUtilities
import top.myrest.myflow.db.BaseRepo
import top.myrest.myflow.db.Page
import top.myrest.myflow.enumeration.DataModifyMethod
import top.myrest.myflow.util.defaultAliveTime

object ActionResultWeightRepo : BaseRepo<Int, ActionResultWeightFactorDoc>(ActionResultWeightFactorDoc::class.java, false) {
    private val log = LoggerFactory.getLogger(this::class.java)
    /**
     * Inner maps are held by soft references, so memory pressure can drop one; the next getBy then
     * reloads it from the database.
     */
    private val cache = ReferenceConcurrentMap<String, ConcurrentHashMap<String, ActionResultWeightFactorDoc>>(ConcurrentHashMap(), ReferenceUtil.ReferenceType.SOFT)
    @Synchronized
    fun saveExecuted(result: ActionResult, eStep: Int = 0, sStep: Int = 0) {
        if (!UserInfos.isActivated()) {
            log.info("your license is expired")
            return
        }
        val pluginId = result.pluginId
        val uniqueKey = ActionUtilities.uniqueKey(result)
        if(pluginId.isEmpty() || uniqueKey.isEmpty())
            return
        // A cached or stored doc is updated in place; otherwise a new doc starts with eStep
        // executions and sStep suggestions.
        val doc = (getBy(pluginId)[uniqueKey] ?: getOne(ObjectFilters.and(ObjectFilters.eq("pluginId", pluginId), ObjectFilters.eq("actionId", result.actionId))))
            ?.update(eStep, sStep)
            ?: ActionResultWeightFactorDoc(pluginId, result.actionId, eStep, suggestCount = sStep)
        saveDoc(doc)
        getBy(pluginId)[uniqueKey] = doc
        // A doc is removed only when both timestamps are stale; a recent execution or a recent
        // suggestion alone keeps it.
        removeBy(ObjectFilters.and(
            ObjectFilters.lt("lastExecuteAt", currentTimeMillis() - defaultAliveTime),
            ObjectFilters.lt("lastSuggestAt", currentTimeMillis() - defaultAliveTime)
        ))
    }

    /**
     * Loads at most 100 docs for the plugin, newest executions first, keyed as pluginId.actionId;
     * docs beyond that are found in saveExecuted through the database query.
     */
    fun getBy(pluginId: String): ConcurrentHashMap<String, ActionResultWeightFactorDoc> =
        cache.computeIfAbsent(pluginId) { id ->
            getBy(ObjectFilters.eq("pluginId", id), Page(1, 100).sortByDesc("lastExecuteAt"))
                .associateByTo(ConcurrentHashMap()) { it.pluginId + "." + it.actionId }
        }

    override fun onSyncFrom(method: DataModifyMethod, doc: ActionResultWeightFactorDoc) {
    }
}
