/*
 * Browses a project's files in a Lanterna text UI. A dialog lists every file by name. Picking one
 * opens a window that lists its lines with number and hash. Exit closes that window and shows the
 * file list again.
 */
package unnamed

import com.googlecode.lanterna.TerminalSize
import com.googlecode.lanterna.gui2.ActionListBox
import com.googlecode.lanterna.gui2.BasicWindow
import com.googlecode.lanterna.gui2.Button
import com.googlecode.lanterna.gui2.Direction
import com.googlecode.lanterna.gui2.Label
import com.googlecode.lanterna.gui2.LinearLayout
import com.googlecode.lanterna.gui2.Panel
import com.googlecode.lanterna.gui2.WindowBasedTextGUI
import com.googlecode.lanterna.gui2.dialogs.ActionListDialogBuilder
import dto.R2
import java.io.File
import java.nio.file.Path

class TerminalExplorer internal constructor(
    private val textGUI: WindowBasedTextGUI,
    private val project: R2.Project,
) {

    fun showCodeExplorer(project: R2.Project, file: Path) {
        val window = BasicWindow()
        val panel = Panel()
        panel.layoutManager = LinearLayout(Direction.VERTICAL)
        // first throws if no file has this path. From the dialog the path comes from the same
        // project's list, so a match exists.
        val r2 = project.files.first { Path.of(it.path) == file }
        Label(project.packageName).addTo(panel)
        val actionList = ActionListBox(TerminalSize(80, 32))
        // Each line becomes an item such as "007 | hash | body", with the number zero-padded to
        // three digits. Selecting an item does nothing.
        r2.body.forEach { line ->
            actionList.addItem(
                "${String.format("%03d", line.number)} | ${line.hash} | ${line.body}"
            ) { }
        }
        actionList.addTo(panel)

        // Removing the window before reopening the list keeps only the file dialog on screen.
        Button("Exit") {
            textGUI.removeWindow(window)
            showFileExplorer()
        }.addTo(panel)
        window.component = panel
        // Blocks until this window is removed.
        textGUI.addWindowAndWait(window)
    }

    fun showFileExplorer() {
        val actionListBoxBuilder = ActionListDialogBuilder()
            .setTitle("Explore files")
            .setDescription("Choose an file for read")
        // Entries show only the file name, so same-named files in different folders look
        // identical.
        project.files.forEach { file ->
            val f = File(file.path)
            actionListBoxBuilder.addAction(f.name) {
                showCodeExplorer(project, Path.of(file.path))
            }
        }
        actionListBoxBuilder.build().showDialog(textGUI)
    }

}
