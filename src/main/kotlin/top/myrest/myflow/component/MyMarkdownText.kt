/*
 * Renders a small markdown subset in two passes. parseMarkdownBlocks turns the text, line by line,
 * into heading, list item, code and paragraph blocks, and MyMarkdownText lays them out in a
 * column. Every block except code goes through MarkdownInline, which parses bold, code and link
 * spans with parseMarkdownInline and passes link clicks on by url. Both parses are remembered, so
 * they run again only when the text, or the link colour, changes.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders a markdown text: headings (#), list items (-, *, +), fenced code blocks and paragraphs, with
 * inline **bold**, `code` and [links](url); a click on a link calls onUrlClick with its url.
 */
@Composable
fun MyMarkdownText(modifier: Modifier = Modifier, value: String, onUrlClick: (String) -> Unit) {
    // Parsed once per value, while the colours below are read from the theme on every composition.
    val blocks = remember(value) { parseMarkdownBlocks(value) }
    val color = MaterialTheme.colors.onPrimary
    val linkColor = MaterialTheme.colors.onSecondary
    val bodySize = MaterialTheme.typography.h6.fontSize
    Column(modifier) {
        for (block in blocks) {
            when (block.type) {
                MarkdownBlockType.HEADING -> MarkdownInline(
                    block.text, color, linkColor, headingSize(block.level), FontWeight.Bold, Modifier.padding(top = 8.dp, bottom = 4.dp), onUrlClick
                )

                // The indent grows by 12 dp per level; e.g. an item indented by four spaces has
                // level 2 and starts 24 dp in.
                MarkdownBlockType.LIST_ITEM -> Row(Modifier.padding(start = (block.level * 12).dp, bottom = 2.dp)) {
                    Text("•  ", color = color, fontSize = bodySize)
                    MarkdownInline(block.text, color, linkColor, bodySize, null, Modifier, onUrlClick)
                }

                // Code keeps its lines and spacing and is not parsed for inline markup.
                MarkdownBlockType.CODE -> Text(
                    block.text,
                    Modifier.fillMaxWidth().padding(vertical = 4.dp).background(MaterialTheme.colors.primaryVariant).padding(6.dp),
                    color = color,
                    fontSize = bodySize,
                    fontFamily = FontFamily.Monospace,
                )

                MarkdownBlockType.PARAGRAPH -> MarkdownInline(
                    block.text, color, linkColor, bodySize, null, Modifier.padding(bottom = 6.dp), onUrlClick
                )
            }
        }
    }
}

@Composable
private fun MarkdownInline(
    text: String,
    color: Color,
    linkColor: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight?,
    modifier: Modifier,
    onUrlClick: (String) -> Unit,
) {
    val annotated = remember(text, linkColor) { parseMarkdownInline(text, linkColor) }
    // A click anywhere calls back, but only an offset inside a link's annotation yields a url.
    ClickableText(
        annotated,
        modifier,
        TextStyle(color = color, fontSize = fontSize, fontWeight = fontWeight),
    ) { offset ->
        annotated.getStringAnnotations(URL_TAG, offset, offset).firstOrNull()?.let { onUrlClick(it.item) }
    }
}

/**
 * The tag under which parseMarkdownInline stores link urls and MarkdownInline looks them up.
 */
private const val URL_TAG = "URL"

/**
 * E.g. level 2 gives 19 sp, and levels 4 to 6 share 15 sp.
 */
private fun headingSize(level: Int): TextUnit = when (level) {
    1 -> 22.sp
    2 -> 19.sp
    3 -> 17.sp
    else -> 15.sp
}

internal enum class MarkdownBlockType { HEADING, LIST_ITEM, CODE, PARAGRAPH }

/**
 * level is the heading depth for headings and the indent depth for list items; other blocks keep
 * 0.
 */
internal data class MarkdownBlock(val type: MarkdownBlockType, val text: String, val level: Int = 0)

/**
 * Splits the text into blocks; consecutive plain lines join into one paragraph.
 */
