/*
 * Runs an HTTP service that takes zipped Android projects, builds them with Gradle and reports APK
 * locations and analysis results. Constructing the class registers every route and starts a
 * background timer. A call to /buildDebug with async=yes appends to the build queue; the timer
 * builds the head entry and moves the outcome into the bundle list, where /getBuildJob finds it.
 * One ProcessBuilder, set up from env.properties, is shared by the timer and by synchronous builds
 * and is changed only under its own lock. Analysis is handed to a callback set through
 * onWantAnalyze.
 */
package lib

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.timer
import javax.servlet.MultipartConfigElement
import org.eclipse.jetty.util.ajax.JSON
import sdk.FileUtils
import spark.Spark.get
import spark.Spark.post
import unnamed.FileMapScan
import unnamed.PathLink

class Spark {
    private val env: Properties = Properties()
    /**
     * Pending builds. It is a copy-on-write list because request threads add entries while the
     * timer thread reads and removes the head.
     */
    private val buildAPKQueue: MutableList<APKQueue> = CopyOnWriteArrayList()
    /**
     * Finished builds. The timer appends to it and nothing here removes entries, so /getBuildJob
     * can still find a project after it has left the queue.
     */
    private val buildBundles: MutableList<APKBundle> = CopyOnWriteArrayList()
    /**
     * Null until onWantAnalyze is called; while it is null, /analyze answers ERROR_NO_CODE.
     */
    private var wantAnalyze: ((File) -> SparkReport)? = null

    companion object {
        data class SparkReport(
            val files: Map<String, Map<String, FileMapScan>>,
            val projectSize: Int,
            val projectPackageName: String
        )


        /**
         * Splits number-sorted single-entry maps into runs of consecutive keys. Keys 3,4,5,9,10
         * start with lastString 0, so 3 opens group 1, 4 and 5 join it, and 9 (not 6) opens group
         * 2, giving [[3,4,5],[9,10]]. A leading key of 1 stays in group 0, and a repeated key
         * starts a new group. Each map must have a key, or first() throws. The result follows
         * insertion order.
         */
        public fun List<Map<Int, String>>.groupedBySegments(): Collection<List<Map<Int,String>>> {
            var lastString = 0
            var deepIndex = 0
            val groups = mutableMapOf<Int, MutableList<Map<Int, String>>>()
            this.forEach {
                if (it.keys.first() != lastString + 1) {
                    deepIndex++
                }
                if (!groups.containsKey(deepIndex)) groups[deepIndex] = mutableListOf()
                groups[deepIndex]?.add(it)
                lastString = it.keys.first()
            }
            return groups.values
        }
    }

    /**
     * A single builder is reused for every Gradle command. Because directory() and command()
     * overwrite its state, each use holds synchronized(process) until its commands finish.
     */
    private val process: ProcessBuilder

    init {
        val builder = ProcessBuilder()
        // Each key in env.properties is copied into the environment of processes started from the
        // shared builder, on top of the environment this JVM inherited.
        if(File("env.properties").exists()){
            env.load(FileInputStream("env.properties"))
            env.keys.onEach { key ->
                builder.environment()[key.toString()] = env[key].toString()
            }
        }
        // Gradle output goes straight to this server's own stdout and stderr and is not captured.
        builder.redirectError(ProcessBuilder.Redirect.INHERIT)
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT)
        process = builder

