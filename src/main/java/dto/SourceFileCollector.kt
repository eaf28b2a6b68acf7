package dto

import java.io.File
import sdk.TokenScan

// Adds each Java and Kotlin source met while walking as an R2.File, one R2.Line per line of it.
internal class SourceFileCollector(
    private val files: MutableList<R2.File>,
): (File) -> Unit {

    override fun invoke(file: File) {
        val ext = when (file.extension) {
            "java" -> TokenScan.Companion.FileExt.JAVA
            "kt" -> TokenScan.Companion.FileExt.KOTLIN
            else -> return
        }
        if (!file.isFile) return
        val lines = file.readLines()
        // Tokens are keyed by trimmed line text, so equal lines share one entry.
        val tokens = TokenScan.ofFileContent(lines.joinToString("\n"), ext).toMap()
        files.add(R2.File(
            name = file.name,
            path = file.path,
            body = lines.mapIndexed { id, line ->
                val body = line.trim()
                // Line numbers start at 1, and the hash covers the trimmed text, so re-indenting a
                // line keeps its hash and token entry.
                R2.Line(id + 1, body, tokens[body], R2.md5(body))
            }
        ))
    }
}
