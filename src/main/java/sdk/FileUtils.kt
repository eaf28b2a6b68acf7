/*
 * Formats byte counts, walks directory trees and saves or loads R2.Project objects with Java
 * serialization. The walkers use walkTopDown, which visits the start path first and then its
 * descendants, so search and searchByExt return the first match in that order, and that match may
 * be a directory.
 */
package sdk

import dto.R2
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class FileUtils {
    companion object {
        // Upper bounds stop just short of the next unit, so the rounded value stays below 1024
        fun humanReadableByteCountBin(bytes: Long): String {
            // Negative counts print N/A. Each later tier compares against the same constant
            // shifted right by 10 fewer bits, so each bound is 1024 times the one before, and
            // divides by the matching power of 1024. The KiB division turns 1536 into 1.5, and the
            // decimal separator follows the default locale.
            return if (bytes == Long.MIN_VALUE || bytes < 0) "N/A"
            else if (bytes < 1024) "$bytes B"
            else if (bytes <= 0xfffccccccccccccL shr 40) String.format(
                "%.1f KiB",
                bytes.toDouble() / 0x400
            )
            else if (bytes <= 0xfffccccccccccccL shr 30) String.format(
                "%.1f MiB",
                bytes.toDouble() / 0x100000
            )
            else if (bytes <= 0xfffccccccccccccL shr 20) String.format(
                "%.1f GiB",
                bytes.toDouble() / 0x40000000
            )
            else if (bytes <= 0xfffccccccccccccL shr 10) String.format(
                "%.1f TiB",
                (bytes.toDouble()) / (1L shl 40)
            )
            else if (bytes <= 0xfffccccccccccccL) String.format(
                "%.1f PiB",
                (bytes.shr(10)).toDouble() / (1L shl 40)
            )
            else String.format(
                "%.1f EiB",
                (bytes.shr(20)).toDouble() / (1L shl 40)
            )
        }

        fun down(
            path: String,
            callback: (File) -> Unit
        ) = File(path).walkTopDown().forEach {
            callback(it)
        }

        fun search(path: String, name: String): File? {
            File(path).walkTopDown().forEach {
                if (it.name.contains(name, true)) {
                    return it
                }
            }
            return null
        }

        fun searchByExt(path: String, ext: String): File? {
            File(path).walkTopDown().forEach {
                // The extension is the text after the last dot, and the match is a
                // case-insensitive substring, so ext "pn" also matches png files.
                if (it.extension.contains(ext, true)) {
                    return it
                }
            }
            return null
        }

        fun saveAsFile(project: R2.Project, path: String) =
            ObjectOutputStream(FileOutputStream(path)).writeObject(project)

        /**
         * Any failure returns null, including a missing file, a corrupt stream or an object of
         * another class.
         */
        fun readR2(path: String): R2.Project? = try {
            ObjectInputStream(FileInputStream(path))
                .readObject() as R2.Project
        } catch (ex: Throwable) {
            null
        }
    }
}
