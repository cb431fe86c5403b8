/*
 * Fits a list of title segments into a display width. A character whose UTF-8 form takes more than
 * one byte counts as width 2, and any other counts as 1. omitExceed first shortens plain segments,
 * widest first, through omitPlain. It then cuts or drops segments from the end and appends a "..."
 * marker when it had to trim. getStartByWidth supplies the width-bounded prefixes both steps use.
 */
package top.myrest.myflow.action

import top.myrest.myflow.AppInfo

object ActionTitles {
    /**
     * Mutates and returns the given list; safeWidth keeps room for the trailing marker, e.g.
     * maxWidth 30 gives safeWidth 27.
     */
    fun omitExceed(titles: MutableList<ActionResultTitle>, maxWidth: Int = AppInfo.actionWindow.width / 15): List<ActionResultTitle> {
        var width = titles.sumOf { it.value.width() }
        //是否超出范围
        if (width <= maxWidth)
            return titles
        //预留omit空间
        val safeWidth = maxWidth - omit.value.length
        //依次缩减
        titles.indices.sortedByDescending { titles[it].value.width() }.forEach { idx ->
            width = omitPlain(titles, idx, width, safeWidth)
            if (width <= maxWidth)
                return titles
        }
        //如果最长的仍超过长度，则由最后一项开始，移除&缩减
        while (width > safeWidth && titles.size > 0) {
            val title = titles.last()
            val titleWidth = title.value.width()
            if (title.type.isHighlight) {
                //预计移除长度
                val excludeWidth = width - titleWidth
                val includeWidth = safeWidth - excludeWidth
                if (includeWidth > 0) {
                    val pair = title.value.getStartByWidth(includeWidth)
                    width = excludeWidth + pair.second
                    if (pair.first.isEmpty())
                        titles.removeLast()
                    else
                        titles[titles.lastIndex] = getHighlight(pair.first)
                }
            }
            if (width > safeWidth) {
                titles.removeLast()
                width -= titleWidth
            }
        }
        titles.add(omit)
        return titles
    }

    private val omit = getPlain("...")
    /**
     * 处理普通字符串，满足范围
     * @param idx idx
     * @param width 当前宽度
     * @param safeWidth 最大安全宽度
     */
    private fun omitPlain(titles: MutableList<ActionResultTitle>, idx: Int, width: Int, safeWidth: Int): Int {
        // Returns the new total width; e.g. total 50, safeWidth 27 and a plain title of width 30
        // leave 20 for the others, so the title keeps a prefix of width up to 7 plus "...", giving
        // 20 + 7 + 3 = 30 when the prefix fills 7.
        val title = titles[idx]
        if (title.type.isHighlight)//高亮字符串，跳过
            return width
        val titleWidth = title.value.width()
        if (titleWidth <= omit.value.length)//较短的，跳过
            return width
        //预计移除长度
        val excludeWidth = width - titleWidth
        //预计缩减长度
        val includeWidth = safeWidth - excludeWidth
        // When the other segments already fill safeWidth, the title becomes just "...".
        val pair = if (includeWidth > 0)
            title.value.getStartByWidth(includeWidth)
        else  "" to 0
        titles[idx] = if (pair.first.isEmpty())
            omit
        else
            getPlain(pair.first + omit.value)
        return excludeWidth + pair.second + omit.value.length
    }

    /**
     *  截取不超过最大宽度的前缀
     *
     * @param maxWidth 最大宽度
     * @return 前缀及其宽度
     */
    fun String.getStartByWidth(maxWidth: Int): Pair<String, Int> {
        val sb = StringBuilder()
        var width = 0
        var prefixWidth = 0
        // Every code point has width at least 1, so at most maxWidth of them can fit; e.g. "ab中文"
        // with maxWidth 4 yields ("ab中", 4).
        this.codePoints().limit(maxWidth.toLong()).forEach { codePoint ->
            if (width > maxWidth)
                return@forEach
            val c = codePoint.toChar()
            val w = c.width()
            width += w
            // A character that would push the width past maxWidth is skipped, so a wide character
            // never straddles the limit.
            if (width > maxWidth)
                return@forEach
            prefixWidth += w
            sb.appendCodePoint(codePoint)
        }
        return sb.toString() to prefixWidth
    }

    fun String.width(): Int = codePoints().map {
        it.toChar().width()
    }.sum()

    /**
     * E.g. '中' encodes to three UTF-8 bytes and counts 2, while 'a' counts 1.
     */
    private fun Char.width(): Int = if (this.toString().toByteArray(Charsets.UTF_8).size > 1) 2 else 1
}
