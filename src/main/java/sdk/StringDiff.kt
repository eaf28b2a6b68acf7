/*
 * Rates how alike two strings are on a 0.0 to 1.0 scale, using their Levenshtein edit distance.
 */
package sdk

open class StringDiff {
    companion object {
        /**
         * T[i][j] holds the edits needed between the first i characters of X and the first j of Y.
         * Row and column zero count pure insertions or deletions, and kitten to sitting gives 3.
         */
        private fun getLevenshteinDistance(
            X: String,
            Y: String
        ): Int {
            val m = X.length
            val n = Y.length
            val T = Array(m + 1) { IntArray(n + 1) }
            for (i in 1..m) {
                T[i][0] = i
            }
            for (j in 1..n) {
                T[0][j] = j
            }
            for (i in 1..m) {
                for (j in 1..n) {
                    val cost =
                        if (X[i - 1] == Y[j - 1]) 0 else 1
                    T[i][j] = minOf(
                        T[i - 1][j] + 1,
                        T[i][j - 1] + 1,
                        T[i - 1][j - 1] + cost
                    )
                }
            }
            return T[m][n]
        }

        @Throws(IllegalArgumentException::class)
        fun findSimilarity(x: String?, y: String?): Double {
            if (x == null || y == null) {
                throw IllegalArgumentException("Strings should not be null")
            }
            val maxLength = maxOf(x.length, y.length)
            // For abc and abd the distance is 1, which gives (3 - 1) / 3 ≈ 0.667. Two empty
            // strings score 1.0 without dividing by zero.
            return if (maxLength > 0) {
                (maxLength * 1.0 - getLevenshteinDistance(x, y)) / maxLength * 1.0
            } else 1.0
        }

        fun String.toTypedString() = this.trim()
    }
}
