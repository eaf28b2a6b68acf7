/*
 * Fills a caller-owned map, keyed by the first file's name and then the second's, with file pairs
 * whose differing blocks are numerous enough.
 */
package unnamed

import dto.R2

// Records a file pair once its number of differing blocks reaches the alert threshold.
internal class FilePairAlertCollector(
    private val minCountOfLinesForAlert: String,
    private val result: MutableMap<String, MutableMap<String, FileMapScan>>,
): (R2.File, R2.File, List<List<R2.Line>>, Double) -> Unit {

    /**
     * The threshold string is parsed on every call, and a non-numeric value throws. With "3",
     * pairs with three or more blocks are stored. The diff score is ignored, and a repeat pair
     * replaces the earlier entry.
     */
    override fun invoke(own: R2.File, children: R2.File, diffList: List<List<R2.Line>>, diff: Double) {
        if (minCountOfLinesForAlert.toInt() <= diffList.size) {
            if (!result.containsKey(own.name)) {
                this.result[own.name] = mutableMapOf()
            }
            result[own.name]?.put(children.name, FileMapScan(
                file1 = own,
                file2 = children,
                differents = diffList
            ))
        }
    }
}