        /**
         * Запускаем очередь сборок
         */
        timer(name = "q-timer", daemon = true, period = 5000)  {
            /**
             * Берем первый элемент
             * Сборка проектов происходит последовательно
             */
            try{
                // Each tick handles at most the head entry. The timer runs on one thread, so a
                // long build delays later ticks instead of overlapping them.
                buildAPKQueue.firstOrNull()?.let { synchronized(process) {
                    process.directory(it.path)
                    // Any running Gradle daemon is killed before building. The exit status of this
                    // step and of each Gradle step is ignored, so a failed build still reaches the
                    // APK search.
                    process.command("pkill", "-f", ".*GradleDaemon.*").start().waitFor()

                    // The build task runs only when no gc.properties is found under the project;
                    // assembleDebug runs in either case.
                    if(FileUtils.search(it.path.absolutePath, "gc.properties") == null)
                        process.command("/bin/bash", "./gradlew", "build").start().waitFor()
                    //Собираем проект
                    process.command("/bin/bash", "./gradlew", "assembleDebug").start().waitFor()

                    // A .spark marker file in the project directory is rewritten with a single
                    // character after each queued build.
                    val file = File("${it.path.absolutePath}/.spark")
                    val writer = OutputStreamWriter(FileOutputStream(file), Charset.defaultCharset())
                    writer.write(1)
                    writer.close()

                    val apkFile = FileUtils.searchByExt(it.path.absolutePath, "apk")

                    if(apkFile != null){
                        // The id equals the list size at insertion, so bundle ids run 0, 1, 2 in
                        // order. When an APK is found, the bundle keeps the queue id.
                        buildBundles.add(
                            APKBundle(buildBundles.lastIndex + 1, apkFile, it.path, it.id)
                        )
                    }else{
                        // Without an APK, path is null and qId is 0, which /getBuildJob reports as
                        // RO2_BUILD_NOT_FOUND.
                        buildBundles.add(
                            APKBundle(buildBundles.lastIndex + 1, null, it.path, 0)
                        )
                    }

                    // The entry is removed only after its bundle is recorded, so /queueExist still
                    // finds the project for the whole build.
                    buildAPKQueue.removeFirst()
                } }
            }catch (e: Throwable){
                // A throw drops the head entry so the failing project is not retried on the next
                // tick.
                e.printStackTrace()
                //Сборка упала: убираем ее из очереди, чтобы не блокировать следующие
                buildAPKQueue.removeFirstOrNull()
            }
        }

        /**
         * @return
         * [
         *      {
         *          "id": Int,
         *          "path": String
         *      }
         * ]
         */
        get("/getBuildAPKQueue") { _, res ->
            res.type("application/json")
            res.status(200)
            return@get JSON.toString(buildAPKQueue.map {
                //Convert to map
                mapOf(
                    "id" to it.id,
                    "path" to it.path
                )
            })
        }

        get("/getBuildBundles") { _, res ->
            res.type("application/json")
            res.status(200)
            return@get JSON.toString(buildBundles.map {
                //Convert to map
                mapOf(
                    "id" to it.id,
                    "path" to it.path
                )
            })
        }

        /**
         * @param file Архив проекта
         * @return
         * 1. Архив не распакован => "NO"
         * 2. В архиве нет файла gradlew => "GRADLEW_NOT_FOUND"
         * 3. Папка с gradlew => JSON {"path": String}, код 201
         */
        post("/upload") { req, res ->
            req.attribute("org.eclipse.jetty.multipartConfig", MultipartConfigElement("/temp"));
            // Multipart parsing needs the config attribute set above before getPart is called.
            val part = req.raw().getPart("file")

            val name = File(part.submittedFileName).name.replace(" ", "")

            // For an upload named "My App.zip", the archive is stored as cacheDir/MyApp.zip and
            // extracted into cacheDir/MyApp.
            val tempFile: Path = Path.of(String.format("%s/%s", PathLink.cacheDir, name))
            val unZipPath = String.format("%s/%s", PathLink.cacheDir, tempFile.toFile().nameWithoutExtension)
            part.inputStream.use { input ->
                Files.copy(input, tempFile, StandardCopyOption.REPLACE_EXISTING)

                // 7z overwrites existing files because of -y, and its exit code is not checked.
                ProcessBuilder()
                    .command("7z", "x", tempFile.toString(),"-o${unZipPath}","-y")
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .start().waitFor()

                // Only the existence of the output directory is tested, so a directory left by an
                // earlier extraction with the same name also passes.
                val exists = Files.exists(Path.of(unZipPath))
                if(!exists){
                    res.status(500)
                    //Error unzip
                    return@post "NO"
                }

                // The archive copy is deleted only on this path; the NO branch leaves it in the
                // cache directory.
                tempFile.toFile().delete()

                val fileGradlew = FileUtils.search(unZipPath, "gradlew")
                if(fileGradlew == null){
                    res.status(500)
                    //File to 7zip don`t contains gradlew
                    return@post "GRADLEW_NOT_FOUND"
                }else{
                    res.type("application/json")
                    res.status(201)

                    // The directory holding gradlew is renamed to its space-free form, and that
                    // new path is what gets returned.
                    val gradlewDir = fileGradlew.parent
                    val safeFile = File(gradlewDir.replace(" ", ""))
                    File(gradlewDir).renameTo(safeFile)

                    if(safeFile.exists()){
                        //Extracted path
                        return@post JSON.toString(
                            mapOf(
                                "path" to safeFile.absolutePath
                            )
                        )
                    }
                }
                // Reached only when the renamed directory does not exist; the response keeps the
                // 201 status and JSON type set above.
                Unit
            }

        }

