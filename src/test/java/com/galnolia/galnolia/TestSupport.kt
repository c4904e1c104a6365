package com.galnolia.galnolia

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper until [condition] holds, for results that other threads post back. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as AlertDialog?

/** Clicks a button of the latest dialog and runs the click, which the dialog posts to the main looper. */
fun clickDialog(button: Int) {
    latestDialog()!!.getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** A stand-in from stubs/, run as a child of the test JVM and so inside its network namespace. */
class StubProcess(name: String, vararg args: String) {
    val dir: File = Files.createTempDirectory(name).toFile()
    private val lines = LinkedBlockingQueue<String>()
    private val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        File("stubs/$name.java").absolutePath, *args).directory(dir).redirectErrorStream(true).start()

    init {
        Thread { process.inputStream.bufferedReader().forEachLine { lines.add(it) } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        awaitLine(" on ")
    }

    fun awaitLine(part: String): String {
        while (true) {
            val line = lines.poll(20, TimeUnit.SECONDS) ?: error("stub printed no line with '$part'")
            if (line.contains(part)) return line
        }
    }

    fun clear() = lines.clear()

    fun stop() {
        process.destroy()
        process.waitFor()
    }
}
