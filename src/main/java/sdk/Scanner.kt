/*
 * Finds project files by walking the projects directory and keeping entries whose extension
 * contains "ro2". The files property re-walks the directory on every read and collects the matches
 * into a new list.
 */
package sdk

import java.io.File
import unnamed.PathLink

class Scanner {
    companion object {
        fun getFiles(unit: (File) -> Unit) = FileUtils.down(
            PathLink.projectsDir.path
        ) { walk ->
            val ext = walk.extension
            if (ext.contains("ro2")) {
                unit(walk)
            }
        }

        val files: List<File> get() = ArrayList<File>().apply {
            this@Companion.getFiles {
                this.add(it)
            }
        }
    }
}