        get("/analyze") { req, res ->
            /**
             * @param path Project path
             */
            val projectPath = req.raw().getParameter("path")
            // ERROR_NO_CODE is returned when the path is missing, no callback is registered, or
            // the callback returns null.
            if (File(projectPath).exists()) {
                val analyzed = wantAnalyze?.invoke(File(projectPath))
                if(analyzed != null){
                    res.type("application/json")
                    res.status(200)
                    return@get JSON.toString(
                        mapOf(
                            "packageName" to analyzed.projectPackageName,
                            "projectSize" to analyzed.projectSize,
                            "files" to analyzed.files.map { pFile ->
                                //Пакет проекта/Разработчик
                                //Какой файл
                                //Сегмент строк
                                mapOf(
                                    pFile.key to pFile.value.values.map {
                                        it.differents.flatten().map {
                                            mapOf(
                                                it.number to it.body!!
                                            )
                                        }.sortedBy {
                                            it.keys.first()
                                        }.groupedBySegments()
                                    }
                                )
                            }
                        )
                    )
                }
            }
            return@get "ERROR_NO_CODE"
        }

        /**
         * @param path Project path
         * @return
         * Error 1. Нет исходников для сборки => "ERROR_NO_CODE"
         * Error 2. Не удалось найти gradlew для сборки => "ERROR_NO_CODE"
         */
        get("/buildDebug") { req, res ->
            val projectPath = req.raw().getParameter("path")
            // Only the exact value "yes" queues the build; any other value or none builds inline
            // and blocks this request.
            val async = req.raw().getParameter("async")

            if (File(projectPath).exists()) {

                FileUtils.search(projectPath, "gradlew")?.also { gradlewFile ->
                    if(async == "yes"){
                        res.type("application/json")
                        res.status(201)
                        // The queue id equals the current queue length, and it is returned as qId
                        // so the caller can match the later bundle.
                        val q = APKQueue(buildAPKQueue.lastIndex + 1, File(gradlewFile.parent))
                        buildAPKQueue.add(q)
                        return@get JSON.toString(mapOf(
                            "code" to "RO2_JOB_STARTED_AT_THREAD",
                            "path" to gradlewFile.parent,
                            "qId" to q.id
                        ))
                    }

                    // Holds the same lock as the timer, so an inline build waits for a queued
                    // build to finish. Unlike the timer, it always runs both build and
                    // assembleDebug.
                    synchronized(process) {
                    process.directory(File(gradlewFile.parent))
                    process.command("pkill", "-f", ".*GradleDaemon.*").start().waitFor()
                    //Собираем проект
                    process.command("/bin/bash", "./gradlew", "build").start().waitFor()
                    //Собираем проект
                    process.command("/bin/bash", "./gradlew", "assembleDebug").start().waitFor()
                    }

                    // The APK is searched from the requested path, which can sit above the gradlew
                    // directory.
                    FileUtils.searchByExt(projectPath, "apk")?.also {
                        return@get JSON.toString(mapOf(
                            "code" to "RO2_JOB_EXECUTED",
                            "data" to it.absolutePath)
                        )
                    }
                    return@get JSON.toString(mapOf(
                        "code" to "RO2_APK_NOT_BUILD"
                    ))
                }
            }
            /**
             * Error 1, Error 2
             */
            return@get "ERROR_NO_CODE"
        }

