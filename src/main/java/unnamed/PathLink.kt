/*
 * Fixed folders, relative to the working directory, for cache, resources and project sources.
 */
package unnamed

import java.io.File

object PathLink {
    val cacheDir = File("cache")
    val resourcesDir = File("resources")
    val projectsDir = File("resources/projects")
}
