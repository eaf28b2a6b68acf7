/*
 * Runs each job as a user would start it. Every test except dumpExplorer launches unnamed.MainKt
 * as a separate JVM in a fresh folder under target/jobs and checks its out.log, the files it
 * writes, or its HTTP answers. Projects are copies of stubs/android-app given another package name
 * in the manifest. Tests that compare or serve projects first run --path on one project in the
 * same folder, and only then run the job that needs it.
 */
package unnamed

import com.googlecode.lanterna.TerminalSize
import com.googlecode.lanterna.gui2.MultiWindowTextGUI
import com.googlecode.lanterna.input.KeyStroke
import com.googlecode.lanterna.input.KeyType
import com.googlecode.lanterna.screen.TerminalScreen
import com.googlecode.lanterna.terminal.virtual.DefaultVirtualTerminal
import dto.R2
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Each job as a user starts it: a separate process in a fresh working folder under target/.
class JobsTest {

    companion object {
        /**
         * Absolute, because each child process gets its own working directory.
         */
        val stub = File("stubs/android-app").absoluteFile

        /**
         * Deleting and recreating the folder gives every test an empty working directory.
         */
        fun folder(name: String) = File("target/jobs/$name").absoluteFile.apply {
            deleteRecursively()
            mkdirs()
        }

        // A copy of the stub app under another package, its source replaced where one is given
        fun project(dir: File, packageName: String, source: String? = null): File {
            // overwrite = true lets a test copy over a folder that already has files.
            stub.copyRecursively(dir, overwrite = true)
            val manifest = File(dir, "app/src/main/AndroidManifest.xml")
            // Only the manifest's package changes. A replaced source still goes to
            // com/example/stub/MainActivity.kt.
            manifest.writeText(manifest.readText().replace("com.example.stub", packageName))
            source?.let { File(dir, "app/src/main/java/com/example/stub/MainActivity.kt").writeText(it) }
            return dir
        }

        /**
         * Uses this JVM's java binary and classpath, so the child runs the code under test. stderr
         * is merged into out.log, and each start truncates that file, so the log holds only the
         * latest run.
         */
        fun start(dir: File, vararg args: String): Process =
            ProcessBuilder(
                "${System.getProperty("java.home")}/bin/java",
                "-cp", System.getProperty("java.class.path"), "unnamed.MainKt", *args
            ).directory(dir).redirectErrorStream(true)
                .redirectOutput(File(dir, "out.log")).start()

        /**
         * Waits up to 60 s. destroyForcibly is harmless on an ended process and makes sure a hung
         * one is killed before the assertion fails.
         */
        fun run(dir: File, vararg args: String): String {
            val process = start(dir, *args)
            val ended = process.waitFor(60, TimeUnit.SECONDS)
            process.destroyForcibly()
            assertTrue(ended, "the process did not end by itself")
            return File(dir, "out.log").readText()
        }
    }

    @Test
    fun welcomeScreen() {
        // Without arguments the program only prints the welcome screen with its usage line.
        val out = run(folder("welcome"))
        assertTrue(out.contains("Ro2: lines one Android project shares with the others"), out)
        assertTrue(out.contains("Usage: java -jar ") && out.contains(" --path [path to source code dir]"), out)
    }

    @Test
    fun pathTreeDiff() {
        val dir = folder("path")
        project(File(dir, "b"), "com.example.b")
        // Its output is ignored. This run only processes project b, so the next run has something
        // to compare against.
        run(dir, "--no-welcome-screen", "--path", "b")
        val out = run(dir, "--no-welcome-screen", "--path", project(File(dir, "a"), "com.example.a").path,
            "--treeDiff", "--treeDiff.badge", "--treeDiff.fullFilesDiffInclude")
        // The tree shows a's MainActivity.kt matched in com.example.b's MainActivity.kt with 0%
        // difference in content.
        assertTrue(out.contains(
            "├─ MainActivity.kt\n│  ├─ com.example.b\n│  │  ├─ MainActivity.kt (7 lines)\n" +
                    "│  │  │ Different between files content: 0%"), out)

        // c's source shares no long code line with b or a, so nothing matches.
        project(File(dir, "c"), "com.example.c", "package com.example.other\n\nclass Other\n")
        assertTrue(run(dir, "--no-welcome-screen", "--path", "c", "--treeDiff")
            .contains("Congratulations! No matches found"))
    }

