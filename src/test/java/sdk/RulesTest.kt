/*
 * Checks three pieces of shared logic directly in the test JVM, with no project on disk except
 * where R2.ofPath needs one. DiffCore.differentFiles is fed in-memory files built by the file
 * helper. R2.ofPath gets folders that each lack one required part. groupedBySegments gets a plain
 * list of single-entry maps.
 */
package sdk

import dto.R2
import java.io.File
import lib.Spark.Companion.groupedBySegments
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RulesTest {

    /**
     * Builds an in-memory A.kt whose line numbers start at 1, like the collector's, with each hash
     * taken from the untrimmed body and no tokens.
     */
    private fun file(vararg lines: String) = R2.File("A.kt", "A.kt",
        lines.mapIndexed { id, body -> R2.Line(id + 1, body, hash = R2.md5(body)) })

    @Test
    fun diffCoreMatchesOnlyLongCodeLinesAndReportsTwoOrMore() {
        // None of these lines may count as a match, though both files contain them: they are too
        // short, blank, an import, or Android boilerplate.
        val ignored = arrayOf("short line12", "", "            ", "import android.os.Bundle",
            "super.onCreate(savedInstanceState)", "override fun onCreate(state: Bundle?)")
        val found = mutableListOf<List<List<R2.Line>>>()
        val shared = "val greeting = \"Hello\""

        DiffCore.differentFiles(listOf(file(*ignored, shared)), listOf(file(*ignored, shared))) { _, _, lines, _ ->
            found.add(lines)
        }
        // One shared code line on its own is not reported, so the callback must not run.
        assertEquals(0, found.size)

        val other = "val counter = greeting.length"
        DiffCore.differentFiles(listOf(file(*ignored, shared, other)), listOf(file(other, *ignored, shared))) { _, _, lines, _ ->
            found.add(lines)
        }
        // single() also proves that the first call added nothing. The two matched lines come back
        // as two one-line segments, shared before other.
        assertEquals(listOf(listOf(shared), listOf(other)), found.single().map { it.map { line -> line.body } })
    }

    @Test
    fun ofPathRefusesIncompleteProjects() {
        // The root is wiped first so folders left by an earlier run cannot satisfy a check.
        val root = File("target/rules").absoluteFile.apply { deleteRecursively() }
        // Each case builds a project with exactly one required part missing and returns the
        // message R2.ofPath throws for it.
        fun refusal(name: String, manifest: String?, javaFolder: Boolean = true): String {
            val dir = File(root, name).apply { mkdirs() }
            manifest?.let { File(dir, "app/src/main/AndroidManifest.xml").apply { parentFile.mkdirs() }.writeText(it) }
            if (javaFolder) File(dir, "app/src/main/java").mkdirs()
            return assertThrows<Exception> { R2.ofPath(dir.toPath()) }.message!!
        }
        val activity = "<application><activity android:name=\".Main\"/></application>"

        assertEquals("Dir '${File(root, "none")}' not found", assertThrows<Exception> {
            R2.ofPath(File(root, "none").toPath())
        }.message)
        assertEquals("Manifest not found in ${File(root, "noManifest")}", refusal("noManifest", null))
        assertEquals("Package name not found in manifest", refusal("noPackage", "<manifest>$activity</manifest>"))
        assertEquals("Activities not found in manifest",
            refusal("noActivity", "<manifest package=\"a.b\"><application/></manifest>"))
        assertEquals("Java folder '${File(root, "noJava/app/src/main/java")}' not found in project",
            refusal("noJava", "<manifest package=\"a.b\">$activity</manifest>", javaFolder = false))
    }

    @Test
    fun groupedBySegmentsBreaksWhereLineNumbersDo() {
        // Numbers 1,2 | 4,5,6 | 9 form three segments, because each gap between line numbers ends
        // a segment.
        val lines = listOf(1, 2, 4, 5, 6, 9).map { mapOf(it to "line $it") }
        assertEquals(listOf(listOf(1, 2), listOf(4, 5, 6), listOf(9)),
            lines.groupedBySegments().map { segment -> segment.map { it.keys.first() } })
    }
}
