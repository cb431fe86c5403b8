/*
 * Persists clipboard entries and searches them. preId holds the id of the last saved or synced
 * entry so the listener can drop repeats. searchText turns prefixed arguments into Nitrite
 * filters. onSyncFrom applies entries from elsewhere and puts text or images back on the system
 * clipboard.
 */
package top.myrest.myflow.clipboard

import cn.hutool.crypto.SecureUtil
import java.util.concurrent.atomic.AtomicReference
import org.dizitart.no2.SortOrder
import org.dizitart.no2.objects.ObjectFilter
import org.dizitart.no2.objects.filters.ObjectFilters
import top.myrest.myflow.db.BaseRepo
import top.myrest.myflow.db.Page
import top.myrest.myflow.enumeration.ClipboardContentType
import top.myrest.myflow.enumeration.DataModifyMethod
import top.myrest.myflow.util.SearchingSyntax

object ClipboardRepo : BaseRepo<String, ClipboardDoc>(ClipboardDoc::class.java) {
    internal val preId = AtomicReference("")

    override fun saveDoc(doc: ClipboardDoc) {
        super.saveDoc(doc)
        // preId is set only after super.saveDoc returns, so a save that throws leaves the previous
        // id.
        preId.set(doc.id)
    }

    fun saveById(id: String, type: ClipboardContentType, text: String, value: String) {
        if (id.isEmpty()) return
        val newId = SecureUtil.md5(type.name + text + value)
        val doc = ClipboardDoc(newId, System.currentTimeMillis(), type, text, value)
        // The old entry is removed before saving, so an unchanged edit, where newId equals id,
        // still ends with one stored entry instead of being deleted.
        removeById(id)
        saveDoc(doc)
    }

    fun searchText(args: List<String>, page: Page): Pair<String, List<ClipboardDoc>> {
        var sort = SortOrder.Descending
        val filters = mutableListOf<ObjectFilter>()
        val types = linkedSetOf<String>() // 要搜索的类型
        val disableTypes = linkedSetOf<String>() // 不搜索的类型
        val keywords = mutableListOf<String>()
        var keyword = ""
        // For example, ["type:text", "type:image", "off:image", "foo", "bar"] gives types {TEXT}
        // and keywords foo and bar. A later kw: or sort: argument overrides an earlier one.
        for (arg in args) {
            when {
                // ## 基础
                arg.startsWith("kw:") -> keyword = SearchingSyntax.fuzzyKeyword(arg.substring(3), true, true)

                arg.startsWith("ct:") -> {
                    val ct = arg.substring(3)
                    // An unparsable date range skips only this argument.
                    val (from, to) = SearchingSyntax.parseDateRange(ct) ?: continue
                    filters.add(ObjectFilters.gte(ClipboardDoc::copyAt.name, from))
                    filters.add(ObjectFilters.lte(ClipboardDoc::copyAt.name, to))
                }

                arg.equals("sort:asc", true) ||
                        arg.equals("sort:ascending", true) -> {
                    sort = SortOrder.Ascending
                }

                arg.equals("sort:desc", true) ||
                        arg.equals("sort:descending", true) -> {
                    sort = SortOrder.Descending
                }

                // ## 命令
                arg.startsWith("type:") -> types.add(arg.substring(5).uppercase())

                arg.startsWith("off:") -> disableTypes.add(arg.substring(4).uppercase())

                // ## 其他
                else -> keywords.add(arg)
            }
        }

        // Disabled types win over requested ones. There is no default type, so with none left the
        // search returns an empty list without querying.
        types.removeAll(disableTypes)
        if (types.isEmpty()) return keyword to emptyList()

        // 剩余没有加命令的关键词，按*连接起来再分词
        if (keyword.isEmpty()) {
            // Used only when no kw: argument was given. For example, foo and bar become "foo*bar"
            // before fuzzyKeyword.
            keyword = SearchingSyntax.fuzzyKeyword(keywords.joinToString("*"), true, true)
        }

        // TEXT 类型走全文，其他类型都走类型匹配
        if (keyword.isNotEmpty() && keyword != "*" && types.contains("TEXT")) {
            // text是全文匹配
            val anyOf: MutableList<ObjectFilter> = mutableListOf(ObjectFilters.text("text", keyword))
            // With a keyword, TEXT entries match by full-text search, and requested FILE or IMAGE
            // entries are OR-ed in by type alone. Without a keyword, every requested type matches
            // by type.
            if (types.contains("FILE"))
                anyOf.add(ObjectFilters.eq(ClipboardDoc::type.name, ClipboardContentType.FILE))
            if (types.contains("IMAGE"))
                anyOf.add(ObjectFilters.eq(ClipboardDoc::type.name, ClipboardContentType.IMAGE))

            if (anyOf.size > 1) filters.add(ObjectFilters.or(*anyOf.toTypedArray()))
            else filters.add(anyOf.first())
        } else filters.add(
            ObjectFilters.`in`(
                ClipboardDoc::type.name,
                *types.toTypedArray()
            )
        )

        // The filters are AND-ed, so a ct: range narrows the match. Results are sorted by copyAt,
        // newest first unless an ascending sort was given.
        val filter = ObjectFilters.and(*filters.toTypedArray())
        val docs = getBy(filter, page.sortBy(ClipboardDoc::copyAt.name, sort))
        return keyword to docs
    }

    override fun onSyncFrom(method: DataModifyMethod, doc: ClipboardDoc) {
        // Synced file entries are neither stored nor placed on the clipboard.
        if (doc.type.isFile()) return
        super.onSyncFrom(method, doc)
        // preId is set before writing the clipboard, so a resulting change event that hashes to
        // this id is skipped by the listener.
        preId.set(doc.id)
        if (doc.type.isImage())
            (doc.image)?.let { Clipboards.setImage(it) }
        if (doc.type.isText())
            Clipboards.setText(doc.text)
    }
}