    @Test
    fun train() {
        val dir = folder("train")
        project(File(dir, "all/a"), "com.example.a")
        project(File(dir, "all/b"), "com.example.b")
        // Each subfolder of all is trained and stored under resources/projects as <package>.ro2.
        run(dir, "--no-welcome-screen", "--train", "all")
        assertEquals(setOf("com.example.a.ro2", "com.example.b.ro2"),
            File(dir, "resources/projects").list()!!.toSet())
    }

    @Test
    fun dumpExplorer() {
        // Runs in-process, drawing to a 100x40 virtual terminal instead of a real one.
        val project = R2.ofPath(stub.toPath())
        val terminal = DefaultVirtualTerminal(TerminalSize(100, 40))
        val screen = TerminalScreen(terminal)
        screen.startScreen()
        // showFileExplorer blocks on the GUI loop, so it runs on a daemon thread that cannot keep
        // the test JVM alive.
        thread(isDaemon = true) { TerminalExplorer(MultiWindowTextGUI(screen), project).showFileExplorer() }
        // Polls up to 50 times, every 100 ms, rebuilding the visible screen text row by row from
        // the front buffer.
        fun shown(text: String) = (1..50).any {
            Thread.sleep(100)
            (0 until 40).joinToString("\n") { row ->
                (0 until 100).joinToString("") { screen.getFrontCharacter(it, row).characterString }
            }.contains(text)
        }
        assertTrue(shown("MainActivity.kt"))
        terminal.addInput(KeyStroke(KeyType.Enter))
        // After Enter, the file's first line is shown as number | md5 of the line | text.
        assertTrue(shown("001 | ${R2.md5("package com.example.stub")} | package com.example.stub"))
    }

