package com.melvinia.beacon.internal.ui.extensions

import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

/**
 * Renders HTML lists, which Html.fromHtml flattens: each item of an unordered list starts with a
 * bullet, each item of an ordered list with its number, indented by the list's depth. The list
 * tags are renamed first, so the framework leaves them to this handler.
 */
internal class HtmlListTagHandler : Html.TagHandler {

    // One entry per open list: null for an unordered list, the next number for an ordered one.
    private val lists = ArrayDeque<Int?>()

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader?) {
        when (tag) {
            // removeLastOrNull makes a closing tag with no open list do nothing instead of
            // throwing.
            UL -> if (opening) lists.addLast(null) else lists.removeLastOrNull()
            OL -> if (opening) lists.addLast(1) else lists.removeLastOrNull()
            LI -> {
                // Both the opening and the closing item tag end the current line. They never add a
                // second newline, and never add one at the start of the text.
                if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
                if (opening) {
                    val number = lists.lastOrNull()
                    // The indent is one two-space step per enclosing list beyond the first. An
                    // item two lists deep gets 2 spaces. An item outside any list gets none, since
                    // size 0 is coerced up.
                    output.append("  ".repeat((lists.size - 1).coerceAtLeast(0)))
                    // An item outside any list has no number, so it gets a bullet.
                    output.append(if (number == null) "• " else "$number. ")
                    if (number != null) lists[lists.size - 1] = number + 1
                }
            }
        }
    }

    companion object {
        private const val UL = "beacon_ul"
        private const val OL = "beacon_ol"
        private const val LI = "beacon_li"

        /**
         * The word boundary stops a tag like <link> from matching "li". Matching ignores case, and
         * the captured slash keeps closing tags closing.
         */
        fun replaceHtmlListTagsWithCustomListTags(html: String): String = html
            .replace(Regex("<(/?)ul\\b", RegexOption.IGNORE_CASE), "<$1$UL")
            .replace(Regex("<(/?)ol\\b", RegexOption.IGNORE_CASE), "<$1$OL")
            .replace(Regex("<(/?)li\\b", RegexOption.IGNORE_CASE), "<$1$LI")
    }
}