        get("/getBuildJob") { req, res ->
            val searchPath = req.raw().getParameter("path")
            // This compares the exact absolute path string, whereas /queueExist compares canonical
            // paths, so a differently written path to the same folder may match one route but not
            // the other.
            val findQueue = buildBundles.firstOrNull { searchPath == it.dir?.absolutePath }

            if(findQueue == null){
                res.type("application/json")
                res.status(404)
                return@get JSON.toString(mapOf(
                    "code" to "RO2_RECORD_IN_QUEUE_NOT_FOUND",
                ))
            }

            res.type("application/json")
            res.status(200)

            return@get if(findQueue.path != null){
                JSON.toString(mapOf(
                    "code" to "RO2_BUILD_FIND",
                    "path" to findQueue.path
                ))
            }else{
                JSON.toString(mapOf(
                    "code" to "RO2_BUILD_NOT_FOUND",
                ))
            }

        }

        get("/queueExist") { req, res ->
            val searchPath = req.raw().getParameter("path")
            // While the project is queued or building, a 200 comes back here; after removal, only
            // /getBuildJob knows it.
            val findQueue = buildAPKQueue.firstOrNull { searchPath == it.path.canonicalPath }

            if(findQueue == null){
                res.type("application/json")
                res.status(404)
                return@get JSON.toString(mapOf(
                    "code" to "RO2_QUEUE_NOT_FOUND"
                ))
            }

            res.type("application/json")
            res.status(200)
            return@get JSON.toString(mapOf(
                "code" to "RO2_QUEUE_FIND",
                "path" to findQueue.path,
                "id" to findQueue.id
            ))
        }

        /**
         * @param path Project path[ROOT]
         * @return
         * Error 1. Приложение не собрано, файл .apk не найден
         * Success => APK path
         */
        get("/getApk") { req, res ->

            val projectPath = req.raw().getParameter("path")
            // Unlike /buildDebug, this route only looks for an existing APK and never starts a
            // build.
            if (File(projectPath).exists()) {

                FileUtils.searchByExt(projectPath, "apk")?.also {
                    res.type("application/json")
                    res.status(200)
                    return@get JSON.toString(mapOf(
                        "code" to "RO2_SUCCESS",
                        "path" to it.absolutePath)
                    )
                }

                res.type("application/json")
                res.status(404)
                return@get JSON.toString(mapOf("code" to "RO2_APK_NOT_FOUND"))
            }

            res.type("application/json")
            res.status(404)
            return@get JSON.toString(mapOf("code" to "RO2_PATH"))
        }

    }

    /**
     * Replaces any earlier callback; /analyze calls it on a request thread for each request.
     */
    fun onWantAnalyze(unit: (File) -> SparkReport) {
        this.wantAnalyze = unit
    }

    /**
     * An id assigned from the queue length at enqueue time and the directory that contains
     * gradlew.
     */
    data class APKQueue(
        val id: Int,
        val path: File
    )

    /**
     * path is the built APK or null, dir is the project directory used for lookups, and qId is the
     * queue id or 0 when no APK was found.
     */
    data class APKBundle(
        val id: Int,
        val path: File?,
        val dir: File?,
        val qId: Int,
    )
}
