/*
 * Runs a command-line tool that reads build properties, creates a fixed thread pool and working
 * directories, then picks modes from flags in args. Each flag is checked on its own in sequence,
 * so one run can start server mode, dump a saved project into a terminal explorer, batch-save
 * projects under a directory, and compare one project against stored ones. The comparison reads
 * sdk.Scanner.files in chunks, skips entries with the same package name and collects pairs above a
 * line threshold into a nested map that can be printed as a tree. Both lateinit globals are
 * assigned at the top of main, before any use.
 */
package unnamed

import com.googlecode.lanterna.gui2.MultiWindowTextGUI
import com.googlecode.lanterna.gui2.WindowBasedTextGUI
import com.googlecode.lanterna.screen.TerminalScreen
import com.googlecode.lanterna.terminal.DefaultTerminalFactory
import dto.R2
import lib.Spark
import org.apache.commons.text.similarity.JaroWinklerDistance
import sdk.Build
import sdk.DiffCore
import sdk.FileUtils
import java.io.File
import java.net.URLDecoder
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.Scanner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.logging.Logger
import kotlin.math.roundToInt

/**
 * Assigned from maxThreads at the start of main and used by the --train mode; reading it earlier
 * throws UninitializedPropertyAccessException.
 */
lateinit var executorPool: ExecutorService

lateinit var logger: Logger

/**
 * Empty class used in this file only as a class literal, for the code-source location and the
 * logger name.
 */
class Main

/**
 * Set when the file's top-level properties are initialized, before main runs, so the final time
 * report includes startup work.
 */
val absoluteStartTime: Instant = Instant.now()
/**
 * The location path is URL-encoded, so "/opt/My%20Tools/app.jar" is decoded to "/opt/My
 * Tools/app.jar" and its name "app.jar" is shown in the usage line.
 */
val pathToMainFile: String = Main::class.java.protectionDomain.codeSource.location.path
val pathToMainFileDecoded = URLDecoder.decode(pathToMainFile, "UTF-8")
val mainFileName = File(pathToMainFileDecoded).name