internal fun parseMarkdownBlocks(value: String): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    val paragraph = mutableListOf<String>()
    val code = mutableListOf<String>()
    var inCode = false
    /**
     * Joins the collected plain lines with single spaces, so e.g. "one" and "two" become "one
     * two".
     */
    fun flushParagraph() {
        if (paragraph.isNotEmpty()) {
            blocks.add(MarkdownBlock(MarkdownBlockType.PARAGRAPH, paragraph.joinToString(" ")))
            paragraph.clear()
        }
    }
    for (line in value.lines()) {
        val trimmed = line.trim()
        // A fence line opens or closes a code block; anything after the backticks, such as a
        // language name, is ignored.
        if (trimmed.startsWith("```")) {
            if (inCode) {
                blocks.add(MarkdownBlock(MarkdownBlockType.CODE, code.joinToString("\n")))
                code.clear()
            } else {
                // Opening a fence ends the running paragraph, so that paragraph is not merged with
                // text after the block.
                flushParagraph()
            }
            inCode = !inCode
            continue
        }
        if (inCode) {
            // Lines inside a fence are kept untrimmed, so their indentation survives.
            code.add(line)
            continue
        }
        // One to six hashes followed by whitespace make a heading, so "#Title" or seven hashes
        // fall through to the other cases.
        val heading = Regex("^(#{1,6})\\s+(.*)$").find(trimmed)
        // Matched on the untrimmed line so that leading spaces give the depth; ordered markers
        // such as "1." also count, while "**bold**" does not, because no space follows the first
        // star.
        val listItem = Regex("^(\\s*)([-*+]|\\d+\\.)\\s+(.*)$").find(line)
        when {
            // A blank line only ends the paragraph and never makes a block of its own.
            trimmed.isEmpty() -> flushParagraph()
            heading != null -> {
                flushParagraph()
                // E.g. "## Setup" gives a heading of level 2 with the text "Setup".
                blocks.add(MarkdownBlock(MarkdownBlockType.HEADING, heading.groupValues[2], heading.groupValues[1].length))
            }

            listItem != null -> {
                flushParagraph()
                // The depth is the count of leading whitespace characters divided by two and
                // rounded down, with a tab counting as one; e.g. three spaces before "- x" give
                // level 1.
                blocks.add(MarkdownBlock(MarkdownBlockType.LIST_ITEM, listItem.groupValues[3], listItem.groupValues[1].length / 2))
            }

            else -> paragraph.add(trimmed)
        }
    }
    /**
     * A fence still open at the end yields its code, unless no line followed it.
     */
    if (inCode && code.isNotEmpty()) {
        blocks.add(MarkdownBlock(MarkdownBlockType.CODE, code.joinToString("\n")))
    }
    flushParagraph()
    return blocks
}

/**
 * Three alternatives: a link with its text in group 1 and, in group 2, a url without spaces or a
 * closing parenthesis; bold text without stars in group 3; and code without backticks in group 4.
 * At any one position they are tried in that order.
 */
private val inlineRegex = Regex("\\[([^\\]]+)]\\(([^)\\s]+)\\)|\\*\\*([^*]+)\\*\\*|`([^`]+)`")

/**
 * Styles links, bold and code spans; each link carries its url as a string annotation.
 */
internal fun parseMarkdownInline(text: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    // pos marks the end of the text already copied.
    var pos = 0
    for (m in inlineRegex.findAll(text)) {
        // Plain text between matches is copied unstyled.
        append(text.substring(pos, m.range.first))
        when {
            // Unmatched groups come back empty, so a non-empty group tells which alternative
            // matched.
            m.groupValues[1].isNotEmpty() -> {
                // The annotation spans exactly the styled link text, which is what the click
                // lookup in MarkdownInline hits.
                pushStringAnnotation(URL_TAG, m.groupValues[2])
                withStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)) { append(m.groupValues[1]) }
                pop()
            }

            m.groupValues[3].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(m.groupValues[3]) }
            else -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(m.groupValues[4]) }
        }
        // E.g. in "see [a](u) now" the match covers "[a](u)"; "see " is copied first, and pos then
        // points at " now".
        pos = m.range.last + 1
    }
    // Appends the tail after the last match, or the whole text when nothing matched.
    append(text.substring(pos))
}
