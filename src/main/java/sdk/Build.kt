/*
 * Reads the build.properties resource from the classpath into a new Properties object, using a
 * stream opened once when the companion object initializes.
 */
package sdk

import java.io.IOException
import java.io.InputStream
import java.util.Properties

class Build {
    companion object {

        private val loader by lazy { javaClass.classLoader }
        private const val buildPropFileName = "build.properties"
        private val buildPropStream = loader.getResourceAsStream(buildPropFileName);

        @Throws(IOException::class)
        fun getBuildProperties() = Properties().apply {
            buildPropStream.use(::load)
        }
    }
}