@kotlin.ExperimentalStdlibApi
fun main(args: Array<String>) {

    // Values stay strings and are converted with toInt where used; maxThreads has no default here,
    // so it must be present and numeric.
    val buildScript = Build.getBuildProperties()

    // Used as the chunk size for chunked, which throws IllegalArgumentException unless the value
    // is a positive integer.
    val maxProjectInStackWhenScan = buildScript.getProperty("maxProjectInStackWhenScan", "1")
    val avgStrongSearchDoInStackMinLimit =
        buildScript.getProperty("avgStrongSearchDoInStackMinLimit", "0.5")
    // Minimum size of the matched-lines list for a file pair to be recorded; the default "5"
    // records pairs with 5 or more lines.
    val minCountOfLinesForAlert = buildScript.getProperty("minCountOfLinesForAlert", "5")

    with(buildScript.getProperty("maxThreads").toInt()) {
        executorPool = Executors.newFixedThreadPool(this)
    }

    logger = Logger.getLogger(Main::class.simpleName)
    // mkdir creates only the last directory level and leaves an existing directory untouched.
    PathLink.resourcesDir.mkdir()
    PathLink.cacheDir.mkdir()
    PathLink.projectsDir.mkdir()

    if (!args.contains("--no-welcome-screen")) {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // resource; an empty resource prints an empty line and a missing one fails on the !!
        // check.
        println(
            Build.javaClass.classLoader.getResourceAsStream("welcome.srn").let { screen ->
                Scanner(screen!!).useDelimiter("\\A").let {
                    if (it.hasNext()) it.next() else ""
                }
            }
        )

        println("JVM Environment")
        println("jmv.memory_total: ${FileUtils.humanReadableByteCountBin(Runtime.getRuntime().totalMemory())}")
        println("jmv.free_memory: ${FileUtils.humanReadableByteCountBin(Runtime.getRuntime().freeMemory())}")
        println("jmv.max_memory: ${FileUtils.humanReadableByteCountBin(Runtime.getRuntime().maxMemory())}")

        if (Runtime.getRuntime().totalMemory() < 500_000L) {
            println("[WARNING] The memory is too low. The script for the computer may be unstable or slow. Please allocate at least 500 mb of memory")
        }

        println()
        println("Usage: java -jar $mainFileName --path [path to source code dir]")
        println("Usage: java --spark")
        println()
        listOf(
            "You can use arg --spark for start Ro2 in server mode.",
            "Server mode can build apk, upload sources to local cache, save VC-report for sources."
        ).onEach(::println)
    }

    // Server mode runs only when neither --xterm nor --path is also given.
    if (args.contains("--spark") && !args.contains("--xterm") && !args.contains("--path")) {
        println()
        println("Starting Spark ...")

        // runCatching keeps any exception from handler registration, and its result is discarded,
        // so startup still goes on to print the routes.
        Spark().apply {
            runCatching {
                // For each request the handler builds a project from the path, compares it with
                // each stored project, saves it and returns the collected map as the report's
                // files.
                this.onWantAnalyze { path ->
                    val project = R2.ofPath(path.toPath())
                    val projectSize = R2.size(project)
                    val map = mutableMapOf<String, MutableMap<String, FileMapScan>>()
                    val packageName = project.packageName

                    // chunked(2) over five entries gives chunks of 2, 2 and 1; readR2 results that
                    // are null are dropped, and sorting applies only within each chunk.
                    sdk.Scanner.files.chunked(maxProjectInStackWhenScan.toInt()).onEach { chunk ->
                        chunk.mapNotNull {
                            FileUtils.readR2(it.absolutePath)
                        }.sortedWith(ProjectSizeComparator()).onEach { projectFromScanner ->

                            // Skip scan for self if package names match
                            if (projectFromScanner.packageName != project.packageName) {
                                DiffCore.differentFiles(
                                    project.files,
                                    projectFromScanner.files,
                                    FilePairAlertCollector(minCountOfLinesForAlert, map)
                                )
                            }
                        }
                    }

                    // Saved as "<projectsDir>/<packageName>.ro2", the same pattern --dump reads
                    // back.
                    FileUtils.saveAsFile(project, "${PathLink.projectsDir.path}/${project.packageName}.ro2")

                    Spark.Companion.SparkReport(
                        files = map,
                        projectSize = projectSize,
                        projectPackageName = packageName
                    )
                }
            }
        }

        println("Routes")
        // Prints each registered route with an uppercased method name, such as "[GET] /path".
        spark.Spark.routes().map {
            "[${it.httpMethod.name.uppercase()}] ${it.matchUri}"
        }.onEach(::println)
    }

    if (args.contains("--xterm")) {
    }

    if (args.contains("--dump")) {
        // The argument after --dump is a package name: "--dump com.example.app" opens
        // projectsDir/com.example.app.ro2; with no argument after the flag, the index lookup
        // throws.
        val path = args[args.indexOf("--dump").plus(1)]
        val normalizePath = Path.of("${PathLink.projectsDir.absolutePath}/${path}.ro2").normalize()
        val project = FileUtils.readR2(normalizePath.toAbsolutePath().toString())

        // When readR2 returns null, nothing is printed and no terminal is opened.
        project?.apply {
            println("Project is: ${this.packageName}")
            println("Files count: ${this.files.size}")
            println("Manifest size: ${this.manifest.body.size}")

            val lanternaTerminal = DefaultTerminalFactory().createTerminal()
            val screen = TerminalScreen(lanternaTerminal)
            lanternaTerminal.flush()
            // The screen must be started before the GUI is built on it and handed to the explorer.
            screen.startScreen()
            val gui: WindowBasedTextGUI = MultiWindowTextGUI(screen)

            TerminalExplorer(gui, this).showFileExplorer()
        }
    }

    if (args.contains("--train")) {
        val path = args[args.indexOf("--train").plus(1)]
        val normalizePath = Path.of(File(path).path).normalize()
        val projects = mutableListOf<Path>()

        // Any directory holding a file named gradlew counts as a project root, so nested projects
        // are each added.
        FileUtils.down(normalizePath.toAbsolutePath().toString()) { projectFolder ->
            if (projectFolder.isFile && projectFolder.name == "gradlew") {
                val projectPath = Path.of(projectFolder.normalize().parent)
                projects.add(projectPath)
            }
        }

        projects.onEach {
            // Each project is built and saved on a pool thread; shutdown stops new submissions
            // without waiting, so queued tasks keep running on the pool's non-daemon threads after
            // the final timing line prints.
            executorPool.execute {
                val project = R2.ofPath(it)
                FileUtils.saveAsFile(project, "${PathLink.projectsDir.path}/${project.packageName}.ro2")
            }
        }
        executorPool.shutdown()
    }

    if (args.contains("--path")) {
        val path = args[args.indexOf("--path").plus(1)]
        val normalizePath = Path.of(File(path).path).normalize()

        val project = R2.ofPath(normalizePath)
        val projectSize = R2.size(project)
        // Keys are own file name, then other project's package name, then other file name; a later
        // pair with the same three keys replaces the earlier entry.
        val map = mutableMapOf<String, MutableMap<String, MutableMap<String, FileMapScan>>>()


        println("Project size: $projectSize bt.")
        println("Project name: ${project.packageName}")
        // The own project is saved before scanning, and the package-name check below keeps it from
        // being compared with itself.
        FileUtils.saveAsFile(project, "${PathLink.projectsDir.path}/${project.packageName}.ro2")
        val files = sdk.Scanner.files
        println("Structures found: ${files.size}")

        files.chunked(maxProjectInStackWhenScan.toInt()).onEach { chunk ->
            chunk.mapNotNull {
                FileUtils.readR2(it.absolutePath)
            }.sortedBy {
                // Within each chunk, stored projects are compared from smallest to largest.
                R2.size(it)
            }.onEach { projectFromScanner ->

                if (projectFromScanner.packageName != project.packageName) {
                    // The fourth callback argument is ignored; the third holds the matched lines
                    // counted against the threshold.
                    DiffCore.differentFiles(
                        project.files,
                        projectFromScanner.files
                    ) { firstFile, secondFile, closestFiles/*diff lines*/, _ ->

                        if (closestFiles.size >= minCountOfLinesForAlert.toInt()) {
                            // Missing inner maps are created at both levels before the final put,
                            // so the nested get calls find a map.
                            if (!map.containsKey(firstFile.name))
                                map[firstFile.name] = mutableMapOf()

                            if (!map[firstFile.name]!!.containsKey(projectFromScanner.packageName))
                                map[firstFile.name]?.put(
                                    projectFromScanner.packageName,
                                    mutableMapOf()
                                )

                            map[firstFile.name]?.get(projectFromScanner.packageName)?.put(
                                secondFile.name,
                                FileMapScan(
                                    firstFile,
                                    secondFile,
                                    closestFiles
                                )
                            )
                        }
                    }
                }
            }
        }

        if (args.contains("--treeDiff")) {
            // An empty map prints the congratulation line instead of the tree.
            if (map.keys.isNotEmpty()) {
                println()
                println("root/")
                map.onEach { (topLevel, children) ->
                    println("├─ $topLevel")

                    children.onEach { (parentNode, files) ->
                        println("│  ├─ $parentNode")
                        files.onEach {
                            val ownFileName = it.key
                            val ownerInstance = it.value

                            if (args.contains("--treeDiff.badge")) {
                                // Labels follow strict bounds: 151 lines is HARD WARNING, 150 or
                                // 81 is WARNING, 80 has no label.
                                when {
                                    ownerInstance.differents.size > 150 -> println("│  │  ├─ $ownFileName (${ownerInstance.differents.size} lines) [HARD WARNING]")
                                    ownerInstance.differents.size > 80 -> println("│  │  ├─ $ownFileName (${ownerInstance.differents.size} lines) [WARNING]")
                                    else -> println("│  │  ├─ $ownFileName (${ownerInstance.differents.size} lines)")
                                }

                                if (args.contains("--treeDiff.fullFilesDiffInclude")) {
                                    // Each body is joined with ";" into one string, the score is
                                    // scaled to 0–100 and rounded, then taken from 100: a score of
                                    // 0.876 becomes 88 and prints 12%.
                                    println(
                                        "│  │  │ Different between files content: ${
                                            100 - JaroWinklerDistance().apply(
                                                ownerInstance.file1.body.joinToString(";"),
                                                ownerInstance.file2.body.joinToString(";")
                                            ).times(100).roundToInt()
                                        }%"
                                    )
                                }
                            } else {
                                // Same line and optional content score as the badge branch,
                                // without warning labels.
                                println("│  │  ├─ $ownFileName (${ownerInstance.differents.size} lines)")

                                if (args.contains("--treeDiff.fullFilesDiffInclude")) {
                                    println(
                                        "│  │  │ Different between files content: ${
                                            100 - JaroWinklerDistance().apply(
                                                ownerInstance.file1.body.joinToString(";"),
                                                ownerInstance.file2.body.joinToString(";")
                                            ).times(100).roundToInt()
                                        }%"
                                    )
                                }
                            }
                        }
                    }
                }
            } else println("Congratulations! No matches found")
        }
    }

    // Runs whatever modes were chosen; Duration.seconds drops the fraction, so 2.9 s prints as 2s.
    println("Program arguments: ${args.joinToString()}")
    println(
        "Program execute time: ${Duration.between(absoluteStartTime, Instant.now()).seconds}s"
    )
}
