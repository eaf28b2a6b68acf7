/*
 * Serializable record of two files and the groups of lines that differ between them.
 */
package unnamed

import dto.R2
import java.io.Serializable

data class FileMapScan(
    val file1: R2.File,
    val file2: R2.File,
    val differents: List<List<R2.Line>>
): Serializable