    @Test
    fun sparkServer() {
        val dir = folder("spark")
        project(File(dir, "b"), "com.example.b")
        run(dir, "--no-welcome-screen", "--path", "b")
        // start rather than run: the server does not end by itself, so it is stopped in finally.
        val server = start(dir, "--no-welcome-screen", "--spark")
        try {
            val http = HttpClient.newHttpClient()
            // Builds a query with URL-encoded values and returns "status body". With no parameters
            // the URL still ends in "?".
            fun get(route: String, vararg params: Pair<String, String>) = http.send(
                HttpRequest.newBuilder(URI("http://localhost:4567/$route?" + params.joinToString("&") {
                    "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}"
                })).build(), HttpResponse.BodyHandlers.ofString()
            ).let { "${it.statusCode()} ${it.body()}" }
            // A hand-built multipart body with boundary b and one part named file, holding the zip
            // bytes between its header and the closing boundary.
            fun upload(name: String, zip: ByteArray): String {
                val body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\n" +
                        "Content-Type: application/zip\r\n\r\n"
                val request = HttpRequest.newBuilder(URI("http://localhost:4567/upload"))
                    .header("Content-Type", "multipart/form-data; boundary=b")
                    .POST(HttpRequest.BodyPublishers.ofByteArrays(
                        listOf(body.toByteArray(), zip, "\r\n--b--\r\n".toByteArray())
                    )).build()
                return http.send(request, HttpResponse.BodyHandlers.ofString())
                    .let { "${it.statusCode()} ${it.body()}" }
            }
            // Every file goes under an app/ prefix. Uploading app.zip therefore yields
            // cache/app/app, and slow.zip yields cache/slow/app.
            fun zip(root: File) = ByteArrayOutputStream().also { bytes ->
                ZipOutputStream(bytes).use { zip ->
                    root.walkTopDown().filter { it.isFile }.forEach {
                        zip.putNextEntry(ZipEntry("app/" + it.relativeTo(root).path))
                        zip.write(it.readBytes())
                    }
                }
            }.toByteArray()

            // Waits up to 100 × 200 ms = 20 s. runCatching absorbs the connection errors raised
            // while the port is still closed.
            assertTrue((1..100).any {
                Thread.sleep(200)
                runCatching { get("getBuildAPKQueue") }.isSuccess
            }, "the server did not start")

            val path = File(dir, "cache/app/app").path
            assertEquals("201 {\"path\":\"$path\"}", upload("app.zip", zip(stub)))
            // Only the java folder is zipped, so the upload has no gradlew.
            assertEquals("500 GRADLEW_NOT_FOUND",
                upload("empty.zip", zip(File(stub, "app/src/main/java"))))

            val analyzed = get("analyze", "path" to path)
            assertTrue(analyzed.startsWith("200 {\"packageName\":\"com.example.stub\",\"projectSize\":16,"), analyzed)
            assertTrue(analyzed.contains("[{\"10\":\"val greeting = \\\"Hello from the stub app\\\"\"}," +
                    "{\"11\":\"val counter = greeting.length * 2\"}"), analyzed)
            // A path holding no code still answers 200, with ERROR_NO_CODE as the body.
            assertEquals("200 ERROR_NO_CODE", get("analyze", "path" to "$path/none"))

            val apk = "$path/app/build/outputs/apk/debug/app-debug.apk"
            // No APK exists before the first build. The synchronous build then returns the APK
            // path, and getApk finds it.
            assertEquals("404 {\"code\":\"RO2_APK_NOT_FOUND\"}", get("getApk", "path" to path))
            assertEquals("200 {\"code\":\"RO2_JOB_EXECUTED\",\"data\":\"$apk\"}", get("buildDebug", "path" to path))
            assertEquals("200 {\"code\":\"RO2_SUCCESS\",\"path\":\"$apk\"}", get("getApk", "path" to path))

            // An async build is queued with id 0. The next two checks expect it still in the queue
            // right after.
            assertEquals("201 {\"code\":\"RO2_JOB_STARTED_AT_THREAD\",\"path\":\"$path\",\"qId\":0}",
                get("buildDebug", "path" to path, "async" to "yes"))
            assertEquals("200 {\"code\":\"RO2_QUEUE_FIND\",\"path\":\"$path\",\"id\":0}", get("queueExist", "path" to path))
            assertEquals("200 [{\"id\":0,\"path\":\"$path\"}]", get("getBuildAPKQueue"))
            // Polls for up to 20 s until the queued build reports its APK.
            assertTrue((1..100).any {
                Thread.sleep(200)
                get("getBuildJob", "path" to path) == "200 {\"code\":\"RO2_BUILD_FIND\",\"path\":\"$apk\"}"
            }, "the queued build did not run")
            assertEquals("200 [{\"id\":0,\"path\":\"$apk\"}]", get("getBuildBundles"))

            // A build asked for while a queued one runs waits for it, and each lands in its own folder
            val slow = File(dir, "slow").also { stub.copyRecursively(it) }
            // The copy's gradlew, after its first line, touches a marker file and sleeps 2 s. The
            // test can then see that the build has started, and that it is still running.
            File(slow, "gradlew").writeText(File(stub, "gradlew").readText()
                .replaceFirst("\n", "\ntouch ${File(dir, "started")}; sleep 2\n"))
            val slowPath = File(dir, "cache/slow/app").path
            assertEquals("201 {\"path\":\"$slowPath\"}", upload("slow.zip", zip(slow)))
            get("buildDebug", "path" to slowPath, "async" to "yes")
            // Waiting for the marker ensures the queued slow build is running before the
            // synchronous request.
            assertTrue((1..100).any { Thread.sleep(200); File(dir, "started").exists() })
            assertEquals("200 {\"code\":\"RO2_JOB_EXECUTED\",\"data\":\"$apk\"}", get("buildDebug", "path" to path))
            // Expected path: slowPath plus the APK's path relative to the project, so the file
            // sits inside the slow folder.
            assertTrue((1..100).any {
                Thread.sleep(200)
                get("getBuildJob", "path" to slowPath) ==
                        "200 {\"code\":\"RO2_BUILD_FIND\",\"path\":\"$slowPath${apk.removePrefix(path)}\"}"
            }, "the queued build did not land in its own folder")

            // A queued build that fails, here its folder is gone, leaves the queue
            val gone = File(dir, "cache/gone/app").path
            assertEquals("201 {\"path\":\"$gone\"}", upload("gone.zip", zip(stub)))
            get("buildDebug", "path" to gone, "async" to "yes")
            // Deleting the folder after queueing makes the queued build fail.
            File(dir, "cache/gone").deleteRecursively()
            assertTrue((1..100).any {
                Thread.sleep(200)
                get("getBuildAPKQueue") == "200 []"
            }, "the failed build stayed in the queue")
        } finally {
            server.destroy()
            // Waiting lets the server process end before the test returns.
            server.waitFor()
        }
    }
}
