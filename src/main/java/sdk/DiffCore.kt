/*
 * Finds code shared between two sets of files by comparing line hashes. Every owner file is paired
 * with every child file, and each qualifying owner line is mapped to the child lines with the same
 * hash. The callback gets the file pair and these match lists when enough owner lines matched.
 */
package sdk

import dto.R2

class DiffCore : StringDiff() {
    companion object {

        fun differentFiles(
            ownerFiles: List<R2.File>,
            childrenFiles: List<R2.File>,
            unit: (R2.File, R2.File, List<List<R2.Line>>, Double) -> Unit
        ) {
            ownerFiles.forEach { ownFile ->
                childrenFiles.forEach { childrenFile ->
                    ownFile.body.filter { it.hash != null && !it.body.isNullOrBlank() && it.body.length > 12 }
                        .map { f1 ->
                            childrenFile.body
                                .filter { it.hash != null && !it.body.isNullOrBlank() && it.body.length > 12 }
                                .filter { f1.hash == it.hash }
                                .filter {
                                    it.body?.run {
                                        !startsWith(Ignore.import)
                                                && !startsWith(Ignore.superOverride)
                                                && !startsWith(Ignore.override)
                                    } ?: false
                                }
                        }.run {
                            if (isNotEmpty()) {
                                filter { it.isNotEmpty() }.apply {
                                    // At least two owner lines need matches: one matching line out
                                    // of ten gives no callback, while two do, always with score
                                    // 1.0.
                                    if (size >= 2) {
                                        unit(ownFile, childrenFile, this, 1.0)
                                    }
                                }
                            }
                        }
                }
            }
        }

        /**
         * Child lines starting with these prefixes never count as matches.
         */
        object Ignore {
            const val import = "import"
            const val superOverride = "super."
            const val override = "override"
        }
    }
}
