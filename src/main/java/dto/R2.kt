/*
 * Builds a serializable model of an Android project from a directory, made of a Project with its
 * package name, root directory, manifest application attributes, activities and Java source files
 * split into numbered Lines. ofPath locates the AndroidManifest, reads the package and activities
 * from it, then walks app/src/main/java and collects source files into a list. Each missing piece
 * stops the build with an Exception.
 */
package dto

import java.io.Serializable
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import sdk.FileUtils
import sdk.ManifestUtils
import sdk.TokenScan

sealed class R2 {
    data class Project(val name: String,
                       val packageName: String,
                       val rootDir: String,
                       val manifest: Manifest,
                       val activities: Map<String, Map<String, String>>,
                       val files: List<File>) : Serializable

    data class File(val name: String,
                    val path: String,
                    val body: List<Line>)  : Serializable

    data class Line(val number: Int,
                    val body: String? = null,
                    val token: TokenScan.Token? = null,
                    val hash: String? = null) : Serializable

    data class Manifest(val body: List<ManifestLine>) : Serializable

    data class ManifestLine(val number: Int, val attrName: String, val attrValue: String) : Serializable

    companion object {
        fun md5(input: String): String {
            val md = MessageDigest.getInstance("MD5")
            // Signum 1 keeps the digest positive, and toString(16) drops leading zeros, so a
            // digest whose first byte is 0x0a gives 31 hex digits; padStart restores the full 32.
            return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(32, '0')
        }

        fun File.size() = body.size

        /**
         * Sums line counts over all files; a project with no files gives 0.
         */
        fun size(project: Project): Int = project.files.sumOf { it.size() }

        fun ofPath(path: Path): Project {
            if (!Files.isDirectory(path))
                throw Exception("Dir '$path' not found")
            val manifest = FileUtils.search(path.toString(), "AndroidManifest")?.takeIf { it.isFile }
                ?: throw Exception("Manifest not found in $path")
            val manifestSrc = ManifestUtils.ofPath(manifest.absoluteFile)
            val manifestPackage = manifestSrc.getValueByXPath("/manifest/@package")

            // Rejects both a missing package attribute and one with an empty value.
            if (manifestPackage.isNullOrEmpty())
                throw Exception("Package name not found in manifest")

            val activities = with(ManifestUtils) { manifestSrc.activities }

            if (activities.isEmpty())
                throw Exception("Activities not found in manifest")

            val manifestLines = manifestSrc.getAttributes("/manifest/application")
                .toList().mapIndexed { id, attr -> ManifestLine(id+1, attr.first, attr.second) }
            val javaFolder = Path.of("$path/app/src/main/java/").normalize().toString()
            val files = mutableListOf<File>()
            // The folder is checked before walking, so a project without Java sources fails here
            // rather than returning with no files.
            if (!Files.isDirectory(Path.of(javaFolder))) {
                throw Exception("Java folder '$javaFolder' not found in project")
            }
            // The callback fills files while walking the Java sources
            FileUtils.down("$path/app/src/main/java", SourceFileCollector(files))
            return Project("",
                manifestPackage,
                path.normalize().toString(),
                Manifest(manifestLines),
                activities,
                files)
        }
    }
}
