/*
 * Reads source text line by line and pairs each Kotlin line with a Token, which is set only for
 * lines whose first word is class; Java input gives an empty list. ofFileContent splits on
 * newlines, drops blank lines, trims the rest and splits each on single spaces, and the first word
 * picks a TokenType.
 */
package sdk

import java.io.Serializable

class TokenScan {

    /**
     * The scanner fills only type and name, so value and content stay null.
     */
    data class Token(
        val type: TokenType,
        val name: String?=null,
        val value: String?=null,
        val content: String?=null,
    ): Serializable {
        companion object {
            enum class TokenType {
                STRING,
                CLASS, FUNCTION,
                VARIABLE, CONST
            }
        }
    }

    companion object {
        enum class FileExt { JAVA, KOTLIN }

        /**
         * Returns a list of Pair<String, Token?>, one per non-blank Kotlin line. Example: "  class
         * Foo(val x: Int)" trims to "class Foo(val x: Int)" and gives Token(CLASS, name = "Foo").
         */
        fun ofFileContent(content: String, ext: FileExt) = content.split("\n")
            .filter { it.isNotBlank() }
            .map { it.trim() }
            .mapNotNull { sourceLine ->
                with(sourceLine.split(" ")) {
                    if (ext == FileExt.KOTLIN) {
                        // Lowercasing lets Class or CLASS count too, while a modifier before the
                        // keyword, as in data class, makes the line STRING.
                        val maybeTokenType = this.first().lowercase()
                        val tokenType = when (maybeTokenType) {
                            "val" -> Token.Companion.TokenType.CONST
                            "var" -> Token.Companion.TokenType.VARIABLE
                            "fun" -> Token.Companion.TokenType.FUNCTION
                            "class" -> Token.Companion.TokenType.CLASS
                            else -> Token.Companion.TokenType.STRING
                        }
                        when(tokenType) {
                            Token.Companion.TokenType.CLASS -> sourceLine to Token(
                                type = tokenType,
                                name = this[1].split("(")[0].trim()
                            )
                            // These lines are kept with a null token rather than dropped, because
                            // only a null from the whole block removes a line.
                            Token.Companion.TokenType.FUNCTION -> sourceLine to null
                            Token.Companion.TokenType.STRING -> sourceLine to null
                            Token.Companion.TokenType.VARIABLE -> sourceLine to null
                            Token.Companion.TokenType.CONST -> sourceLine to null
                        }
                    }
                    else null
                }
            }
    }
}
