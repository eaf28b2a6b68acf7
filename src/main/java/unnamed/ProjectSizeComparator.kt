/*
 * Sorts projects in ascending order of the value R2.size gives for each.
 */
package unnamed

import dto.R2

class ProjectSizeComparator: Comparator<R2.Project> {
    override fun compare(a: R2.Project, b: R2.Project) = compareValues(
        R2.size(a), R2.size(b))
}
