/*
 * Tokenises command text as the user types it.
 */
package top.myrest.myflow.util

object Commands {

    /**
     * Splits a command line on blanks outside quotes; quotes are kept in the tokens. The last
     * token is the one being typed, so it is always present, empty when the line ends with a blank.
     */
    fun parse(command: String): MutableList<String> {
        val tokens = mutableListOf<String>()
        val sb = StringBuilder()
        var quote: Char? = null
        for (c in command) {
            when {
                quote != null -> {
                    sb.append(c)
                    // A quote closes only on the same character, so a double quote inside single
                    // quotes stays literal; an unclosed quote runs to the end and keeps its
                    // blanks.
                    if (c == quote) quote = null
                }

                c == '"' || c == '\'' -> {
                    sb.append(c)
                    quote = c
                }

                // Only a non-empty buffer is flushed, so repeated or leading blanks make no empty
                // tokens. Example: "a  b " gives [a, b, ""].
                c.isWhitespace() -> if (sb.isNotEmpty()) {
                    tokens.add(sb.toString())
                    sb.clear()
                }

                else -> sb.append(c)
            }
        }
        tokens.add(sb.toString())
        return tokens
    }
}
