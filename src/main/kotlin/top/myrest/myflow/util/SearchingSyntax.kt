/*
 * Search helpers for action titles and filter expressions. highlightTitle splits a keyword on the
 * wildcards ? and *, then walks the title from left to right, matching each fragment
 * case-insensitively after the previous match and emitting plain and highlighted pieces.
 * parseDateRange builds on parseLongRange, which turns an "a-b" expression with optional ends into
 * a floor and ceiling pair. fuzzyKeyword adds * wildcards around a keyword.
 */
package top.myrest.myflow.util

import cn.hutool.core.date.DateUtil
import org.slf4j.LoggerFactory
import top.myrest.myflow.action.ActionResultTitle
import top.myrest.myflow.action.getHighlight
import top.myrest.myflow.action.getPlain

object SearchingSyntax {

    private val log = LoggerFactory.getLogger(SearchingSyntax::class.java)

    private val plainTitleMapper: (String) -> ActionResultTitle = { getPlain(it) }

    fun highlightTitle(keyword: String, title: String): SearchingHighlightTitle {
        if (keyword.isEmpty()) {
            // With nothing to match, the whole title becomes one plain piece.
            return SearchingHighlightTitle(emptyList(), mutableListOf(getPlain(title)))
        }

        var offset = 0
        val titles = mutableListOf<ActionResultTitle>()
        val highlights = keyword.toHighlights()

        for (h in highlights) {
            // The empty sentinel fragment forces the else branch, which appends any remaining tail
            // and stops. For example, keyword "ab*d" on title "xAbcD" gives plain "x", highlight
            // "Ab", plain "c", highlight "D". A fragment that is not found also ends the walk, and
            // later fragments are ignored.
            val idx = if (h.isEmpty()) -1 else title.indexOf(h, offset, true)
            if (idx >= 0) {
                val s = title.substring(offset, idx)
                if (s.isNotEmpty()) {
                    titles.add(plainTitleMapper(s))
                }

                offset = idx + h.length
                titles.add(getHighlight(title.substring(idx, offset)))
            } else {
                val s = title.substring(offset)
                if (s.isNotEmpty()) {
                    titles.add(plainTitleMapper(s))
                }

                break
            }
        }

        // Drops the sentinel so callers receive only the real fragments.
        return SearchingHighlightTitle(highlights.dropLast(1), titles)
    }

    /**
     * format yyyyMMdd-yyyyMMdd
     */
    fun parseDateRange(range: String): Pair<Long, Long>? {
        // Digits only; an empty token leaves that end of the range open.
        val validate: (String) -> Boolean = { it.isEmpty() || it.all { c -> c.isDigit() } }
        // Begin of day for the floor and end of day for the ceiling, so both end days are covered
        // in full.
        val parseFloor: (String) -> Long = { DateUtil.beginOfDay(DateUtil.parse(it, "yyyyMMdd")).time }
        val parseCeiling: (String) -> Long = { DateUtil.endOfDay(DateUtil.parse(it, "yyyyMMdd")).time }
        return parseLongRange(
            range,
            System.currentTimeMillis(),
            validate,
            parseFloor,
            parseCeiling
        )
    }

    fun parseLongRange(
        range: String, defaultMax: Long, validate: (String) -> Boolean,
        parseFloor: (String) -> Long, parseCeiling: (String) -> Long,
    ): Pair<Long, Long>? {
        if (range.isEmpty()) {
            return null
        }

        // "20200817-20200820" gives two tokens; "20200817" becomes ["20200817", ""], running up to
        // defaultMax; "-20200820" starts at 0; three or more parts fall through to null.
        val tokens = range.split("-").toMutableList()
        if (tokens.size == 1) {
            tokens.add("") // for 20200817-
        }

        if (tokens.size == 2) {
            if (validate(tokens.first()) && validate(tokens.last())) {
                var floor = 0L
                var ceiling = defaultMax
                // An exception from either parse lambda is logged and turned into null instead of
                // propagating.
                return try {
                    if (tokens.first().isNotEmpty()) {
                        floor = parseFloor(tokens.first())
                    }

                    if (tokens.last().isNotEmpty()) {
                        ceiling = parseCeiling(tokens.last())
                    }

                    if (ceiling < floor) {
                        // fit if ceiling is smaller than floor
                        ceiling = floor
                    }

                    floor to ceiling
                } catch (e: Exception) {
                    log.info("parse expression failed", e)
                    null
                }
            }
        }

        return null
    }

    fun fuzzyKeyword(keyword: String, fuzzyStart: Boolean = false, fuzzyEnd: Boolean = true): String {
        return if (keyword.isEmpty()) {
            ""
        } else {
            keyword.fuzzy(fuzzyStart, fuzzyEnd)
        }
    }

    /**
     * Runs of wildcards produce no empty fragments, e.g. "a**b?" gives ["a", "b", ""]; the
     * trailing empty string is the sentinel that highlightTitle relies on.
     */
    private fun String.toHighlights(): List<String> {
        return ArrayList<String>().apply {
            val sb = StringBuilder()

            this@toHighlights.forEach {
                when {
                    it != '?' && it != '*' -> sb.append(it)
                    sb.isNotEmpty() -> {
                        this.add(sb.toString())
                        sb.clear()
                    }
                }
            }

            if (sb.isNotEmpty()) {
                add(sb.toString())
            }

            add("")
        }
    }

    // make keyword fuzzy, such as abc -> *abc*
    private fun String.fuzzy(start: Boolean, end: Boolean): String {
        // Capped at 128 characters before any wildcard is added.
        var kw = if (this.length > 128) {
            this.substring(0, 128)
        } else {
            this
        }

        // The wildcard checks test the untruncated string; "abc" with both flags becomes "*abc*".
        if (start && !this.startsWith('*')) {
            kw = "*$kw"
        }

        // A trailing dot is stripped and suppresses the end wildcard, so "abc." yields "abc", or
        // "*abc" with fuzzyStart.
        if (kw.endsWith('.')) {
            kw = kw.removeSuffix(".")
        } else if (end && !this.endsWith('*')) {
            kw = "$kw*"
        }

        return kw
    }
}
